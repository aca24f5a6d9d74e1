// Stand-in for the ZJ printer SDK's BluetoothService (the SDK is not served). No radio: connecting
// reports the states through the Handler as the SDK does, and the bytes written while connected go on
// the paper, the file named by the system property cobrador.printer (none: the bytes are dropped).
package zj.com.cn.bluetooth.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.io.FileOutputStream;
import java.io.IOException;

public class BluetoothService {
    private static final int MESSAGE_STATE_CHANGE = 1;
    private static final int STATE_NONE = 0;
    private static final int STATE_LISTEN = 1;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 3;

    private final Handler handler;
    private int state = STATE_NONE;

    public BluetoothService(Context context, Handler handler) {
        this.handler = handler;
    }

    private synchronized void setState(int state) {
        this.state = state;
        handler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized void start() {
        setState(STATE_LISTEN);
    }

    public synchronized void connect(BluetoothDevice device) {
        setState(STATE_CONNECTING);
        setState(STATE_CONNECTED);
    }

    public synchronized void stop() {
        setState(STATE_NONE);
    }

    public synchronized void write(byte[] out) {
        String paper = System.getProperty("cobrador.printer");
        if (state != STATE_CONNECTED || paper == null) return;
        try (FileOutputStream os = new FileOutputStream(paper, true)) {
            os.write(out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
