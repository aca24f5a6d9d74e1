/*
 * Drives the full-repayment screen the way an agent would. It opens the screen from the main
 * screen, searches client ABC123 and picks an item in the spinner. Then it taps the pay-and-print
 * button and runs a synchronization so the queued operation reaches the test server. Each test
 * then checks the text handed to the printer, the dialog shown and the JSON the server recorded
 * under /closeCashIn. Every test goes through splata, which keeps the order open, search, select,
 * so the amount field is filled before a test reads or overwrites it.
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
import braga.cobrador.MainActivity;
import braga.cobrador.R;
import braga.cobrador.dao.WierzytelnoscDAO;
import braga.cobrador.model.Wierzytelnosc;
import braga.cobrador.services.SynchronizeService;

/** Job 7: full early repayment of a loan or a receivable, from the main screen's "Spłata całkowita". */
public class SplataCalkowitaActivityTest extends AppTest {

    /**
     * Opens, searches and selects in that order, because the spinner only has items after the
     * search. In these tests position 1 is loan 1001 and position 2 is receivable 2001.
     */
    private SplataCalkowitaActivity splata(MainActivity main, int pozycja) throws Exception {
        SplataCalkowitaActivity s = open(main, "Spłata całkowita");
        ((EditText) s.findViewById(R.id.splata_calkowita_edit_client_code)).setText("ABC123");
        tap(s, "Szukaj");
        ((Spinner) s.findViewById(R.id.splata_calkowita_spinner_select_obiekt)).setSelection(pozycja);
        // Runs pending main-looper work so the amount that the selection prefills is already in
        // the field when the caller reads it; the first test expects 1400.00 there.
        idle();
        return s;
    }

    @Test
    public void repaysALoanInFullPrintsTheReceiptAndTheServerClosesIt() throws Exception {
        SplataCalkowitaActivity s = splata(signIn(), 1);
        assertEquals("1400.00", ((EditText) s.findViewById(R.id.splata_calkowita_edit_kwota_operacji)).getText().toString());
        tap(s, "Spłać i drukuj");
        // The tap only queues the repayment, and sync sends it; idle then lets the resulting
        // callbacks show the dialog before it is read.
        SynchronizeService.sync();
        idle();

        assertEquals("Czy wydruk OK?", dialog());
        assertTrue(paper().contains("Na kwotę: 1400.00 PLN\n\nNa rzecz: Pożyczkodawca A\n\nNumer umowy: P/1001"));
        JSONObject op = server.received("/closeCashIn").get(0);
        assertEquals("1001", op.getString("idPozyczka"));
        // A delta of 0 requires exactly 1400, the amount prefilled and never edited.
        assertEquals(1400, op.getDouble("kwota"), 0);
    }

    @Test
    public void refusesMoreThanTheClosingAmount() throws Exception {
        SplataCalkowitaActivity s = splata(signIn(), 1);
        EditText kwota = s.findViewById(R.id.splata_calkowita_edit_kwota_operacji);
        // One grosz above the prefilled closing amount of 1400.00, which is enough to be refused.
        kwota.setText("1400.01");
        tap(s, "Spłać i drukuj");

        assertEquals("Kwota jest zbyt wysoka", kwota.getError().toString());
        // An empty print shows the refusal happens before anything is printed.
        assertEquals("", paper());
    }

    @Test
    public void aReceivableWithoutALoanIsSentWithItsIdAndAmount() throws Exception {
        MainActivity main = signIn();
        // The seed's receivable is linked to loan 1002; this one is linked to none.
        Wierzytelnosc w = WierzytelnoscDAO.get("2001");
        // Saved before splata runs, so the search that follows already lists the unlinked
        // receivable.
        w.idPozyczka = "";
        WierzytelnoscDAO.save(w);
        SplataCalkowitaActivity s = splata(main, 2);
        tap(s, "Spłać i drukuj");
        SynchronizeService.sync();
        idle();

        assertTrue(paper().contains("Numer wierzytelności: W/2001"));
        JSONObject op = server.received("/closeCashIn").get(0);
        assertEquals("2001", op.getString("idWierzytelnosc"));
        // 800 is the receivable's prefilled amount, since this test types none.
        assertEquals(800, op.getDouble("kwota"), 0);
    }

    /** Back from the client's contact check the form is still there; a second tap after the sent repayment is refused. */
    @Test
    public void keepsTheFormAfterTheContactCheckAndRefusesASecondSend() throws Exception {
        restartServerWithABC123ContactDataDue();
        signIn();
        // Built directly rather than from the main screen; the server was restarted just before so
        // that ABC123 has contact data due and the search leads through the contact check first.
        SplataCalkowitaActivity s = Robolectric.buildActivity(SplataCalkowitaActivity.class).setup().get();
        searchPastTheContactCheck(s, R.id.splata_calkowita_edit_client_code, "ABC123");
        assertTrue(s.findViewById(R.id.splata_calkowita_layout_second_step).isShown());

        ((Spinner) s.findViewById(R.id.splata_calkowita_spinner_select_obiekt)).setSelection(1);
        idle();
        tap(s, "Spłać i drukuj");
        // The second tap comes after the first has queued the repayment and must produce the
        // refusal dialog instead of a second request.
        tap(s, "Spłać i drukuj");
        SynchronizeService.sync();
        idle();

        assertEquals("Wpłata została już zarejestrowana w systemie centralnym.", dialog());
        // Exactly one /closeCashIn proves that the second tap queued nothing.
        assertEquals(1, server.received("/closeCashIn").size());
    }
}
