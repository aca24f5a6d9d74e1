/*
 * Tests the payment screen for loans, receivables, leasings, company loans and subscriptions. Each
 * test searches a client code, picks a spinner position, may tap an amount or schedule option,
 * then sends and reads the amount field's error. The w field is shared: search opens the screen
 * only on its first call, and later searches in the same test reuse it. The contact-data and AML
 * screens that the payment screen starts for a result are built from its last started intent, and
 * their result is handed back. sent runs two sync rounds before reading what the server received.
 */
package braga.cobrador.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import org.junit.Test;
import org.robolectric.Robolectric;

import braga.cobrador.AppTest;
import braga.cobrador.R;
import braga.cobrador.services.SynchronizeService;

/** Job 6, a payment on a contract, with its contact-data (27) and AML (28) steps. */
public class WplataActivityTest extends AppTest {

    /**
     * Stays null until the first search in a test opens the screen.
     */
    private WplataActivity w;

    private void search(String kod) throws Exception {
        // Only the first call signs in and opens the screen; a later search stays on the same
        // screen with its state.
        if (w == null) w = open(signIn(), "Wpłata");
        ((EditText) w.findViewById(R.id.cashin_edit_client_code)).setText(kod);
        tap(w, "Szukaj");
    }

    /** One selection as on a phone (Robolectric's setSelection(n) reports it twice, resetting the leasing prefill). */
    private void pick(int n) {
        ((Spinner) w.findViewById(R.id.cashin_spinner_select_pozyczka)).setSelection(n, false);
        idle();
    }

    private EditText kwota() {
        return w.findViewById(R.id.cashin_edit_kwota_operacji);
    }

    /** Types the amount (null keeps the prefill), taps send and returns the amount field's error. */
    private String send(String k) {
        if (k != null) kwota().setText(k);
        // Clears the previous error so that a stale message is not read as the outcome of this
        // tap.
        kwota().setError(null);
        tap(w, "Wpłać i drukuj");
        // Null means no error was set, that is, the amount was accepted.
        return kwota().getError() == null ? null : kwota().getError().toString();
    }

    /** The screen the payment screen opened last, as the system shows it. */
    private <T extends Activity> T screen(Class<T> c) {
        // Takes the intent the payment screen last started for a result and builds the real screen
        // from it with setup(), so that screen's own code runs.
        return Robolectric.buildActivity(c, shadowOf(w).getNextStartedActivityForResult().intent).setup().get();
    }

    /** What the server got once the queue went out; the next round brings the contract back. */
    private JSONObject sent(String akcja) {
        for (int i = 0; i < 2; i++) {
            SynchronizeService.sync();
            idle();
        }
        return server.received(akcja).get(0);
    }

    @Test
    public void paysALoanInstalmentPrintsTheReceiptAndTheServerAppliesIt() throws Exception {
        search("ABC123");
        pick(1);
        tap(w, "Rata standardowa");
        // The standard-instalment button prefills 250.00.
        assertEquals("250.00", kwota().getText().toString());
        assertEquals(null, send(null));

        assertTrue(paper(), paper().contains("P/1001"));
        JSONObject op = sent("AddCashIn");
        assertEquals("1001", op.getString("idPozyczka"));
        // The amount goes to the server as the text "250.00".
        assertEquals("250.00", op.getString("kwota"));
        assertEquals(false, op.getBoolean("zmienHarmonogram"));
        // After the sync rounds, a fresh search and selection show what the server now records as
        // paid.
        tap(w, "Szukaj");
        pick(1);
        assertEquals("Spłacono: 250.00", ((TextView) w.findViewById(R.id.cashin_label_zaplacono)).getText().toString());
    }

    @Test
    public void refusesAWrongAmountAndAsksForTheScheduleWhereOffered() throws Exception {
        search("ABC123");
        pick(2); // receivable W/2001, 800.00 left
        assertEquals("Niepoprawna kwota", send("0"));
        assertEquals("Niepoprawna kwota", send("abc"));
        // 800.01 is one grosz above the 800.00 still owed on the receivable.
        assertEquals("Kwota jest zbyt wysoka", send("800.01"));
        pick(1); // the loan offers light or standard
        send("100");
        // A loan that offers light or standard will not take a payment until one is chosen;
        // nothing is printed or sent.
        assertEquals("Określ harmonogram spłaty: light lub standard", dialog());
        assertEquals("", paper());
        SynchronizeService.sync();
        idle();
        assertTrue(server.received("AddCashIn").isEmpty());
    }

    @Test
    public void asksForDueContactDataAndFromFourThousandForTheAmlPurposeThatGoesWithThePayment() throws Exception {
        search("XYZ789");
        KlientInformacjeKontaktowe k = screen(KlientInformacjeKontaktowe.class);
        EditText telefon = k.findViewById(R.id.klient_edit_telefon);
        // An empty phone is refused, and the screen stays open until a valid number is entered.
        telefon.setText("");
        tap(k, "Potwierdź dane");
        assertEquals("Podanie poprawnego numeru telefonu komórkowego jest wymagane", telefon.getError().toString());
        telefon.setText("600999888");
        tap(k, "Potwierdź dane");
        assertTrue(k.isFinishing());
        // Hands the contact screen's result back to the payment screen so it continues with the
        // form.
        comeBackWith(w, k.getIntent(), shadowOf(k).getResultIntent());

        pick(1); // AB/8002, 4500.00 due
        // 4500.00 is at least 4000, so the send opens the AML screen instead of printing, and its
        // return value is ignored.
        send(null);
        AmlWplataActivity aml = screen(AmlWplataActivity.class);
        tap(aml, "Potwierdź");
        EditText tresc = aml.findViewById(R.id.aml_wplata_tresc);
        // Confirming with an empty purpose sets a required-field error.
        assertEquals("Wypełnienie jest wymagane", tresc.getError().toString());
        tresc.setText("Sprzedaż auta");
        tap(aml, "Potwierdź");
        // Delivers RESULT_OK with the AML screen's data, after which the payment can be sent
        // again.
        shadowOf(w).receiveResult(aml.getIntent(), Activity.RESULT_OK, shadowOf(aml).getResultIntent());
        send(null);

        assertTrue(paper(), paper().contains("AB/8002"));
        JSONObject op = sent("AddCashIn");
        // The subscription id is sent as a number, not as text.
        assertEquals(8002, op.getLong("idAbonament"));
        assertEquals("Sprzedaż auta", op.getJSONObject("aml").getString("tresc"));
        // The confirmed phone goes to the server as a separate UpdateClientsContacts request.
        assertEquals("600999888", server.received("UpdateClientsContacts").get(0).getString("mobile"));
    }

    @Test
    public void closesALeasingOnlyWithinItsClosingRange() throws Exception {
        search("ABC123");
        pick(3); // L/3001, closing from 1900.00 to 2100.00
        tap(w, "Spłać minimum 1900.00");
        assertEquals("1900.00", kwota().getText().toString());
        // 1899.99 and 2100.01 are each one grosz outside the range of 1900.00 to 2100.00, while
        // 2100 is the top and is accepted.
        assertEquals("Niepoprawna kwota", send("1899.99"));
        assertEquals("Niepoprawna kwota", send("2100.01"));
        assertEquals(null, send("2100"));

        assertTrue(paper(), paper().contains("L/3001"));
        JSONObject op = sent("CloseLeasing");
        assertEquals("3001", op.getString("idLeasing"));
        // An amount in the closing range makes the operation a CloseLeasing, not an AddCashIn.
        assertEquals(2100.0, op.getDouble("kwota"), 0);
    }

    @Test
    public void paysAReceivableWhoseLoanOffersNoScheduleChangeWithoutOne() throws Exception {
        search("ABC123");
        pick(2); // receivable W/2001, its loan has a product
        // No schedule dialog appears here, unlike for the loan in the refusal test.
        assertEquals(null, send("100"));

        assertTrue(paper(), paper().contains("W/2001"));
        JSONObject op = sent("AddCashIn");
        assertEquals("2001", op.getString("idWierzytelnosc"));
        assertEquals(false, op.getBoolean("zmienHarmonogram"));
    }

    @Test
    public void takesASubscriptionAmountWithADecimalComma() throws Exception {
        search("ABC123");
        pick(5); // AB/8001, 49.99 due
        // The comma is accepted, and the amount is sent with a dot as "49.99".
        assertEquals(null, send("49,99"));

        assertTrue(paper(), paper().contains("AB/8001"));
        assertEquals("49.99", sent("AddCashIn").getString("kwota"));
    }

    /** The annexes printed with an instalment: a company loan's schedule change has a line for each party, a leasing deferral agrees a date 30 days on. */
    @Test
    public void printsTheCompanyLoanAnnexForBothPartiesAndTheDeferralThirtyDaysOn() throws Exception {
        search("ABC123");
        pick(4); // PF/4001, schedule change offered
        tap(w, "Zmiana harmonogramu (light)");
        assertEquals(null, send(null));
        assertTrue(paper(), paper().contains("podpis przedstawiciela Pożyczkodawcy") && paper().contains("podpis Pożyczkobiorcy"));

        // Reuses the same screen for a second payment in the same test.
        search("ABC123");
        pick(3); // L/3001, its deferral fee 50.00
        tap(w, "Odrocz 0.00");
        // The deferral button is tapped first and the fee second, so the fee is the amount sent.
        tap(w, "50.00 Opłata za odroczenie");
        assertEquals(null, send(null));
        // The expected date is today plus 30 days, computed at assertion time and formatted like
        // the printout.
        Calendar termin = Calendar.getInstance();
        termin.add(Calendar.DAY_OF_MONTH, 30);
        assertTrue(paper(), paper().contains("w dniu " + new SimpleDateFormat("yyyy-MM-dd").format(termin.getTime()) + "."));
    }
}
