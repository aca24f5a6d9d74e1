package braga.cobrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.exceptions.BrakDanychException;
import braga.cobrador.services.SynchronizeService;

/** Jobs 1, 2 and 39: logging in, the session check on the main screen, and the forced logout on 403. */
public class LoginTest extends AppTest {

    /**
     * Records the activities the app starts; tests clear it before the step whose start they
     * check.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    private void zaloguj(LoginActivity login, String haslo) {
        ((EditText) login.findViewById(R.id.email)).setText("agent1");
        ((EditText) login.findViewById(R.id.password)).setText(haslo);
        login.findViewById(R.id.email_sign_in_button).performClick();
        // Runs the login request and its answer before the caller looks at the result.
        idle();
    }

    @Test
    public void aNewUserLogsInAndLandsOnTheMainScreen() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // A fresh main screen with no session starts the login screen, which nextScreen builds.
        LoginActivity login = nextScreen();
        assertEquals("ver: 5.0.17 (467)", ((TextView) login.findViewById(R.id.login_version)).getText().toString());

        zaloguj(login, "haslo1");
        assertTrue(login.isFinishing());
        assertEquals("Adam Agent", UstawienieDAO.get("FULLNAME").wartosc);
        assertEquals("11", UstawienieDAO.get("IDFIRMAINKASO").wartosc);

        // Clearing first lets the assertNull below show that resuming the now logged-in main
        // screen opens no login screen again.
        app.clearNextStartedActivities();
        main.pause().resume();
        idle();
        assertNull(app.getNextStartedActivity());
        assertEquals("agent1", server.received("Auth").get(0).getString("username"));
        assertFalse(server.received("Hello").isEmpty());
        assertFalse(server.received("GetClientsChanged").isEmpty());
    }

    @Test
    public void emptyFieldsShowTheirErrorsAndNothingIsSent() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.email_sign_in_button).performClick();
        idle();

        assertEquals("Login jest wymagany", ((EditText) login.findViewById(R.id.email)).getError().toString());
        assertEquals("Hasło jest wymagane", ((EditText) login.findViewById(R.id.password)).getError().toString());
        // The field errors stop the login before any request, so the server saw no Auth.
        assertTrue(server.received("Auth").isEmpty());
    }

    @Test
    public void aWrongPasswordIsToldAndTheSameScreenTakesTheRetry() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        LoginActivity login = nextScreen();
        // Clears the login screen's own start, so the next started activity is the one the failed
        // login asks for.
        app.clearNextStartedActivities();

        zaloguj(login, "zle");
        assertEquals("Błędny login lub hasło", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        // The 403 asks for the login form once more: the one on top takes it, no second copy opens.
        Intent ponownie = app.getNextStartedActivity();
        assertTrue((ponownie.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);

        zaloguj(login, "haslo1");
        assertTrue(login.isFinishing());
    }

    @Test
    public void aForbiddenAnswerLogsTheUserOutAndShowsTheLoginScreen() {
        signIn();
        // A token the server did not issue makes the sync's request be refused.
        UstawienieDAO.setValue("TOKEN", "wygasly");
        app.clearNextStartedActivities();

        // Called directly rather than through the service's timer; the round runs because signIn
        // left the user logged in.
        SynchronizeService.sync();
        idle();

        assertEquals(LoginActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        // The logged-in flag is gone from the settings, so reading it throws.
        assertThrows(BrakDanychException.class, () -> UstawienieDAO.get("IS_LOGGED_IN"));
    }
}
