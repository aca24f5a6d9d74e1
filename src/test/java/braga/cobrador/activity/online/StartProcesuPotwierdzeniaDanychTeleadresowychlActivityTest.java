/*
 * Opens the screen that starts contact data verification. ABC123 is refused with a dialog. For
 * NAK001 a phone is typed and the process starts, shown by a toast, the screen finishing and a
 * request to /startProcesConfirmTeleAddressData with the client code and that phone.
 */
package braga.cobrador.activity.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import braga.cobrador.R;

public class StartProcesuPotwierdzeniaDanychTeleadresowychlActivityTest extends OnlineTest {

    @Test
    public void refusesAnActiveClientAndStartsTheProcessForAnInactiveOne() throws Exception {
        StartProcesuPotwierdzeniaDanychTeleadresowychlActivity a = open("Weryfikacja danych teleadresowych");
        type(a, R.id.start_change_teleadresowe_edit_client_code, "ABC123");
        tap(a, "Szukaj");
        assertEquals("Nie można wystartować procesu potwierdzania danych teleadresowych dla tego klienta", dialog());

        type(a, R.id.start_change_teleadresowe_edit_client_code, "NAK001");
        tap(a, "Szukaj");
        // The typed phone, not a stored one, is what the request must carry.
        type(a, R.id.start_change_teleadresowe_klient_edit_telefon, "601222333");
        tap(a, "Rozpocznij proces potwierdzania");
        assertEquals("Proces potwierdzania danych teleadresowych został uruchomiony", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        JSONObject start = server.received("/startProcesConfirmTeleAddressData").get(0);
        assertEquals("NAK001", start.getString("kodKlienta"));
        assertEquals("601222333", start.getString("telefon"));
    }
}
