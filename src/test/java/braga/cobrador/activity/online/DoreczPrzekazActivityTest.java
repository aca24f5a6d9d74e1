/*
 * Opens the deliver-transfer screen, searches ABC123, picks transfer 11002 at spinner position 1
 * and taps deliver. Then checks the receipt text, one request to that transfer's dorecz path and
 * that the screen finishes.
 */
package braga.cobrador.activity.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import braga.cobrador.R;

/** Job 23: the agent hands the client the cash of a transfer sent to them. */
public class DoreczPrzekazActivityTest extends OnlineTest {

    @Test
    public void deliversTheTransferWaitingForTheClientAndPrintsTheServersReceipt() throws Exception {
        DoreczPrzekazActivity d = open("Doręcz przekaz");
        type(d, R.id.nadaj_przekaz_edit_client_code, "ABC123");
        tap(d, "Szukaj");
        pick(d, R.id.nadaj_przekaz_spinner_select_przekaz, 1);
        tap(d, d.getString(R.string.dorecz));

        assertTrue(paper(), paper().contains("DORĘCZENIE PRZEKAZU") && paper().contains("Przekaz nr 11002"));
        assertEquals(1, server.received("/transference.v1/przekaz/11002/dorecz").size());
        assertTrue(d.isFinishing());
    }
}
