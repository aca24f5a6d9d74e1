/*
 * Drives the online loan payout screen from a client-code search through the choice of an offer,
 * the AML statement and the printed receipt, then checks what a sync sends as AddCashOutOnline.
 * search opens the screen and runs the search. giveTheAmlStatementForTheFirstOffer takes the first
 * send through the AML screen and hands its result back, so the next tap on "Wypłać i drukuj"
 * prints. The client codes select the server's data: ABC123 has accepted offers and XYZ789 has
 * none.
 */
package braga.cobrador.activity.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;

import braga.cobrador.R;
import braga.cobrador.activity.AmlWyplataActivity;
import braga.cobrador.services.SynchronizeService;

public class WyplataPozyczkiActivityTest extends OnlineTest {

    private WyplataPozyczkiActivity search(String kod) throws Exception {
        WyplataPozyczkiActivity a = open("Wypłata pożyczki online");
        type(a, R.id.wyplata_pozyczki_online_edit_client_code, kod);
        tap(a, "Szukaj");
        return a;
    }

    /** The first offer chosen and sent, which asks for the AML statement first; the statement given. */
    private void giveTheAmlStatementForTheFirstOffer(WyplataPozyczkiActivity a) throws Exception {
        // Index 1 is used because index 0 is the placeholder, which the last test shows answers
        // "Wybierz pożyczkę".
        pick(a, R.id.wyplata_pozyczki_online_spinner_select_pozyczka, 1);
        tap(a, "Wypłać i drukuj");
        AmlWyplataActivity aml = nextScreen();
        type(aml, R.id.aml_wyplata_tresc, "Remont");
        tap(aml, "Potwierdź");
        // Robolectric does not pass a finished child's result back by itself, so this hands the
        // AML screen's result intent to the payout screen with RESULT_OK.
        shadowOf(a).receiveResult(aml.getIntent(), Activity.RESULT_OK, shadowOf(aml).getResultIntent());
    }

    @Test
    public void paysOutAnOfferAcceptedOnTheTabletAfterTheAmlStatement() throws Exception {
        WyplataPozyczkiActivity a = search("ABC123");
        // There are five entries: the placeholder at 0 plus the offers, the last of which, index
        // 4, is the one the last test picks.
        assertEquals(5, ((Spinner) a.findViewById(R.id.wyplata_pozyczki_online_spinner_select_pozyczka)).getAdapter().getCount());
        giveTheAmlStatementForTheFirstOffer(a);
        tap(a, "Wypłać i drukuj");
        // The receipt text is the failure message, so a miss shows what was printed.
        assertTrue(paper(), paper().contains("P/1003"));
        assertEquals("Czy wydruk OK?", dialog());

        // The sync sends the queued payout for loan 1003, the one printed as "P/1003", with the
        // amount in two decimals.
        SynchronizeService.sync();
        idle();
        JSONObject wyplata = server.received("AddCashOutOnline").get(0);
        assertEquals("1003", wyplata.getString("idPozyczka"));
        assertEquals("1000.00", wyplata.getString("kwota"));
    }

    @Test
    public void paysOutOnceWhenSendIsTappedAgain() throws Exception {
        WyplataPozyczkiActivity a = search("ABC123");
        giveTheAmlStatementForTheFirstOffer(a);
        // After a failed print, send is tapped again. The central system must refuse the second
        // payout with this message, and the sync must send just one.
        sendAgainAfterAFailedPrint(a, "Wypłać i drukuj");
        assertEquals("Wypłata została już zarejestrowana w systemie centralnym.", dialog());
        SynchronizeService.sync();
        idle();
        assertEquals(1, server.received("AddCashOutOnline").size());
    }

    @Test
    public void saysSoWhenTheClientAcceptedNothing() throws Exception {
        search("XYZ789");
        assertTrue(dialog().startsWith("Nie znaleziono pożyczek z zaakceptowaną umową."));
    }

    @Test
    public void asksForAContractWhenThePlaceholderIsChosenButTakesAPawnLoan() throws Exception {
        WyplataPozyczkiActivity a = search("ABC123");
        // Without a pick the placeholder stays selected and the send stops at "Wybierz pożyczkę".
        // Index 4, a pawn loan, still leads to the AML screen.
        tap(a, "Wypłać i drukuj");
        assertEquals("Wybierz pożyczkę", dialog());
        pick(a, R.id.wyplata_pozyczki_online_spinner_select_pozyczka, 4);
        tap(a, "Wypłać i drukuj");
        assertEquals(AmlWyplataActivity.class, nextScreen().getClass());
    }
}
