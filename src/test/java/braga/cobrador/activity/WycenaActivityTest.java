package braga.cobrador.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import braga.cobrador.AppTest;
import braga.cobrador.R;

/** Job 25: an item valued from the catalogue, saved and printed. */
public class WycenaActivityTest extends AppTest {

    private WycenaActivity otworz() throws Exception {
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
        assertEquals(2, oferty.getChildCount());
        RadioButton druga = (RadioButton) oferty.getChildAt(1);
        assertEquals("Telefon ABC 128GB@520.00", druga.getText().toString());

        druga.performClick();
        wycena.onClickSaveProdukt(null);
        idle();

        assertEquals("Wycena zapisana poprawnie", ShadowToast.getTextOfLatestToast());
        assertTrue(paper(), paper().contains("Telefon ABC 128GB") && paper().contains("520.00") && paper().contains("W/1"));
        JSONObject zapis = server.received("SaveCeneo").get(0);
        assertEquals("Telefon ABC 128GB@520.00", zapis.getString("productName"));
        assertEquals("ABC123", zapis.getString("clientCode"));
    }

    @Test
    public void asksForAProductCodeAndForAChoice() throws Exception {
        WycenaActivity wycena = otworz();
        EditText kod = wycena.findViewById(R.id.wycena_produkt_code);
        wycena.onClickSearchProdukt(null);
        assertEquals(wycena.getString(R.string.no_product_code), kod.getError().toString());

        kod.setText("laptop");
        wycena.onClickSearchProdukt(null);
        idle();
        wycena.onClickSaveProdukt(null);
        idle();
        assertEquals(wycena.getString(R.string.no_product_selected), kod.getError().toString());
        assertTrue(server.received("SaveCeneo").isEmpty());
    }
}
