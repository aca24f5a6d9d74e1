package braga.cobrador.activity.online;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import braga.cobrador.AppTest;
import braga.cobrador.R;

/** The online screen's jobs: each starts from the main screen's "Operacje online" button. */
abstract class OnlineTest extends AppTest {

    /** Signs in, opens the online screen and there the button with this label. */
    <T extends Activity> T open(String label) throws Exception {
        signIn().findViewById(R.id.main_activity_eumowy).performClick();
        click(nextScreen(), label);
        return nextScreen();
    }

    void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    void pick(Activity a, int id, int position) {
        ((Spinner) a.findViewById(id)).setSelection(position);
        idle();
    }

    /** Taps the visible button with this label. */
    void click(Activity a, String label) {
        button(a.getWindow().getDecorView(), label).performClick();
        idle();
    }

    private static View button(View v, String label) {
        if (v instanceof Button && v.isShown() && label.equals(((Button) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View b = button(((ViewGroup) v).getChildAt(i), label);
                if (b != null) return b;
            }
        return null;
    }

    /** The message of the dialog shown last. */
    static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }
}
