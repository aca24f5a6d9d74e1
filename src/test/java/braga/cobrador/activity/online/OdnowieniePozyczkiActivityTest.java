package braga.cobrador.activity.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import braga.cobrador.R;

/**
 * Covers online loan renewal. ABC123's loan 1001 is chosen, an offer is ordered with a company and
 * contract number, the offer is fetched, then the renewal is sent and printed. The helpers keep
 * that order, loanChosen before orderAndCheck, and the tests check what the server received on
 * /przygotujOdnowieniePozyczki and /odnowPozyczke.
 */
public class OdnowieniePozyczkiActivityTest extends OnlineTest {

    /** Loan 1001 of ABC123 chosen; the server has no offer for it yet. */
    private OdnowieniePozyczkiActivity loanChosen() throws Exception {
        OdnowieniePozyczkiActivity a = open("Odnowienie pożyczki online");
        type(a, R.id.odnowieni_online_edit_client_code, "ABC123");
        tap(a, "Szukaj");
        pick(a, R.id.odnowienie_online_spinner_select_pozyczka, 1);
        return a;
    }

    /** Orders an offer with company B and contract P/5555, then asks whether it is there. */
    private void orderAndCheck(OdnowieniePozyczkiActivity a) {
        // Company position 2 is sent as idFirma 8.
        pick(a, R.id.odnowienie_online_spinner_select_company, 2);
        type(a, R.id.odnowienie_online_edit_numer_umowy, "P/5555");
        tap(a, "Zleć przygotowanie oferty");
        tap(a, "Sprawdź, czy jest oferta");
    }

    @Test
    public void ordersAnOfferThenRenewsWithItAndPrints() throws Exception {
        OdnowieniePozyczkiActivity a = loanChosen();
        // Choosing the loan already looks up an offer, and with none the toast says so.
        assertEquals("Brak oferty dla wybranej pożyczki", ShadowToast.getTextOfLatestToast());
        orderAndCheck(a);
        assertTrue(dialog().startsWith("Zlecono przygotowanie oferty pożyczki."));
        JSONObject order = server.received("/przygotujOdnowieniePozyczki").get(0);
        assertEquals("g-1001", order.getString("guidPozyczka"));
        assertEquals("8", order.getString("idFirma"));
        assertEquals("P/5555", ((TextView) a.findViewById(R.id.odnowienie_online_edit_numer_umowy_zaakceptowanej)).getText().toString());
        // The fetched offer fills the accepted contract number and a payment of 120.00.
        assertEquals("120.00", ((TextView) a.findViewById(R.id.odnowienie_online_kwota_wplaty)).getText().toString());

        tap(a, "Odnów pożyczkę");
        assertTrue(paper(), paper().contains("Numer umowy: P/5555"));
        // The payment reaches the server as the number 120.0, not as the displayed 120.00.
        assertEquals("120.0", server.received("/odnowPozyczke").get(0).getString("kwotaWplaty"));
        assertEquals("Czy wydruk OK?", dialog());
    }

    @Test
    public void registersTheRenewalOnceWhenRenewIsTappedAgain() throws Exception {
        OdnowieniePozyczkiActivity a = loanChosen();
        orderAndCheck(a);
        // The first renew tap registers on the server but its print fails; the second tap must not
        // register again, so /odnowPozyczke is hit once.
        sendAgainAfterAFailedPrint(a, "Odnów pożyczkę");
        assertEquals(a.getString(R.string.operation_already_registered), dialog());
        assertEquals(1, server.received("/odnowPozyczke").size());
    }

    @Test
    public void refusesThePlaceholderCompany() throws Exception {
        // The company spinner stays at its first position, so ordering stops with a dialog and
        // sends nothing.
        OdnowieniePozyczkiActivity a = loanChosen();
        type(a, R.id.odnowienie_online_edit_numer_umowy, "P/5555");
        tap(a, "Zleć przygotowanie oferty");
        assertEquals("Nie wybrano firmy", dialog());
        assertEquals(0, server.received("/przygotujOdnowieniePozyczki").size());
    }

    @Test
    public void refusesACostAboveTheMaximumOrNotAboveZero() throws Exception {
        OdnowieniePozyczkiActivity a = loanChosen();
        orderAndCheck(a);
        TextView kwota = a.findViewById(R.id.odnowienie_online_kwota_wplaty);
        // 150.01 is refused as too high and 0 as an invalid amount, both on the field, and neither
        // reaches /odnowPozyczke.
        kwota.setText("150.01");
        tap(a, "Odnów pożyczkę");
        assertEquals("Kwota jest zbyt wysoka", kwota.getError().toString());
        kwota.setText("0");
        tap(a, "Odnów pożyczkę");
        assertEquals("Niepoprawna kwota", kwota.getError().toString());
        assertEquals(0, server.received("/odnowPozyczke").size());
    }
}
