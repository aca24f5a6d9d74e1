/*
 * Robolectric tests of the MIP cash-transfer screen. The przekaz helper signs in, finds client
 * ABC123, picks the recipient Pożyczkodawca A at spinner position 2 and enters the transfer
 * amount. The tests check the prefilled fee, the receipt, the /addCashTransfer request, refusals
 * of a fee above its cap and of a transfer over the daily limit, and a single registration after
 * two taps.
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

/** Job 10: taking a cash transfer (MIP), from the main screen's "Wpłata MIP". */
public class MipUslugaActivityTest extends AppTest {

    private MipUslugaActivity przekaz(String kwota) throws Exception {
        MipUslugaActivity m = open(signIn(), "Wpłata MIP");
        ((EditText) m.findViewById(R.id.cashin_mip_edit_client_code)).setText("ABC123");
        tap(m, "Szukaj");
        // MIP, Parmar Inkaso S.C., Pożyczkodawca A, Pożyczkodawca B
        ((Spinner) m.findViewById(R.id.cashin_mip_select_firma_adresat)).setSelection(2);
        ((EditText) m.findViewById(R.id.cashin_mip_edit_kwota_przekazu)).setText(kwota);
        // The helper leaves the tap to each test, so the prefilled fee can be read before anything
        // is registered.
        return m;
    }

    @Test
    public void takesATransferWithTheFeeFromTheCapAndPrintsTheReceipt() throws Exception {
        MipUslugaActivity m = przekaz("100");
        // A transfer of 100 gets a fee of 5.00 filled in; the next test shows that 5.01 is
        // refused.
        assertEquals("5.00", ((EditText) m.findViewById(R.id.cashin_mip_edit_kwota_oplaty)).getText().toString());
        tap(m, "Zarejestruj i drukuj");
        SynchronizeService.sync();
        idle();

        assertEquals("Czy wydruk OK?", dialog());
        assertTrue(paper().contains("do: Pożyczkodawca A\n\nNa kwotę: 100.00 PLN\nOpłata: 5.00 PLN"));
        JSONObject op = server.received("/addCashTransfer").get(0);
        assertEquals(100, op.getDouble("kwota"), 0);
        assertEquals(5, op.getDouble("oplata"), 0);
        assertEquals(7, op.getInt("idFirmaTo"));
        // The recipient at position 2 must be sent as idFirmaTo 7, and the product as 60.
        assertEquals(60, op.getInt("idProdukt"));
    }

    @Test
    public void refusesAFeeAboveTheCapAndATransferOverTodaysLimit() throws Exception {
        MipUslugaActivity m = przekaz("100");
        ((EditText) m.findViewById(R.id.cashin_mip_edit_kwota_oplaty)).setText("5.01");
        tap(m, "Zarejestruj i drukuj");
        // Raising the fee one grosz above its filled-in value is refused with a dialog, not a
        // field error.
        assertEquals("Zbyt wysoka kwota opłaty", dialog());

        ((EditText) m.findViewById(R.id.cashin_mip_edit_kwota_przekazu)).setText("20000.01");
        // 20000.01 is expected to exceed the day's limit; neither refusal prints anything.
        tap(m, "Zarejestruj i drukuj");
        assertEquals("Operacja nie możliwa do wykonania. Zarejestrowanie przekazu z podaną kwotą przekazu przekroczyło by dzienny limt.", dialog());
        assertEquals("", paper());
    }

    /** Back from the client's contact check the form is still there; a second tap after the sent transfer is refused. */
    @Test
    public void keepsTheFormAfterTheContactCheckAndRefusesASecondSend() throws Exception {
        signIn();
        MipUslugaActivity m = Robolectric.buildActivity(MipUslugaActivity.class).setup().get();
        searchPastTheContactCheck(m, R.id.cashin_mip_edit_client_code, "XYZ789");
        assertTrue(m.findViewById(R.id.cashin_mip_layout_second_step).isShown());

        ((Spinner) m.findViewById(R.id.cashin_mip_select_firma_adresat)).setSelection(2);
        ((EditText) m.findViewById(R.id.cashin_mip_edit_kwota_przekazu)).setText("100");
        tap(m, "Zarejestruj i drukuj");
        // The second tap must not register again: the dialog shows the operacja_zarejestowana
        // text, and only one transfer reaches the server.
        tap(m, "Zarejestruj i drukuj");
        SynchronizeService.sync();
        idle();

        assertEquals(m.getString(R.string.operacja_zarejestowana), dialog());
        assertEquals(1, server.received("/addCashTransfer").size());
    }
}
