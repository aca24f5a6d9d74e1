/*
 * Tests buying out a receivable into a new loan. debtForm opens the screen, searches ABC123 and
 * selects the receivable. Each test then picks a lender company, types a contract number and may
 * set the switch before sending. Sending checks the company, then the contract number, then the
 * amount, stopping at the first problem. An accepted operation is printed, and sync sends it as
 * DeptToLoan. The screen field is shared, so debtForm or the test itself must set it before send
 * is used.
 */
package braga.cobrador.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import org.json.JSONObject;
import org.junit.Test;

import braga.cobrador.AppTest;
import braga.cobrador.R;
import braga.cobrador.services.SynchronizeService;

/** Job 13: buying out a receivable into a new loan. */
public class WierzytelnoscActivityTest extends AppTest {

    /**
     * Set by debtForm or by the test before any tap; send reads it.
     */
    private WierzytelnoscActivity screen;

    private void debtForm() throws Exception {
        screen = open(signIn(), "Wierzytelność na pożyczkę");
        ((EditText) screen.findViewById(R.id.edit_wierzytelnosc_kod_klienta)).setText("ABC123");
        tap(screen, "Szukaj");
        ((Spinner) screen.findViewById(R.id.spinner_wierzytelnosc_select_pozyczka)).setSelection(1);
        // Lets the selection's prefill run before the form is filled in.
        idle();
    }

    private void send() {
        tap(screen, "Drukuj i wyślij");
    }

    @Test
    public void buysOutTheReceivablePrintsAndTheServerClosesIt() throws Exception {
        debtForm();
        ((Spinner) screen.findViewById(R.id.spinner_wierzytelnosc_select_company)).setSelection(1);
        ((EditText) screen.findViewById(R.id.edit_wierzytelnosc_numer_umowy)).setText("P/6001");
        ((Switch) screen.findViewById(R.id.switch_wierzytelnosc_umozyc)).setChecked(true);
        EditText kwota = screen.findViewById(R.id.edit_wierzytelnosc_kwota_wplaty);
        // The prefill of 100.00 is not the limit: 150.01 is refused below, while 150 goes through.
        assertEquals("100.00", kwota.getText().toString());
        kwota.setText("150.01");
        send();
        assertEquals(screen.getString(R.string.cashin_amount_too_much), kwota.getError().toString());

        kwota.setText("150");
        send();
        SynchronizeService.sync();
        idle();

        assertEquals("Czy wydruk OK?", dialog());
        // The receipt names the chosen company and contract as the source and the receivable as
        // the destination.
        assertTrue(paper().contains("Z: Pożyczkodawca A\nNumer umowy: P/6001\n\nDo: Pożyczkodawca B\nNumer wierzytelności: W/2001"));
        JSONObject op = server.received("DeptToLoan").get(0);
        assertEquals("2001", op.getString("idWierzytelnosc"));
        // The amount is sent as the text typed, "150", not reformatted.
        assertEquals("150", op.getString("wplata"));
        // "7" is the id of the company at spinner position 1.
        assertEquals("7", op.getString("idFirma"));
        // The checked switch is sent as the request to close the receivable.
        assertTrue(op.getBoolean("zamknacWierzytelnosc"));

        // A second round brings the server's state back, so the new search lists one entry fewer
        // and only one remains.
        SynchronizeService.sync();
        idle();
        tap(screen, "Szukaj");
        assertEquals(1, ((Spinner) screen.findViewById(R.id.spinner_wierzytelnosc_select_pozyczka)).getCount());
    }

    @Test
    public void checksTheCompanyTheContractNumberAndTheAmountInTurn() throws Exception {
        debtForm();
        // Nothing is chosen yet, so the company check fails first and the other fields are not
        // examined.
        send();
        assertEquals(screen.getString(R.string.company_not_selected), dialog());

        ((Spinner) screen.findViewById(R.id.spinner_wierzytelnosc_select_company)).setSelection(1);
        send();
        assertEquals(screen.getString(R.string.contract_number_invalid), dialog());

        ((EditText) screen.findViewById(R.id.edit_wierzytelnosc_numer_umowy)).setText("P/6001");
        EditText kwota = screen.findViewById(R.id.edit_wierzytelnosc_kwota_wplaty);
        // A zero amount is refused on the field itself, and the server receives nothing.
        kwota.setText("0");
        send();
        assertEquals(screen.getString(R.string.cashin_amount_incorrect), kwota.getError().toString());
        assertTrue(server.received("DeptToLoan").isEmpty());
    }

    @Test
    public void keepsTheFormAfterTheContactDataAndRegistersTheBuyOutOnce() throws Exception {
        restartServerWithABC123ContactDataDue();
        screen = open(signIn(), "Wierzytelność na pożyczkę");
        ((EditText) screen.findViewById(R.id.edit_wierzytelnosc_kod_klienta)).setText("ABC123");
        tap(screen, "Szukaj");
        // Confirms the contact data, which the restarted server marks as due, so the screen
        // returns to its form.
        confirmTheContactData(screen);
        assertTrue(screen.findViewById(R.id.spinner_wierzytelnosc_select_pozyczka).isShown());

        ((Spinner) screen.findViewById(R.id.spinner_wierzytelnosc_select_pozyczka)).setSelection(1);
        idle();
        ((Spinner) screen.findViewById(R.id.spinner_wierzytelnosc_select_company)).setSelection(1);
        ((EditText) screen.findViewById(R.id.edit_wierzytelnosc_numer_umowy)).setText("P/6001");
        send();
        assertEquals("Czy wydruk OK?", dialog());
        // After the printed operation, a second send must only show the already-registered dialog.
        send();
        assertEquals("Operacja została już zarejestrowana w systemie centralnym.", dialog());
        SynchronizeService.sync();
        idle();
        // Only one DeptToLoan request reached the server.
        assertEquals(1, server.received("DeptToLoan").size());
    }
}
