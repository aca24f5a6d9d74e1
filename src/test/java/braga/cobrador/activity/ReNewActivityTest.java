/*
 * Robolectric tests of the offline loan renewal screen. renewForm signs in, opens the screen and
 * finds ABC123; the tests then choose the loan, the new lender, the contract number and the
 * amount, and save. They check the validation order, the two printed receipts, the RenewLoan
 * request sent on sync, the new loan arriving on a later sync, and a single registration after the
 * contact-data check.
 */
package braga.cobrador.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;

import braga.cobrador.AppTest;
import braga.cobrador.R;
import braga.cobrador.services.SynchronizeService;

/** Job 12: renewing a loan offline. */
public class ReNewActivityTest extends AppTest {

    /**
     * Set by renewForm and shared by save and the tests, so renewForm must run first.
     */
    private ReNewActivity screen;

    private void renewForm() throws Exception {
        screen = open(signIn(), "Odnowienie pożyczki");
        ((EditText) screen.findViewById(R.id.renew_edit_client_code)).setText("ABC123");
        tap(screen, "Szukaj");
    }

    /**
     * Saving does not idle, so a dialog or field error can be read straight after the tap.
     */
    private void save() {
        tap(screen, "Odnów i drukuj");
    }

    @Test
    public void renewsALoanPrintsBothReceiptsAndTheServerOpensTheNewLoan() throws Exception {
        renewForm();
        ((Spinner) screen.findViewById(R.id.renew_spinner_select_pozyczka)).setSelection(1);
        idle();
        ((Spinner) screen.findViewById(R.id.renew_spinner_select_company)).setSelection(2);
        ((EditText) screen.findViewById(R.id.edit_numer_umowy)).setText("P/5001");
        EditText kwota = screen.findViewById(R.id.renew_edit_kwota_operacji);
        // The chosen loan prefills 120.00. 150.01 is refused as too much, and 150 is then
        // accepted.
        assertEquals("120.00", kwota.getText().toString());
        kwota.setText("150.01");
        save();
        assertEquals(screen.getString(R.string.cashin_amount_too_much), kwota.getError().toString());

        kwota.setText("150");
        save();
        SynchronizeService.sync();
        idle();

        assertEquals("Czy wydruk OK?", dialog());
        // The receipts name both sides: the new lender with P/5001 and the old lender with P/1001.
        assertTrue(paper().contains("Z: Pożyczkodawca B\nNumer umowy: P/5001\n\nDo: Pożyczkodawca A\nNumer umowy: P/1001"));
        JSONObject op = server.received("RenewLoan").get(0);
        assertEquals("1001", op.getString("idPozyczka"));
        assertEquals("150", op.getString("kwotaWplatyKosztow"));
        assertEquals("P/5001", op.getJSONObject("newLoan").getString("numerUmowy"));
        // Company position 2 must go out as idFirma 8.
        assertEquals("8", op.getJSONObject("newLoan").getString("idFirma"));

        // A second sync brings back the loan the server opened, so a new search lists P/5001
        // Pożyczkodawca B at position 1 of the two-entry spinner.
        SynchronizeService.sync();
        idle();
        tap(screen, "Szukaj");
        Spinner pozyczki = screen.findViewById(R.id.renew_spinner_select_pozyczka);
        assertEquals(2, pozyczki.getCount());
        assertTrue(pozyczki.getItemAtPosition(1).toString().startsWith("P/5001 Pożyczkodawca B"));
    }

    @Test
    public void checksTheCompanyTheContractNumberAndTheAmountInTurn() throws Exception {
        renewForm();
        ((Spinner) screen.findViewById(R.id.renew_spinner_select_pozyczka)).setSelection(1);
        idle();
        // With no company chosen, saving stops at the company dialog.
        save();
        assertEquals(screen.getString(R.string.company_not_selected), dialog());

        ((Spinner) screen.findViewById(R.id.renew_spinner_select_company)).setSelection(1);
        // A company but no contract number stops at the number field's error.
        save();
        EditText numer = screen.findViewById(R.id.edit_numer_umowy);
        assertEquals(screen.getString(R.string.contract_number_invalid), numer.getError().toString());

        numer.setText("P/5001");
        EditText kwota = screen.findViewById(R.id.renew_edit_kwota_operacji);
        kwota.setText("abc");
        save();
        // Only when the company and number pass is the amount parsed, and "abc" is refused. None
        // of the three attempts sends a RenewLoan.
        assertEquals(screen.getString(R.string.cashin_amount_incorrect), kwota.getError().toString());
        assertTrue(server.received("RenewLoan").isEmpty());
    }

    /** A product-90 loan with payments: the payment goes to the new lender, the transfer still names the old one. */
    @Test
    public void aPaidProduct90LoanKeepsItsLenderOnTheTransfer() throws Exception {
        JSONObject seed = seed();
        // The first seeded loan gets idProdukt -4 and 100.00 already paid before the form is
        // opened.
        seed.getJSONArray("pozyczki").getJSONObject(0).put("idProdukt", -4).put("zaplacono", "100.00");
        restartServer(seed);
        renewForm();
        ((Spinner) screen.findViewById(R.id.renew_spinner_select_pozyczka)).setSelection(1);
        idle();
        ((Spinner) screen.findViewById(R.id.renew_spinner_select_company)).setSelection(2);
        ((EditText) screen.findViewById(R.id.edit_numer_umowy)).setText("P/5001");
        ((EditText) screen.findViewById(R.id.renew_edit_kwota_operacji)).setText("100");
        save();
        idle();

        String paper = paper();
        // The payment is made out to the new lender, Pożyczkodawca B, while the transfer still
        // names Pożyczkodawca A as the old loan's lender.
        assertTrue(paper, paper.contains("Na rzecz: Pożyczkodawca B"));
        assertTrue(paper, paper.contains("Z: Pożyczkodawca B\nNumer umowy: P/5001\n\nDo: Pożyczkodawca A\nNumer umowy: P/1001"));
    }

    @Test
    public void keepsTheFormAfterTheContactDataAndRegistersTheRenewalOnce() throws Exception {
        restartServerWithABC123ContactDataDue();
        renewForm();
        // The contact-data step must be passed before the loan spinner is shown again.
        confirmTheContactData(screen);
        assertTrue(screen.findViewById(R.id.renew_spinner_select_pozyczka).isShown());
        ((Spinner) screen.findViewById(R.id.renew_spinner_select_pozyczka)).setSelection(1);
        idle();
        ((Spinner) screen.findViewById(R.id.renew_spinner_select_company)).setSelection(2);
        ((EditText) screen.findViewById(R.id.edit_numer_umowy)).setText("P/5001");
        save();
        assertEquals("Czy wydruk OK?", dialog());
        // The second save on the same form is refused with the "already registered" dialog, and
        // the server later receives exactly one renewal.
        save();
        assertEquals("Wpłata została już zarejestrowana w systemie centralnym.", dialog());
        SynchronizeService.sync();
        idle();
        assertEquals(1, server.received("RenewLoan").size());
    }
}
