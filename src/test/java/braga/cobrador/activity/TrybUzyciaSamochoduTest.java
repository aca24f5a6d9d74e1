/*
 * Tests the car-mode screen, which starts the working day or switches the car to private use,
 * against an odometer reading of 52000 stored on the server. The @Before method plants that
 * reading in the seed and restarts the server before every test. wyslij presses a mode button,
 * types the reading and taps send, in that order. wiersze resumes the main screen and reports
 * whether its operation row is shown. Events are held offline and reach the server under
 * AddMotoEvent only after OfflineDAO.synchonize.
 */
package braga.cobrador.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import braga.cobrador.AppTest;
import braga.cobrador.MainActivity;
import braga.cobrador.R;
import braga.cobrador.dao.OfflineDAO;

/** Job 3: starting the working day and switching the car mode, with the odometer in use. */
public class TrybUzyciaSamochoduTest extends AppTest {

    /** The agent's car odometer stands at 52000 km on the server (the shared seed does not use it). */
    @Before
    public void licznikWUzyciu() throws Exception {
        // Changes a copy of the shared seed, then restarts the server with it. The refusal cases
        // below are measured against 52000.
        JSONObject seed = seed();
        seed.getJSONObject("settings").put("STAN_LICZNIKA_SAMOCHODU", "52000");
        restartServer(seed);
    }

    /**
     * The mode button is pressed before the reading is typed, and send comes last; idle lets the
     * screen finish or set its error before the caller checks.
     */
    private void wyslij(TrybUzyciaSamochodu tryb, int przycisk, String stan) {
        tryb.findViewById(przycisk).performClick();
        ((EditText) tryb.findViewById(R.id.stan_licznika)).setText(stan);
        tryb.findViewById(R.id.send_data_button).performClick();
        idle();
    }

    /** The main screen as the agent comes back to it. */
    private int wiersze(MainActivity main) {
        // Calling onResume by hand stands in for the agent coming back, so the main screen
        // reapplies the current mode to its rows before their visibility is read.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        idle();
        return main.findViewById(R.id.main_activiti_01_line).getVisibility();
    }

    @Test
    public void startingTheDayShowsTheOperationRows() throws Exception {
        MainActivity main = signIn();
        // Before the day starts, the operation rows are hidden.
        assertEquals(View.GONE, main.findViewById(R.id.main_activiti_01_line).getVisibility());
        main.findViewById(R.id.main_activite_btn_start_tryb_pracy_samochodu).performClick();
        TrybUzyciaSamochodu tryb = nextScreen();
        // Until a day is started, the end-of-day button is kept invisible, so it still takes its
        // space in the layout.
        assertEquals(View.INVISIBLE, tryb.findViewById(R.id.zakoncz_dzien).getVisibility());

        // 52010 is above 52000 and less than 1000 km more, so it is accepted.
        wyslij(tryb, R.id.rozpocznij_dzien, "52010");

        assertTrue(tryb.isFinishing());
        assertEquals(View.VISIBLE, wiersze(main));
        // The event is queued offline until this call sends it.
        OfflineDAO.synchonize();
        idle();
        JSONObject zdarzenie = server.received("AddMotoEvent").get(0);
        assertEquals("ROZPCZECIE_DNIA", zdarzenie.getString("rodzajZdarzenia"));
        assertEquals("52010", zdarzenie.getString("stanLicznika"));
    }

    @Test
    public void readingsOutsideTheOdometerRulesAreRefused() {
        signIn();
        TrybUzyciaSamochodu tryb = Robolectric.buildActivity(TrybUzyciaSamochodu.class).setup().get();
        // Pairs of typed text and expected error. An empty field asks for a reading. 0 and
        // 10000000 are refused as invalid. 51999 is one km below 52000. 53000.1 is more than 52000
        // + 1000. "52 000" contains a space and does not parse, which gives the bad-data message.
        String[][] odczyty = {{"", "Podaj stan licznika"}, {"0", "Niepoprawny stan licznika"},
                {"10000000", "Niepoprawny stan licznika"}, {"51999", "Stan licznika jest mniejszy niż ostatnio zapisany"},
                {"53000.1", "Stan licznika jest większy o ponad 1000 km od ostatnio zapisanego"}, {"52 000", "Błędne dane"}};
        for (String[] odczyt : odczyty) {
            wyslij(tryb, R.id.rozpocznij_dzien, odczyt[0]);
            // The same screen is reused for every case; each send replaces the text, so the error
            // read is the one for this reading.
            assertEquals(odczyt[1], ((EditText) tryb.findViewById(R.id.stan_licznika)).getError().toString());
        }
        // No refused reading may close the screen.
        assertFalse(tryb.isFinishing());

        // 53000 is exactly 52000 + 1000, the largest jump still accepted.
        wyslij(tryb, R.id.rozpocznij_dzien, "53000");
        assertTrue(tryb.isFinishing());
    }

    @Test
    public void privateUseHidesTheOperationRowsAndShowsItsIcon() throws Exception {
        MainActivity main = signIn();
        // The day is started first so that the rows are visible, and the test can then see private
        // use hide them.
        wyslij(Robolectric.buildActivity(TrybUzyciaSamochodu.class).setup().get(), R.id.rozpocznij_dzien, "52010");
        assertEquals(View.VISIBLE, wiersze(main));

        main.findViewById(R.id.main_activite_btn_start_tryb_pracy_samochodu).performClick();
        wyslij(nextScreen(), R.id.samochod_do_uzytku_prywatnego, "52020");

        assertEquals(View.GONE, wiersze(main));
        // Compares the drawable resource that the button's background was created from, which
        // Robolectric records.
        assertEquals(R.drawable.ic_auto_private, shadowOf(main.findViewById(
                R.id.main_activite_btn_start_tryb_pracy_samochodu).getBackground()).getCreatedFromResId());
    }

    /** A server that has sent no car mode yet: the private mode is offered, and choosing it is kept. */
    @Test
    public void privateUseIsKeptWhenNoModeWasStoredYet() throws Exception {
        JSONObject seed = seed();
        // Chaining works because JSONObject.put returns the same object. The mode key is removed
        // so the server has none to send.
        seed.getJSONObject("settings").put("STAN_LICZNIKA_SAMOCHODU", "52000").remove("TRYB_UZYCIA_SAMOCHODU");
        restartServer(seed);
        MainActivity main = signIn();
        TrybUzyciaSamochodu tryb = Robolectric.buildActivity(TrybUzyciaSamochodu.class).setup().get();

        wyslij(tryb, R.id.samochod_do_uzytku_prywatnego, "52010");

        assertTrue(tryb.isFinishing());
        // The returned visibility is ignored; the call only resumes the main screen so it applies
        // the stored mode.
        wiersze(main);
        assertEquals(R.drawable.ic_auto_private, shadowOf(main.findViewById(
                R.id.main_activite_btn_start_tryb_pracy_samochodu).getBackground()).getCreatedFromResId());
        OfflineDAO.synchonize();
        idle();
        // Choosing private mode is queued as a TRYB_PRYWATNY event even when no mode was stored
        // before.
        assertEquals("TRYB_PRYWATNY", server.received("AddMotoEvent").get(0).getString("rodzajZdarzenia"));
    }
}
