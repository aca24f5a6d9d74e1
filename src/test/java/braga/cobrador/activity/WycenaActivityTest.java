/*
 * Tests the valuation screen by calling its click handlers directly with a null view. otworz
 * starts it from the main screen and searches client ABC123. A product search fills the radio
 * group with one button per catalogue match, labelled name@price. Saving the checked button sends
 * that label as productName under SaveCeneo, then shows a toast and prints a confirmation.
 * Failures appear as field errors or as a toast, and nothing is printed in those cases.
 */
package braga.cobrador.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import braga.cobrador.AppTest;
import braga.cobrador.R;

/** Job 25: an item valued from the catalogue, saved and printed. */
public class WycenaActivityTest extends AppTest {

    private WycenaActivity otworz() throws Exception {
        // The handlers are called with null in place of the clicked view; the tests rely on them
        // not reading it.
        signIn().onClickStartWycena(null);
        WycenaActivity wycena = nextScreen();
        ((EditText) wycena.findViewById(R.id.wycena_client_code)).setText("ABC123");
        wycena.onClickSearchKlient(null);
        return wycena;
    }

    @Test
    public void valuesAnItemPrintsTheConfirmationWithTheServersNumber() throws Exception {
        WycenaActivity wycena = otworz();
        ((EditText) wycena.findViewById(R.id.wycena_produkt_code)).setText("telefon");
        wycena.onClickSearchProdukt(null);
        idle();
        RadioGroup oferty = wycena.findViewById(R.id.radioGroup);
        // "telefon" matches two catalogue entries, and the second is the one chosen.
        assertEquals(2, oferty.getChildCount());
        RadioButton druga = (RadioButton) oferty.getChildAt(1);
        // The button's label is name@price, and the same text is saved as productName.
        assertEquals("Telefon ABC 128GB@520.00", druga.getText().toString());

        druga.performClick();
        wycena.onClickSaveProdukt(null);
        idle();

        assertEquals("Wycena zapisana poprawnie", ShadowToast.getTextOfLatestToast());
        // W/1 on the print is the number the server returned for the saved valuation.
        assertTrue(paper(), paper().contains("Telefon ABC 128GB") && paper().contains("520.00") && paper().contains("W/1"));
        JSONObject zapis = server.received("SaveCeneo").get(0);
        assertEquals("Telefon ABC 128GB@520.00", zapis.getString("productName"));
        assertEquals("ABC123", zapis.getString("clientCode"));
    }

    @Test
    public void asksForAProductCodeAndForAChoice() throws Exception {
        WycenaActivity wycena = otworz();
        EditText kod = wycena.findViewById(R.id.wycena_produkt_code);
        // With the code field empty, the search only sets an error on it.
        wycena.onClickSearchProdukt(null);
        assertEquals(wycena.getString(R.string.no_product_code), kod.getError().toString());

        kod.setText("laptop");
        wycena.onClickSearchProdukt(null);
        idle();
        // Saving with no button checked puts the error on the product code field and sends
        // nothing.
        wycena.onClickSaveProdukt(null);
        idle();
        assertEquals(wycena.getString(R.string.no_product_selected), kod.getError().toString());
        assertTrue(server.received("SaveCeneo").isEmpty());
    }

    /** Back from the client's contact check the form is still there; a price with a decimal comma is one whole entry. */
    @Test
    public void keepsTheFormAfterTheContactCheckAndOffersAnEntryWithACommaWhole() throws Exception {
        JSONObject seed = seed();
        // Adds a catalogue entry whose price uses a decimal comma, and restarts the server with
        // it.
        seed.getJSONArray("ceneo").put(new JSONObject().put("nazwa", "Telefon ABC 256GB").put("cena", "1299,99"));
        restartServer(seed);
        signIn();
        WycenaActivity wycena = Robolectric.buildActivity(WycenaActivity.class).setup().get();
        searchPastTheContactCheck(wycena, R.id.wycena_client_code, "XYZ789");
        assertTrue(wycena.findViewById(R.id.wycena_layout_second_step).isShown());

        ((EditText) wycena.findViewById(R.id.wycena_produkt_code)).setText("256GB");
        wycena.onClickSearchProdukt(null);
        idle();
        RadioGroup oferty = wycena.findViewById(R.id.radioGroup);
        // "256GB" matches only the added entry, and its label keeps "1299,99" whole rather than
        // splitting at the comma.
        assertEquals(1, oferty.getChildCount());
        RadioButton oferta = (RadioButton) oferty.getChildAt(0);
        assertEquals("Telefon ABC 256GB@1299,99", oferta.getText().toString());
        oferta.performClick();
        wycena.onClickSaveProdukt(null);
        idle();

        assertEquals("Telefon ABC 256GB@1299,99", server.received("SaveCeneo").get(0).getString("productName"));
        assertTrue(paper(), paper().contains("1299,99"));
    }

    @Test
    public void saysSoWhenTheValuationCannotBeSaved() throws Exception {
        WycenaActivity wycena = otworz();
        ((EditText) wycena.findViewById(R.id.wycena_produkt_code)).setText("laptop");
        wycena.onClickSearchProdukt(null);
        idle();
        ((RadioButton) ((RadioGroup) wycena.findViewById(R.id.radioGroup)).getChildAt(0)).performClick();
        // The server is stopped after the choice, so the save fails; the toast reports -1, and
        // nothing is printed.
        server.stop();
        wycena.onClickSaveProdukt(null);
        idle();

        assertEquals("Wycena nie została zapisana, błąd: -1", ShadowToast.getTextOfLatestToast());
        assertEquals("", paper());
    }
}
