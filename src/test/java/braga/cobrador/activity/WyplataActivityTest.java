/*
 * Drives the payout screen: a sign-in, a search for ABC123, a pick in the offer spinner, then
 * checks on what is printed, what the server gets in AddCashOut and what the spinner shows after
 * syncs. A send first opens the AML screen for a result. The aml helper fills that screen,
 * confirms it and feeds its answer back, and only the next send goes on. The helpers share the
 * screen field, so payOut or an explicit open must run before send or aml.
 */
package braga.cobrador.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import braga.cobrador.AppTest;
import braga.cobrador.R;
import braga.cobrador.services.SynchronizeService;

/** Job 14: paying out an offer (AML is on in the seed). */
public class WyplataActivityTest extends AppTest {

    /**
     * Set by payOut or by the test itself; send and aml act on whichever screen was opened last.
     */
    private WyplataActivity screen;

    /**
     * Opens the payout screen, searches ABC123 and selects this spinner position, then returns the
     * amount field so a test can read the prefilled amount or overwrite it.
     */
    private EditText payOut(int oferta) throws Exception {
        screen = open(signIn(), "Wypłata");
        ((EditText) screen.findViewById(R.id.cashout_edit_client_code)).setText("ABC123");
        tap(screen, "Szukaj");
        ((Spinner) screen.findViewById(R.id.cashout_spinner_select_pozyczka)).setSelection(oferta);
        // idle() lets the selection's handlers run before the amount field is read.
        idle();
        return screen.findViewById(R.id.cashout_edit_kwota_operacji);
    }

    private void send() {
        tap(screen, "Wypłać i drukuj");
    }

    /** The AML screen the payout opened, filled in by the user; its answer goes back to the payout. */
    private Intent aml(String cel) {
        // Takes the AML activity the payout started for a result, so a send must have started it
        // or there is nothing to take.
        ShadowActivity.IntentForResult otwarty = shadowOf(screen).getNextStartedActivityForResult();
        AmlWyplataActivity aml = Robolectric.buildActivity(AmlWyplataActivity.class, otwarty.intent).setup().get();
        // A null purpose flips the refusal switch instead of typing text, so the answer carries
        // the screen's refusal string, as refusesAPayoutAboveTheAdvanceOfTheCompany checks.
        if (cel == null) ((Switch) aml.findViewById(R.id.aml_switch_odmawiam)).setChecked(true);
        else ((EditText) aml.findViewById(R.id.aml_wyplata_tresc)).setText(cel);
        tap(aml, "Potwierdź");
        Intent odpowiedz = shadowOf(aml).getResultIntent();
        // The answer comes back as RESULT_OK against the original intent, and this is what lets
        // the next send get past AML.
        shadowOf(screen).receiveResult(otwarty.intent, Activity.RESULT_OK, odpowiedz);
        return odpowiedz;
    }

    @Test
    public void paysOutALoanOfferAfterTheAmlPurposeAndTheServerActivatesIt() throws Exception {
        assertEquals("1000", payOut(1).getText().toString());
        send();
        // The first send stops at AML, so paper() is still empty.
        assertEquals("", paper());
        aml("Remont mieszkania");
        send();
        // The sync runs after the second send; the print confirmation dialog and the AddCashOut
        // record are checked after it.
        SynchronizeService.sync();
        idle();

        assertEquals("Czy wydruk OK?", dialog());
        // Offer 1 prefilled 1000, printed as 1000.00 PLN on contract P/1003, whose id 1003 is the
        // idPozyczka sent.
        assertTrue(paper().contains("Na kwotę: 1000.00 PLN\n\nNa rzecz: Pożyczkodawca A\n\nNumer umowy: P/1003"));
        JSONObject op = server.received("AddCashOut").get(0);
        assertEquals("1003", op.getString("idPozyczka"));
        assertEquals("1000", op.getString("kwota"));
        assertEquals("Remont mieszkania", op.getJSONObject("aml").getString("tresc"));

        // A second sync and a new search show the spinner after the server has taken the payout;
        // it then holds 4 entries.
        SynchronizeService.sync();
        idle();
        tap(screen, "Szukaj");
        assertEquals(4, ((Spinner) screen.findViewById(R.id.cashout_spinner_select_pozyczka)).getCount());
    }

    @Test
    public void refusesAPayoutAboveTheAdvanceOfTheCompany() throws Exception {
        // 10000.01 replaces the prefilled amount. The refusal passes AML first, and only then the
        // company's advance check stops the payout with a dialog, nothing printed and no
        // AddCashOut.
        payOut(1).setText("10000.01");
        send();
        assertEquals(screen.getString(R.string.odmawiam_podania_celu_pozyczki), aml(null).getStringExtra("tresc"));
        send();
        SynchronizeService.sync();
        idle();

        assertEquals("Brak środków do wypłaty z firmy Pożyczkodawca A. Wykonaj synchronizację aby sprawdzić, czy nie zmieniły się salda zaliczek.", dialog());
        assertEquals("", paper());
        assertTrue(server.received("AddCashOut").isEmpty());
    }

    @Test
    public void printsTheInvoicesOfACompanyLoanDueAtPayout() throws Exception {
        JSONObject seed = seed();
        // Clones the seed's first service and first invoice and rebinds them to company loan 4002
        // and company 8 with invoice FV/6003/2025. The server is then restarted so that the search
        // sees offer 3 with these invoices.
        seed.getJSONArray("uslugi").put(new JSONObject(seed.getJSONArray("uslugi").get(0).toString())
                .put("idUsluga", 5003).put("idLeasing", JSONObject.NULL).put("idPozyczkaFirmowa", 4002).put("idFirma", 8));
        seed.getJSONArray("faktury").put(new JSONObject(seed.getJSONArray("faktury").get(0).toString())
                .put("idFaktura", "6003").put("idUsluga", 5003).put("idFirma", "8").put("numerFaktury", "FV/6003/2025"));
        restartServer(seed);

        // Offer 3 prefills 5000.00; after AML the second send prints the invoice's sale date and
        // number.
        assertEquals("5000.00", payOut(3).getText().toString());
        send();
        aml("Zakup towaru");
        send();

        assertTrue(paper().contains("Data sprzedaży: 2025-03-01"));
        assertTrue(paper().contains("Faktura VAT nr: FV/6003/2025"));
    }

    @Test
    public void keepsTheFormAfterTheContactDataAndAsksForTheNumberOfANewContract() throws Exception {
        // Here the search first needs the contact data confirmed, and the form must survive that
        // round trip.
        restartServerWithABC123ContactDataDue();
        screen = open(signIn(), "Wypłata");
        ((EditText) screen.findViewById(R.id.cashout_edit_client_code)).setText("ABC123");
        tap(screen, "Szukaj");
        confirmTheContactData(screen);

        Spinner umowy = screen.findViewById(R.id.cashout_spinner_select_pozyczka);
        // Selecting position 1 and then going back to 0 leaves no loan chosen, so the send asks
        // for a contract number instead.
        umowy.setSelection(1);
        idle();
        umowy.setSelection(0);
        idle();
        ((EditText) screen.findViewById(R.id.cashout_edit_kwota_operacji)).setText("500");
        send();
        EditText numer = screen.findViewById(R.id.cashout_edit_numer_umowy);
        assertEquals("Numer umowy jest wymagany, jeżeli nie wskazano pożyczki", numer.getError().toString());
    }
}
