/*
 * Robolectric tests of the CityPost payment screen. The cityPost helper signs in, finds client
 * ABC123, enters an amount and taps "Wpłać i drukuj". The tests check the printed receipt, the
 * AddCashInForService request sent on sync, the refusal of zero, the AML statement required from
 * 4000 upward, and the refusal of a second send.
 */
package braga.cobrador.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import braga.cobrador.AppTest;
import braga.cobrador.R;
import braga.cobrador.services.SynchronizeService;

/** Job 9: a CityPost service payment, from the main screen's "CityPost". */
public class CityPostActivityTest extends AppTest {

    /**
     * The helper does not idle after the pay tap, so each test decides whether to sync, inspect an
     * error, or follow a started activity.
     */
    private CityPostActivity cityPost(String kwota) throws Exception {
        CityPostActivity c = open(signIn(), "CityPost");
        ((EditText) c.findViewById(R.id.cashin_citypost_edit_client_code)).setText("ABC123");
        tap(c, "Szukaj");
        ((EditText) c.findViewById(R.id.cashin_citypost_edit_kwota_operacji)).setText(kwota);
        tap(c, "Wpłać i drukuj");
        return c;
    }

    @Test
    public void takesAPaymentForCityPostAndPrintsTheReceipt() throws Exception {
        // A comma decimal is accepted: "50,00" prints as 50.00 PLN and is sent as "50.00".
        cityPost("50,00");
        SynchronizeService.sync();
        idle();

        assertEquals("Czy wydruk OK?", dialog());
        assertTrue(paper().contains("Na kwotę: 50.00 PLN\n\nNa rzecz: Parmar Inkaso S.C."));
        JSONObject op = server.received("AddCashInForService").get(0);
        assertEquals("-3", op.getString("idProdukt"));
        assertEquals("50.00", op.getString("kwota"));
    }

    @Test
    public void refusesAZeroAmount() throws Exception {
        CityPostActivity c = cityPost("0");

        // Zero is refused on the amount field, and nothing is printed.
        assertEquals("Niepoprawna kwota", ((EditText) c.findViewById(R.id.cashin_citypost_edit_kwota_operacji)).getError().toString());
        assertEquals("", paper());
    }

    /** Every cash-in screen: 4000 or more asks for the AML statement first, then the next tap sends it along. */
    @Test
    public void fourThousandNeedsTheAmlStatementFirst() throws Exception {
        CityPostActivity c = cityPost("4000");
        // At 4000 the screen starts AmlWplataActivity instead of printing, so the paper is still
        // empty.
        Intent aml = shadowOf(c).getNextStartedActivity();
        assertEquals(AmlWplataActivity.class.getName(), aml.getComponent().getClassName());
        assertEquals("", paper());

        // The AML screen's answer is fed back with its tresc extra; the next tap then sends the
        // payment with that text under aml.tresc.
        shadowOf(c).receiveResult(aml, Activity.RESULT_OK, new Intent().putExtra("tresc", "Spłata zadłużenia"));
        tap(c, "Wpłać i drukuj");
        SynchronizeService.sync();
        idle();

        JSONObject op = server.received("AddCashInForService").get(0);
        assertEquals("Spłata zadłużenia", op.getJSONObject("aml").getString("tresc"));
    }

    /** Back from the client's contact check the form is still there; a second tap after the sent payment is refused. */
    @Test
    public void keepsTheFormAfterTheContactCheckAndRefusesASecondSend() throws Exception {
        signIn();
        CityPostActivity c = Robolectric.buildActivity(CityPostActivity.class).setup().get();
        searchPastTheContactCheck(c, R.id.cashin_citypost_edit_client_code, "XYZ789");
        assertTrue(c.findViewById(R.id.cashin_citypost_layout_second_step).isShown());

        ((EditText) c.findViewById(R.id.cashin_citypost_edit_kwota_operacji)).setText("50");
        tap(c, "Wpłać i drukuj");
        // Tapping twice on the same form must register one payment only: the second tap gets the
        // "already registered" dialog.
        tap(c, "Wpłać i drukuj");
        SynchronizeService.sync();
        idle();

        assertEquals("Wpłata została już zarejestrowana w systemie centralnym.", dialog());
        assertEquals(1, server.received("AddCashInForService").size());
    }
}
