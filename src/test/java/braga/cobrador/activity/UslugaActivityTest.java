/*
 * Tests the screen for paying a client's services. After client search, each service is ticked by
 * tapping its label, and the ticked amounts add up in the amount field. A schedule option can be
 * attached. Pay-and-print then queues an AddCashInForPayment operation, which sync sends; the
 * tests check the dialog, the printed receipt and annex, and the JSON payload. The same screen is
 * also checked for its amount limit, for keeping its form after the contact check and for refusing
 * a second send.
 */
package braga.cobrador.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import braga.cobrador.AppTest;
import braga.cobrador.R;
import braga.cobrador.services.SynchronizeService;

/** Job 8: paying a client's services at one company, from the main screen's "Wpłata na usługi". */
public class UslugaActivityTest extends AppTest {

    /**
     * Signs in, opens the screen and searches ABC123; each test starts from the resulting list of
     * services.
     */
    private UslugaActivity uslugi() throws Exception {
        UslugaActivity u = open(signIn(), "Wpłata na usługi");
        ((EditText) u.findViewById(R.id.cashin_edit_client_code)).setText("ABC123");
        tap(u, "Szukaj");
        return u;
    }

    @Test
    public void paysTheTickedServicesSwitchesTheLeasingToLightAndPrintsTheAnnex() throws Exception {
        UslugaActivity u = uslugi();
        tap(u, "Zapłać usługę (2025-07-01) 123.00");
        tap(u, "Zapłać usługę (2025-08-01) 60.00");
        tap(u, "Zmiana harmonogramu (light)");
        // 123.00 + 60.00 for the two ticked services gives 183.00.
        assertEquals("183.00", ((EditText) u.findViewById(R.id.cashin_edit_kwota_operacji)).getText().toString());
        tap(u, "Wpłać i drukuj");
        SynchronizeService.sync();
        idle();

        assertEquals("Zmieniono harmonogram leasingu. Wykonaj synchronizację.", dialog());
        assertTrue(paper().contains("Na kwotę:  183.00 PLN\n\nNa rzecz: Pożyczkodawca A"));
        assertTrue(paper().contains("ANEKS DO UMOWY minileasingu NR L/3001"));
        JSONObject op = server.received("AddCashInForPayment").get(0);
        assertEquals(183, op.getDouble("kwota"), 0);
        // The first entry of the schedule-change array carries the leasing id 3001 along with the
        // flag that the light option set.
        JSONObject zmiana = op.getJSONArray("zmienHarmonogram").getJSONObject(0);
        assertEquals("3001", zmiana.getString("idLeasing"));
        assertTrue(zmiana.getBoolean("zmienHarmonogram"));
    }

    @Test
    public void refusesMoreThanTheServicesCost() throws Exception {
        UslugaActivity u = uslugi();
        EditText kwota = u.findViewById(R.id.cashin_edit_kwota_operacji);
        // One grosz above 183.00, the cost of the two services listed for ABC123, so it is refused
        // before anything is printed.
        kwota.setText("183.01");
        tap(u, "Wpłać i drukuj");

        assertEquals("Kwota jest zbyt wysoka", kwota.getError().toString());
        assertEquals("", paper());
    }

    /** Back from the client's contact check the form is still there; a second tap after the sent payment is refused. */
    @Test
    public void keepsTheFormAfterTheContactCheckAndRefusesASecondSend() throws Exception {
        restartServerWithABC123ContactDataDue();
        signIn();
        UslugaActivity u = Robolectric.buildActivity(UslugaActivity.class).setup().get();
        searchPastTheContactCheck(u, R.id.cashin_edit_client_code, "ABC123");
        assertTrue(u.findViewById(R.id.cashin_layout_second_step).isShown());

        tap(u, "Zapłać usługę (2025-07-01) 123.00");
        tap(u, "Wpłać i drukuj");
        // A second tap after the first payment was queued; it must lead to the refusal dialog and
        // not to a second request.
        tap(u, "Wpłać i drukuj");
        SynchronizeService.sync();
        idle();

        assertEquals("Wpłata została już zarejestrowana w systemie centralnym.", dialog());
        // Only one AddCashInForPayment reached the server.
        assertEquals(1, server.received("AddCashInForPayment").size());
    }
}
