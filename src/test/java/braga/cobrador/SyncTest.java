/*
 * Robolectric tests of data synchronization against the test server. Each test seeds or restarts
 * the server with altered JSON and stores a TOKEN from server.token for agent1. It then starts a
 * sync from the menu refresh, from a fresh MainActivity, or from SynchronizeService.sync, and
 * idles. The checks cover the local DAO tables, the main screen's labels and the request bodies
 * the server recorded under each action name.
 */
package braga.cobrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.List;

import braga.cobrador.dao.KlientDAO;
import braga.cobrador.dao.OfflineDAO;
import braga.cobrador.dao.PozyczkaDAO;
import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.dao.WierzytelnoscDAO;
import braga.cobrador.exceptions.BrakDanychException;
import braga.cobrador.model.Offline;
import braga.cobrador.services.SynchronizeService;

/**
 * Jobs 4, 33 and 35: the refresh from the main menu brings the server's changes, feeds page on
 * the version, deletions reach the local tables, and a queued row goes only on its own serial.
 */
public class SyncTest extends AppTest {

    @Test
    public void refreshBringsANewClientAndTheNewSettingsToTheMainScreen() throws Exception {
        MainActivity main = signIn();
        JSONObject seed = seed();
        JSONArray klienci = seed.getJSONArray("klienci");
        // The new client is a deep copy of the first seeded client, made by re-parsing its text,
        // so setting kod and nazwisko leaves the original client unchanged.
        klienci.put(new JSONObject(klienci.getJSONObject(0).toString()).put("kod", "NEW001").put("nazwisko", "Nowak"));
        seed.getJSONObject("settings").put("BRAK_WYPLATY_BEZ_OFERTY", "true");
        restartServer(seed);
        UstawienieDAO.setValue("TOKEN", server.token("agent1"));
        // This is the highest client version stored before the refresh; the last assertion expects
        // the first GetClientsChanged request to carry exactly this value.
        long lokalna = Long.parseLong(KlientDAO.getMaxKlientVersion());

        shadowOf(main).clickMenuItem(R.id.menu_item_refresh);
        idle();

        assertEquals("Nowak", KlientDAO.get("NEW001").nazwisko);
        String wersja = KlientDAO.get("NEW001").wersja;
        // The client version is stored as yyyyMMddHHmmss text, and the label must show the same
        // instant reformatted with the "KL: " prefix and separators.
        assertEquals(new SimpleDateFormat("'KL: 'yyyy-MM-dd HH:mm:ss").format(new SimpleDateFormat("yyyyMMddHHmmss").parse(wersja)),
                ((TextView) main.findViewById(R.id.text_max_klient_ver)).getText().toString());
        // The pay-out button is expected to hide once the BRAK_WYPLATY_BEZ_OFERTY setting arrives
        // from the server as "true".
        assertEquals(View.INVISIBLE, main.findViewById(R.id.pay_out_button).getVisibility());
        assertEquals(lokalna, server.received("GetClientsChanged").get(0).getLong("wersja"));
    }

    @Test
    public void aFeedPagesOnTheVersionUntilNothingRemainsWhileTheProgressBarShows() throws Exception {
        UstawienieDAO.setValue("TOKEN", server.token("agent1"));
        UstawienieDAO.setValue("LOGIN", "agent1");
        UstawienieDAO.setValue("IDUSER", "7");
        UstawienieDAO.setValue("FULLNAME", "Adam Agent");
        UstawienieDAO.setValue("TELEFON", "600000001");
        ArrayDeque<Runnable> zadania = new ArrayDeque<>();
        // AsyncTasks are queued here instead of run. The loop below runs them one by one, idles
        // the main looper after each, and samples the progress bar between steps.
        ShadowPausedAsyncTask.overrideExecutor(zadania::add);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        boolean pasekWidoczny = false;
        // poll keeps draining the queue until it is empty, so tasks queued while another task runs
        // are also executed in order.
        for (Runnable zadanie; (zadanie = zadania.poll()) != null; ) {
            zadanie.run();
            shadowOf(Looper.getMainLooper()).idle();
            pasekWidoczny |= main.findViewById(R.id.syncProgres).getVisibility() == View.VISIBLE;
        }

        // The bar must have been visible at some step during paging and must be hidden again once
        // every task has finished.
        assertTrue(pasekWidoczny);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.syncProgres).getVisibility());
        // Three clients in pages of two: the second request asks above the first page's last version.
        List<JSONObject> zapytania = server.received("GetClientsChanged");
        assertEquals(3, zapytania.size());
        assertEquals(0, zapytania.get(0).getLong("wersja"));
        // With three clients in pages of two, the requests ask above 0, then above the first
        // page's last version, then above the local maximum. That third request returns nothing
        // and ends the paging.
        assertEquals(Long.parseLong(KlientDAO.getMaxKlientVersion()), zapytania.get(2).getLong("wersja"));
    }

    @Test
    public void deletedObjectsLeaveTheLocalTablesADebtWithItsLoan() throws Exception {
        signIn();
        JSONObject seed = seed();
        // The server reports one deleted client, XYZ789, and one deleted debt, 2001. The test
        // expects loan 1002 to disappear together with that debt, while client ABC123 stays.
        seed.put("usuniete", new JSONArray().put(new JSONObject().put("type", "klient").put("idObject", "XYZ789"))
                .put(new JSONObject().put("type", "wierzytelnosc").put("idObject", "2001")));
        restartServer(seed);
        UstawienieDAO.setValue("TOKEN", server.token("agent1"));

        SynchronizeService.sync();
        idle();

        assertThrows(BrakDanychException.class, () -> KlientDAO.get("XYZ789"));
        assertThrows(BrakDanychException.class, () -> WierzytelnoscDAO.get("2001"));
        assertThrows(BrakDanychException.class, () -> PozyczkaDAO.get("1002"));
        assertEquals("ABC123", KlientDAO.get("ABC123").kod);
        List<JSONObject> zapytania = server.received("GetDeleted");
        // The stored last-deleted version is the wersja of the final GetDeleted request,
        // zero-padded to 14 digits; for example, 42 is stored as "00000000000042".
        assertEquals(UstawienieDAO.get("KLUCZ_LAST_DELETED_OBJECT_VERSION").wartosc,
                String.format("%014d", zapytania.get(zapytania.size() - 1).getLong("wersja")));
    }

    @Test
    public void aQueuedRowStaysWhenTheServerEchoesAnotherSerial() throws Exception {
        MainActivity main = signIn();
        Offline wiersz = new Offline();
        wiersz.action = "Telemetry";
        wiersz.serial = "S-1";
        // The row's own serial S-1 differs from the S-2 inside its params. The server is asked
        // with S-2, the row is not removed, and the count stays 1, which the main screen's offline
        // label shows as well.
        wiersz.params = "{\"serial\":\"S-2\",\"zawartosc\":\"Drukarka połączona\"}";
        wiersz.wersja = 1;
        wiersz.priorytet = 10;
        OfflineDAO.save(wiersz);

        SynchronizeService.sync();
        idle();

        assertEquals("S-2", server.received("Telemetry").get(server.received("Telemetry").size() - 1).getString("serial"));
        assertEquals("1", OfflineDAO.getCount());
        assertEquals("ilość offline: 1", ((TextView) main.findViewById(R.id.text_offline)).getText().toString());
    }

    /** A page that breaks the contract (a client with no "nip") is not stored, and it leaves no transaction open over the rest. */
    @Test
    public void aClientPageThatCannotBeStoredLeavesTheOtherFeedsCommitted() throws Exception {
        JSONObject seed = seed();
        // With nip removed from the first client, the client page cannot be stored; the rest of
        // the test checks that the loan feed was still committed.
        seed.getJSONArray("klienci").getJSONObject(0).remove("nip");
        restartServer(seed);

        signIn();

        // A second, read-only connection to the same database file only sees committed rows, so
        // finding loan 1001 through it shows that no transaction was left open on the app's
        // connection.
        try (SQLiteDatabase plik = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("cobrador.db").getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            assertThrows(BrakDanychException.class, () -> KlientDAO.get("ABC123"));
            assertEquals("P/1001", PozyczkaDAO.get("1001").numerUmowy);
            try (Cursor c = plik.rawQuery("SELECT numer_umowy FROM pozyczka WHERE id_pozyczka = 1001", null)) {
                assertTrue(c.moveToFirst());
                assertEquals("P/1001", c.getString(0));
            }
        }
    }
}
