/*
 * Checks the send-transfer screen in two ways. First a full dispatch of transfer 11001 for ABC123:
 * the receipt, one nadaj request and the screen finishing. Second, that the search result stays
 * shown when the screen is paused and resumed while XYZ789's contact data screen is open.
 */
package braga.cobrador.activity.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.view.View;
import android.widget.Spinner;

import androidx.test.platform.app.InstrumentationRegistry;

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
        // Two spinner entries, and the send button stays hidden until a transfer is picked.
        assertEquals(2, przekazy.getCount());
        assertEquals(View.GONE, n.findViewById(R.id.nadaj_przekaz_button).getVisibility());

        pick(n, R.id.nadaj_przekaz_spinner_select_przekaz, 1);
        tap(n, "Nadaj");

        assertTrue(paper(), paper().contains("NADANIE PRZEKAZU") && paper().contains("Przekaz nr 11001"));
        assertEquals(1, server.received("/transference.v1/przekaz/11001/nadaj").size());
        assertTrue(n.isFinishing());
    }

    @Test
    public void keepsTheListWhenTheClientComesBackFromTheContactVerification() throws Exception {
        NadajPrzekazActivity n = open("Nadaj przekaz");
        type(n, R.id.nadaj_przekaz_edit_client_code, "XYZ789");
        tap(n, "Szukaj");
        // Searching XYZ789 starts KlientInformacjeKontaktowe for a result instead of only listing
        // transfers.
        assertEquals("braga.cobrador.activity.KlientInformacjeKontaktowe", shadowOf(n).getNextStartedActivityForResult().intent.getComponent().getClassName());

        Instrumentation i = InstrumentationRegistry.getInstrumentation();
        // Pausing and resuming mirror the return from that screen, and the second step and the
        // transfer spinner must still be visible afterwards.
        i.callActivityOnPause(n);
        i.callActivityOnResume(n);
        assertEquals(View.VISIBLE, n.findViewById(R.id.nadaj_przekaz_drugi_krok).getVisibility());
        assertEquals(View.VISIBLE, n.findViewById(R.id.nadaj_przekaz_spinner_select_przekaz).getVisibility());
    }
}
