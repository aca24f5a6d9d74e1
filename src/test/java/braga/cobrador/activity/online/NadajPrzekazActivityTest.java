package braga.cobrador.activity.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import org.junit.Test;

import braga.cobrador.R;

/** Job 22: the agent takes the cash for a transfer the client is sending. */
public class NadajPrzekazActivityTest extends OnlineTest {

    @Test
    public void dispatchesTheClientsWaitingTransferAndPrintsTheServersReceipt() throws Exception {
        NadajPrzekazActivity n = open("Nadaj przekaz");
        type(n, R.id.nadaj_przekaz_edit_client_code, "ABC123");
        tap(n, "Szukaj");
        Spinner przekazy = n.findViewById(R.id.nadaj_przekaz_spinner_select_przekaz);
        assertEquals(2, przekazy.getCount());
        assertEquals(View.GONE, n.findViewById(R.id.nadaj_przekaz_button).getVisibility());

        pick(n, R.id.nadaj_przekaz_spinner_select_przekaz, 1);
        tap(n, "Nadaj");

        assertTrue(paper(), paper().contains("NADANIE PRZEKAZU") && paper().contains("Przekaz nr 11001"));
        assertEquals(1, server.received("/transference.v1/przekaz/11001/nadaj").size());
        assertTrue(n.isFinishing());
    }
}
