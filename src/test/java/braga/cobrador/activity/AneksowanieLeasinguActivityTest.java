/*
 * Robolectric tests of the leasing annex screen. Each test signs in, finds client ABC123, picks
 * the leasing object at spinner position 1 and taps "Aneksuj i drukuj". The tests then check the
 * printout, the /aneksujLeasing request sent on sync, the refusal of an amount above the costs
 * due, and the refusal of a second send after the client's contact check.
 */
package braga.cobrador.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import braga.cobrador.AppTest;
import braga.cobrador.R;
import braga.cobrador.services.SynchronizeService;

/** Job 11: a leasing extension annex paid in cash, from the main screen's "Aneks leasingu". */
public class AneksowanieLeasinguActivityTest extends AppTest {

    /**
     * The idle after the spinner selection lets the chosen object's costs load into the amount
     * field before the helper returns.
     */
    private AneksowanieLeasinguActivity aneks() throws Exception {
        AneksowanieLeasinguActivity a = open(signIn(), "Aneks leasingu");
        ((EditText) a.findViewById(R.id.aneks_leasingu_edit_client_code)).setText("ABC123");
        tap(a, "Szukaj");
        ((Spinner) a.findViewById(R.id.aneks_leasingu_spinner_select_obiekt)).setSelection(1);
        idle();
        return a;
    }

    @Test
    public void paysTheCostsAndPrintsTheReceiptAndTheAnnex() throws Exception {
        AneksowanieLeasinguActivity a = aneks();
        // The amount is prefilled with the costs due, 492.00; the next test shows that 492.01 is
        // refused.
        assertEquals("492.00", ((EditText) a.findViewById(R.id.aneks_leasingu_edit_kwota_operacji)).getText().toString());
        tap(a, "Aneksuj i drukuj");
        SynchronizeService.sync();
        idle();

        assertEquals("Czy wydruk OK?", dialog());
        assertTrue(paper().contains("Umowa leasing: L/3001"));
        assertTrue(paper().contains("Na kwotę: 492.00 PLN"));
        // The paper holds both the receipt and the annex text, each naming contract L/3001.
        assertTrue(paper().contains("ANEKS DO UMOWY minileasingu\nNR L/3001"));
        JSONObject op = server.received("/aneksujLeasing").get(0);
        assertEquals("3001", op.getString("idLeasing"));
        assertEquals(492, op.getDouble("kwotaWplatyKosztow"), 0);
    }

    @Test
    public void refusesMoreThanTheCostsDue() throws Exception {
        AneksowanieLeasinguActivity a = aneks();
        EditText kwota = a.findViewById(R.id.aneks_leasingu_edit_kwota_operacji);
        kwota.setText("492.01");
        tap(a, "Aneksuj i drukuj");

        assertEquals("Kwota jest zbyt wysoka", kwota.getError().toString());
        // Refusing the amount must also print nothing.
        assertEquals("", paper());
    }

    /** Back from the client's contact check the form is still there; a second tap after the sent annex is refused. */
    @Test
    public void keepsTheFormAfterTheContactCheckAndRefusesASecondSend() throws Exception {
        restartServerWithABC123ContactDataDue();
        signIn();
        AneksowanieLeasinguActivity a = Robolectric.buildActivity(AneksowanieLeasinguActivity.class).setup().get();
        searchPastTheContactCheck(a, R.id.aneks_leasingu_edit_client_code, "ABC123");
        assertTrue(a.findViewById(R.id.aneks_leasingu_layout_second_step).isShown());

        ((Spinner) a.findViewById(R.id.aneks_leasingu_spinner_select_obiekt)).setSelection(1);
        idle();
        tap(a, "Aneksuj i drukuj");
        // The second tap on the same form is expected to show the "already registered" dialog, and
        // after the sync the server must have received only one annex.
        tap(a, "Aneksuj i drukuj");
        SynchronizeService.sync();
        idle();

        assertEquals("Wpłata została już zarejestrowana w systemie centralnym.", dialog());
        assertEquals(1, server.received("/aneksujLeasing").size());
    }
}
