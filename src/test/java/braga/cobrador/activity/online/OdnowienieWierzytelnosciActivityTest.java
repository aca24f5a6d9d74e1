package braga.cobrador.activity.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import braga.cobrador.R;

/**
 * Covers online renewal of ABC123's receivable. After the receivable is picked, an offer is
 * ordered with company position 1 and contract P/6666, then fetched, and the renewal is sent and
 * printed. The second test repeats those steps and checks that tapping renew again after a failed
 * print registers it once.
 */
public class OdnowienieWierzytelnosciActivityTest extends OnlineTest {

    @Test
    public void ordersAnOfferForTheDebtThenRenewsItAndPrints() throws Exception {
        OdnowienieWierzytelnosciActivity a = open("Odnowienie wierzytelności online");
        type(a, R.id.odnowienie_wierzytelnosci_online_edit_client_code, "ABC123");
        tap(a, "Szukaj");
        pick(a, R.id.odnowienie_wierzytelnosci_online_spinner_select_wierzytelnosc, 1);
        // Picking the receivable looks up an offer, and none exists yet.
        assertEquals("Brak oferty dla wybranej pożyczki", ShadowToast.getTextOfLatestToast());
        pick(a, R.id.odnowienie_wierzytelnosci_online_spinner_select_company, 1);
        type(a, R.id.odnowienie_wierzytelnosci_online_edit_numer_umowy, "P/6666");
        tap(a, "Zleć przygotowanie oferty");
        JSONObject order = server.received("/przygotujOdnowienieWierzytelnosc").get(0);
        // The order carries the receivable's guid and company 7 for spinner position 1.
        assertEquals("g-w-2001", order.getString("guidWierzytelnosc"));
        assertEquals("7", order.getString("idFirma"));

        tap(a, "Sprawdź, czy jest oferta");
        assertEquals("P/6666", ((TextView) a.findViewById(R.id.odnowienie_wierzytelnosci_online_edit_numer_umowy_zaakceptowanej)).getText().toString());
        tap(a, "Odnów wierzytelność");
        assertTrue(paper(), paper().contains("P/6666"));
        // The payment is sent as the number 100.0.
        assertEquals("100.0", server.received("/odnowWierzytelnosc").get(0).getString("kwotaWplaty"));
        assertEquals("Czy wydruk OK?", dialog());
    }

    @Test
    public void registersTheRenewalOnceWhenRenewIsTappedAgain() throws Exception {
        OdnowienieWierzytelnosciActivity a = open("Odnowienie wierzytelności online");
        type(a, R.id.odnowienie_wierzytelnosci_online_edit_client_code, "ABC123");
        tap(a, "Szukaj");
        pick(a, R.id.odnowienie_wierzytelnosci_online_spinner_select_wierzytelnosc, 1);
        pick(a, R.id.odnowienie_wierzytelnosci_online_spinner_select_company, 1);
        type(a, R.id.odnowienie_wierzytelnosci_online_edit_numer_umowy, "P/6666");
        tap(a, "Zleć przygotowanie oferty");
        tap(a, "Sprawdź, czy jest oferta");
        sendAgainAfterAFailedPrint(a, "Odnów wierzytelność");
        assertEquals(a.getString(R.string.operation_already_registered), dialog());
        // One request, though renew was tapped twice.
        assertEquals(1, server.received("/odnowWierzytelnosc").size());
    }
}
