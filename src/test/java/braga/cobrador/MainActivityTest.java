/*
 * Robolectric tests of the main screen. The first builds MainActivity with no stored user and
 * checks three things: the options menu, the toast about missing authorization data, and the
 * redirect to LoginActivity. The second signs in, posts a message through
 * SynchronizeService.sendToast, idles the looper, and counts the toasts shown.
 */
package braga.cobrador;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import braga.cobrador.services.SynchronizeService;

public class MainActivityTest extends AppTest {

    @Test
    public void startsWithItsMenuAndAsksForLoginWhenNoUserIsStored() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        // The menu is read from the activity's private mainMenu field by reflection, so renaming
        // that field breaks this test; the print-test item must sit at position 3.
        Menu menu = ReflectionHelpers.getField(main, "mainMenu");
        assertEquals(R.id.menu_item_print_test, menu.getItem(3).getItemId());
        assertEquals("Brak danych do autoryzacji", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The main screen comes back after another screen: a message from the services is shown once. */
    @Test
    public void aServiceMessageShowsOnceAfterTheScreenCameBack() {
        signIn();
        // Clearing the toasts raised during sign-in lets the count below see only the service
        // message, so exactly one toast proves it is shown once.
        ShadowToast.reset();

        SynchronizeService.sendToast("Błąd synchronizacji danych");
        idle();

        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Błąd synchronizacji danych", ShadowToast.getTextOfLatestToast());
    }
}
