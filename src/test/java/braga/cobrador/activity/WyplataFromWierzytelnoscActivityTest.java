/*
 * Drives the payout-from-receivable screen: a search for ABC123 and the receivable at spinner
 * position 1, then a company, a contract number and an amount before the send. The first test
 * checks the print and the AddCashOut body, and after a second sync it checks that the client has
 * a new active loan with the sent guid. The second test checks the screen's two refusals.
 */
package braga.cobrador.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;

import braga.cobrador.AppTest;
import braga.cobrador.R;
import braga.cobrador.dao.KlientDAO;
import braga.cobrador.dao.PozyczkaDAO;
import braga.cobrador.model.Pozyczka;
import braga.cobrador.services.SynchronizeService;

/** Job 15: paying out a new loan against a receivable. */
public class WyplataFromWierzytelnoscActivityTest extends AppTest {

    /**
     * Opened by chooseTheReceivable, which each test calls first.
     */
    private WyplataFromWierzytelnoscActivity screen;

    /** Searches ABC123 and picks its receivable W/2001 (whose loan is Pożyczkodawca B's). */
    private void chooseTheReceivable() throws Exception {
        screen = open(signIn(), "Wypłata z wierzytelności");
        ((EditText) screen.findViewById(R.id.cashout_edit_client_code)).setText("ABC123");
        tap(screen, "Szukaj");
        ((Spinner) screen.findViewById(R.id.cashout_spinner_select_pozyczka)).setSelection(1);
        idle();
    }

    @Test
    public void paysOutANewLoanThatTheServerRecordsForTheClient() throws Exception {
        chooseTheReceivable();
        ((Spinner) screen.findViewById(R.id.cashout_spinner_select_company)).setSelection(1);
        ((EditText) screen.findViewById(R.id.cashout_edit_numer_umowy)).setText("WW/1");
        ((EditText) screen.findViewById(R.id.cashout_edit_kwota_operacji)).setText("700");
        tap(screen, "Wypłać i drukuj");
        SynchronizeService.sync();
        idle();

        assertEquals("Czy wydruk OK?", dialog());
        assertTrue(paper().contains("Na kwotę: 700.00 PLN\n\nNa rzecz: Pożyczkodawca A\n\nNumer umowy: WW/1"));
        JSONObject op = server.received("AddCashOut").get(0);
        assertEquals("ABC123", op.getString("kodKlienta"));
        assertEquals("WW/1", op.getString("numerUmowy"));
        assertEquals("700", op.getString("kwota"));
        // This payout sends an aml object with no tresc purpose, and no AML screen is handled in
        // this flow.
        assertFalse(op.getJSONObject("aml").has("tresc"));

        // The second sync brings the recorded loan into local data, where it is found by contract
        // number WW/1; if none matches, nowa stays null and the next assertion throws.
        SynchronizeService.sync();
        idle();
        Pozyczka nowa = null;
        for (Pozyczka p : PozyczkaDAO.getAllActiveByKlient(KlientDAO.get("ABC123")))
            if (p.numerUmowy.equals("WW/1")) nowa = p;
        assertEquals(op.getString("guid"), nowa.guid);
        assertEquals("Pożyczkodawca A", nowa.getFirma().nazwa);
    }

    @Test
    public void refusesTheReceivablesOwnCompanyAndAPayoutAboveTheAdvance() throws Exception {
        chooseTheReceivable();
        Spinner firma = screen.findViewById(R.id.cashout_spinner_select_company);
        // Position 2 is the receivable's own lender, and the screen refuses it with an error on
        // the contract number field.
        firma.setSelection(2);
        EditText numer = screen.findViewById(R.id.cashout_edit_numer_umowy);
        numer.setText("P/7001");
        EditText kwota = screen.findViewById(R.id.cashout_edit_kwota_operacji);
        // Choosing the receivable prefills the amount with 1000.
        assertEquals("1000", kwota.getText().toString());
        tap(screen, "Wypłać i drukuj");
        assertEquals("Wskazana firma udzieliła pożyczki do wskazanej wierzytelności, i nie może udzielić następnej pożyczki",
                numer.getError().toString());

        // Company A at position 1 gets past that refusal, but 10000.01 exceeds A's advance, so a
        // dialog appears at once, before any sync, with nothing printed.
        firma.setSelection(1);
        kwota.setText("10000.01");
        tap(screen, "Wypłać i drukuj");
        assertEquals("Brak środków do wypłaty z firmy Pożyczkodawca A. Wykonaj synchronizację aby sprawdzić, czy nie zmieniły się salda zaliczek.", dialog());
        assertEquals("", paper());
    }
}
