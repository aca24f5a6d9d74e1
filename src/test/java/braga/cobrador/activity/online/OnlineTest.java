package braga.cobrador.activity.online;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import braga.cobrador.AppTest;
import braga.cobrador.R;

/** The online screen's jobs: each starts from the main screen's "Operacje online" button. */
abstract class OnlineTest extends AppTest {

    /** Signs in, opens the online screen and there the button with this label. */
    <T extends Activity> T open(String label) throws Exception {
        signIn().findViewById(R.id.main_activity_eumowy).performClick();
        return open(nextScreen(), label);
    }

    void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    void pick(Activity a, int id, int position) {
        ((Spinner) a.findViewById(id)).setSelection(position);
        idle();
    }

    /** The printer is unpaired, so the send's print fails; the user backs out of its alert and taps send again. */
    void sendAgainAfterAFailedPrint(Activity a, String label) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        tap(a, label);
        assertTrue(dialog(), dialog().startsWith("CB:15002"));
        ShadowDialog.getLatestDialog().onBackPressed();
        tap(a, label);
    }
}
