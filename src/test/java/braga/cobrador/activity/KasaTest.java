package braga.cobrador.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import braga.cobrador.AppTest;
import braga.cobrador.MainActivity;

/** What the cash-in screens' tests share: opening a screen from the main one, tapping a button by its label, the last dialog's message. */
public abstract class KasaTest extends AppTest {

    /** Taps the main screen's button labelled so and opens the screen it starts. */
    protected <T extends Activity> T open(MainActivity main, String label, Class<T> screen) {
        tap(main, label);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** A user's tap on the button labelled so, a few seconds after the last one. */
    protected void tap(Activity a, String label) {
        later();
        find(a.getWindow().getDecorView(), label).performClick();
        idle();
    }

    private static View find(View v, String label) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The message of the dialog shown last. */
    protected static String dialog() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
