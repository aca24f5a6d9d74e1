/*
 * Queues print jobs and sends them to a Bluetooth receipt printer through the SDK's
 * BluetoothService. The service, the connected flag and the job list are static, so all Printer
 * instances share one queue and one connection, while each instance makes its own handler.
 * addWydruk queues a job once per copy, then either sends the queue at once or starts a
 * connection. The handler reacts to messages from the service: on the connected state it writes
 * setup commands, marks the printer connected and drains the queue. The connected flag also
 * switches the printer indicator in MainActivity.
 */
package braga.cobrador.print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import braga.cobrador.MainActivity;
import braga.cobrador.comm.Telemetry;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import zj.com.cn.bluetooth.sdk.BluetoothService;
import zj.com.sdk.PrinterCommand;

class Printer {
    /**
     * Replaced on each initBTPrinter call; sendToPrinter and the handler always use the latest
     * one.
     */
    private static BluetoothService mService;
    private static boolean connected;
    private final Handler mHandler;
    /**
     * Created by the first constructor call and kept afterwards, so jobs added while no connection
     * exists wait here until the connected state arrives.
     */
    private static ArrayList<BTWydruk> wydruki;

    /**
     * These are compared with msg.what in BTHandler, so they have to match the codes the service
     * posts to the handler.
     */
    static final int MESSAGE_STATE_CHANGE = 1;
    static final int MESSAGE_READ = 2;
    static final int MESSAGE_WRITE = 3;
    static final int MESSAGE_DEVICE_NAME = 4;
    static final int MESSAGE_TOAST = 5;
    static final int MESSAGE_CONNECTION_LOST = 6;    //Lost connect
    static final int MESSAGE_UNABLE_CONNECT = 7;     //Unable to connect device

    public static boolean isConnected() {
        return connected;
    }

    /**
     * Every call repaints the indicator, even when the value has not changed.
     */
    public static void setConnected(boolean connected) {
        Printer.connected = connected;
        if (connected) MainActivity.setGreenPrinter();
        else MainActivity.setRedPrinter();

    }

    Printer() {
        // Handler's no-argument constructor binds to the current thread's Looper. A Printer
        // therefore has to be created on a thread that has one, such as the main thread, and its
        // messages are handled on that thread.
        this.mHandler = new BTHandler();
        if (wydruki == null) wydruki = new ArrayList<>();
    }

    static void sendToPrinter() {
        // Drains the queue. Before its text, each job gets a reset, the code page, the font size
        // and its own font choice. The text is encoded as IBM852 to match that code page, and the
        // job is removed once written.
        Iterator<BTWydruk> itt = wydruki.iterator();
        boolean wyslano = false;
        while (itt.hasNext()) {
            wyslano = true;
            BTWydruk w = itt.next();

            mService.write(PrinterCommand.POS_Set_PrtInit());
            mService.write(PrinterCommand.POS_Set_CodePage(18));//IBM 852 Latin 2
            mService.write(PrinterCommand.POS_Set_FontSize(0, 0));
            mService.write(PrinterCommand.POS_Set_ChoseFont(w.getFontSize()));
            mService.write(w.getContent().getBytes(Charset.forName("IBM852")));
            itt.remove();
        }
        // One more reset follows the last job, and only if at least one job was written; an empty
        // queue sends nothing.
        if (wyslano) {
            mService.write(PrinterCommand.POS_Set_PrtInit());
        }
    }

    /**
     * Stops the previous mService and replaces it on every call, then connects to the first bonded device classed as a
     * printer. Queued jobs are not sent here. They go out when the handler reports state 3.
     */
    public void initBTPrinter() {
        Log.i("CobradorLog", "Inicjuję drukarkę");

        if (mService != null) mService.stop();
        mService = new BluetoothService(null, mHandler);
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter means the device has no Bluetooth. The user sees a toast and the caller
        // gets an exception.
        if (bluetoothAdapter == null) {
            Toast.makeText(MainActivity.getContext(), "Brak interfejsu Bluetooth", Toast.LENGTH_LONG).show();
            throw new RuntimeException("CB:15001 Brak interfejsu bluetooth - wydruk nie jest możliwy. Sprawdź czy masz włączony Bluetooth");
        }

        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        // Throws before any device is examined, so queued jobs stay in the list.
        if (pairedDevices.isEmpty()) {
            throw new RuntimeException("CB:15002 Brak sparowanych urządzeń BlueTooth. Sparuj urządzenie i spróbuj ponownie");
        }

        for (BluetoothDevice device : pairedDevices) {
            int majorClass = device.getBluetoothClass().getMajorDeviceClass();    // 1536 imaging
            int deviceClass = device.getBluetoothClass().getDeviceClass();        // 1664 imaging -> printer

            // The first bonded device in the set's iteration order whose two classes match is
            // chosen and the method returns; if the loop ends without a match, it throws.
            if (majorClass == 1536 && deviceClass == 1664) {
                mService.start();
                mService.connect(device);
                return;
            }
        }
        throw new RuntimeException("CB:15003 Nie znaleziono drukarki Bluetooth. Sparuj urządzenie i spróbuj ponownie");
    }

    void addWydruk(BTWydruk w) {
        // The same object is added iloscKopi times, so 2 copies gives two entries printed back to
        // back. Zero or a negative count adds nothing but still triggers a send or a connection
        // attempt.
        for (int i = 1; i <= w.iloscKopi; i++) {
            wydruki.add(w);
        }

        if (connected) {
            sendToPrinter();
        } else {
            // If no printer is found, this throws to the caller and the new entries stay queued.
            initBTPrinter();
        }
    }

    /**
     * Static, so it holds no Printer reference and reaches the service only through the static
     * field.
     */
    private static class BTHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.i("COBRADOR", msg.toString());
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    // arg1: 3 connected, 2 connecting, 1 listening, 0 no state
                    switch (msg.arg1) {
                        case 3:
                            Log.i("CobradorLog", "Drukarka połączona");
                            Telemetry.telemetry("Drukarka połączona");
                            // The printer is set up before the connection is flagged, and then
                            // everything queued while connecting is sent.
                            mService.write(PrinterCommand.POS_Set_PrtInit());
                            mService.write(PrinterCommand.POS_Set_CodePage(18));
                            mService.write(PrinterCommand.POS_Set_ChoseFont(0));
                            setConnected(true);
                            sendToPrinter();
                            Telemetry.telemetry("Wysłano dane do drukarki");

                            break;
                        case 2:
                            Log.i("CobradorLog", "Connecting...");
                            setConnected(false);

                            break;
                        case 1:
                            Telemetry.telemetry("Nasłuchuje");
                            Log.i("CobradorLog", "Nasłuchiwanie....");
                            setConnected(false);

                            break;
                        case 0:
                            Telemetry.telemetry("Brak stanu");
                            Log.i("CobradorLog", "Brak stanu");
                            setConnected(false);


                            break;
                    }
                    break;
                case MESSAGE_WRITE:
                    Log.i("CobradorLog", "Writeing");
                    Telemetry.telemetry("Drukuję");
                    break;
                case MESSAGE_READ:
                    Log.i("CobradorLog", "Reading");
                    break;
                case MESSAGE_DEVICE_NAME:
                    Log.i("CobradorLog", "Device name ?");
                    break;
                // Any toast message from the service is treated as a dropped connection.
                case MESSAGE_TOAST:
                    Log.i("CobradorLog", "Message: " + msg.getData().toString());
                    Telemetry.telemetry("TOAST: " + msg.getData().toString());
                    setConnected(false);
                    break;
                case MESSAGE_CONNECTION_LOST:
                    Toast.makeText(MainActivity.getContext(), "Połączenie z drukarką zostało utracone", Toast.LENGTH_SHORT).show();
                    Telemetry.telemetry("Połączenie z drukarką zostało utracone");
                    Log.i("CobradorLog", "Połączenie z drukarką zostało utracone");
                    // After the service is stopped, the next addWydruk sees connected as false and
                    // calls initBTPrinter, which builds a new service.
                    mService.stop();
                    setConnected(false);
                    break;
                case MESSAGE_UNABLE_CONNECT:
                    Log.i("CobradorLog", "Połączenie z drukarką nie powiodło się");
                    Telemetry.telemetry("Połączenie z drukarką nie powiodło się");
                    Toast.makeText(MainActivity.getContext(), "Połączenie z drukarką nie powiodło się", Toast.LENGTH_SHORT).show();
                    setConnected(false);
                    break;
            }
        }
    }


}
