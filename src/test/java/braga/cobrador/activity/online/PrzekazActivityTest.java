/*
 * Drives the cash transfer screen for ABC123. otworz searches the client and checks that the
 * second step is shown, and the tests then pick an arrear, a product and sending and receiving
 * branches. They check the fee the product sets, the total, the discount label, fee errors, the
 * order of the dialogs for missing fields and the JSON posted to /transference.v1/przekaz. A
 * product with deferred payment gets a zero fee.
 */
package braga.cobrador.activity.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import braga.cobrador.R;

/** Job 21: a cash transfer paying one of the client's arrears, registered on the ESB. */
public class PrzekazActivityTest extends OnlineTest {

    /** "Wpłata przekazem", client ABC123 found online, its arrears, branches and products loaded. */
    private PrzekazActivity otworz() throws Exception {
        PrzekazActivity p = open("Wpłata przekazem");
        type(p, R.id.przekaz_edit_client_code, "ABC123");
        tap(p, "Szukaj");
        assertEquals(View.VISIBLE, p.findViewById(R.id.przekaz_layout_second_step).getVisibility());
        return p;
    }

    @Test
    public void registersATransferPayingTheArrearAndPrintsTheServersReceipt() throws Exception {
        PrzekazActivity p = otworz();
        pick(p, R.id.wybierz_zaleglosc_do_wplaty_przekazem, 1);
        pick(p, R.id.przekaz_spinner_select_produkt, 1);
        pick(p, R.id.przekaz_spinner_select_oddzial_nadawczy, 1);
        pick(p, R.id.przekaz_spinner_select_oddzial_oddawczy, 2);
        // Arrear 1 and product 1 set the fee to 5.00, and the total adds the arrear's 250.00:
        // 250.00 + 5.00 gives Razem: 255.00.
        assertEquals("5.00", ((EditText) p.findViewById(R.id.przekaz_edit_kwota_operacji)).getText().toString());
        assertEquals("Razem: 255.00", ((TextView) p.findViewById(R.id.przekaz_label_kwota_razem)).getText().toString());
        tap(p, "Zarejestruj przekaz");

        // The toast names transfer 11003 and the receipt cites the paid loan P/1001.
        assertTrue(ShadowToast.showedToast("Zarejestrowano przekaz 11003"));
        assertTrue(paper(), paper().contains("REJESTRACJA PRZEKAZU") && paper().contains("Wpłata na Pożyczka P/1001"));
        assertTrue(p.isFinishing());
        JSONObject body = server.received("/transference.v1/przekaz").get(0);
        JSONObject przekaz = body.getJSONObject("przekaz");
        assertEquals("250.00", przekaz.getString("kwota"));
        assertEquals(5.0, przekaz.getDouble("oplata"), 0.001);
        assertEquals("Pożyczkodawca A", przekaz.getJSONObject("odbiorca").getString("nazwa"));
        assertEquals("Prosta", przekaz.getJSONObject("odbiorca").getJSONObject("adres").getString("ulica"));
        // Receiving branch position 2 is sent as idOddzial 102.
        assertEquals(102, przekaz.getJSONObject("oddzialOddawczy").getInt("idOddzial"));
        // metaCobrador ties the transfer to loan 1001, whose arrear it pays.
        assertEquals("1001", body.getJSONObject("metaCobrador").getString("idObiekt"));
    }

    @Test
    public void keepsTheFeeWithinTheProductsDiscountAndSurchargeAndAsksForWhatIsMissing() throws Exception {
        PrzekazActivity p = otworz();
        // Here the product is picked before the arrear, and the fee is still 5.00.
        pick(p, R.id.przekaz_spinner_select_produkt, 1);
        pick(p, R.id.wybierz_zaleglosc_do_wplaty_przekazem, 1);
        EditText oplata = p.findViewById(R.id.przekaz_edit_kwota_operacji);
        assertEquals("5.00", oplata.getText().toString());

        // 4.50 against the product's 5.00 fee is a discount of 0.50 / 5.00 = 10.00 %.
        oplata.setText("4.50");
        assertEquals("Rabat: 10.00 %", ((TextView) p.findViewById(R.id.przekaz_label_kwota_rabat)).getText().toString());
        // 8 is too high: the field shows an error, and the register tap shows the invalid fee
        // dialog.
        oplata.setText("8");
        assertEquals("Kwota opłaty jest zbyt duża", oplata.getError().toString());
        tap(p, "Zarejestruj przekaz");
        assertEquals(p.getString(R.string.niepoprawna_kwota_oplaty), dialog());

        // 6 is accepted, so the next missing item reported is the sending branch.
        oplata.setText("6");
        tap(p, "Zarejestruj przekaz");
        assertEquals(p.getString(R.string.wybierz_oddzial_nadania), dialog());

        // With the arrear back at position 0 the dialog asks for an arrear, and nothing has been
        // posted in this whole test.
        pick(p, R.id.wybierz_zaleglosc_do_wplaty_przekazem, 0);
        tap(p, "Zarejestruj przekaz");
        assertEquals(p.getString(R.string.wybierz_zaleglosc_do_wplaty_przekazem), dialog());
        assertTrue(server.received("/transference.v1/przekaz").isEmpty());
    }

    @Test
    public void refusesAFeeThatIsNotANumberAndKeepsTheForm() throws Exception {
        PrzekazActivity p = otworz();
        pick(p, R.id.wybierz_zaleglosc_do_wplaty_przekazem, 1);
        pick(p, R.id.przekaz_spinner_select_produkt, 1);
        EditText oplata = p.findViewById(R.id.przekaz_edit_kwota_operacji);
        // A comma decimal is refused as a fee; an empty fee is refused on register and the screen
        // stays open.
        oplata.setText("5,50");
        assertEquals(p.getString(R.string.niepoprawna_kwota_oplaty), oplata.getError().toString());
        oplata.setText("");
        tap(p, "Zarejestruj przekaz");
        assertEquals(p.getString(R.string.niepoprawna_kwota_oplaty), dialog());
        assertFalse(p.isFinishing());
    }

    @Test
    public void registersADeferredPaymentProductWithNoFeeTaken() throws Exception {
        JSONObject seed = seed();
        // Sets platnoscOdroczona in the first product's configuration and restarts the server with
        // that seed.
        seed.getJSONObject("esb").getJSONArray("produktyPrzekazu").getJSONObject(0).getJSONObject("konfiguracja").put("platnoscOdroczona", true);
        restartServer(seed);
        PrzekazActivity p = otworz();
        pick(p, R.id.wybierz_zaleglosc_do_wplaty_przekazem, 1);
        pick(p, R.id.przekaz_spinner_select_produkt, 1);
        pick(p, R.id.przekaz_spinner_select_oddzial_nadawczy, 1);
        pick(p, R.id.przekaz_spinner_select_oddzial_oddawczy, 2);
        EditText oplata = p.findViewById(R.id.przekaz_edit_kwota_operacji);
        // Deferred payment fills the fee with 0.00 and no error, and 0.0 is posted.
        assertEquals("0.00", oplata.getText().toString());
        assertNull(oplata.getError());
        tap(p, "Zarejestruj przekaz");

        assertTrue(p.isFinishing());
        assertEquals(0.0, server.received("/transference.v1/przekaz").get(0).getJSONObject("przekaz").getDouble("oplata"), 0.001);
    }
}
