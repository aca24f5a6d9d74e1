/*
 * Runs the background work of a logged-in app. Starting MainActivity pulls clients, loans, firms
 * and settings from the server and sends the offline queue. A location fix that arrives after the
 * permission grant becomes the current location and a queued Ping. Each test first runs
 * DBSchema.check and afterwards drops the cached user. The second test starts
 * CobradorLocationService by hand from the intent the app asked for, since Robolectric only
 * records started services.
 */
package braga.cobrador.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.TextView;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import braga.cobrador.AppTest;
import braga.cobrador.MainActivity;
import braga.cobrador.R;
import braga.cobrador.comm.Telemetry;
import braga.cobrador.dao.FirmaDAO;
import braga.cobrador.dao.KlientDAO;
import braga.cobrador.dao.OfflineDAO;
import braga.cobrador.dao.PozyczkaDAO;
import braga.cobrador.dao.UstawienieDAO;
import braga.cobrador.db.DBSchema;
import braga.cobrador.model.Uzytkownik;
import braga.cobrador.utils.Location;

/**
 * Jobs 33, 35 and 36: the background sync against the seeded server stand-in, the offline queue it
 * empties, and a location fix after the user's grant turned into the current location and a queued ping.
 */
public class BackgroundJobsTest extends AppTest {

    @Before
    public void createDatabase() {
        new DBSchema().check();
    }

    /** The user is cached for 10 s of a clock that starts anew with each test. */
    @After
    public void forgetUser() {
        // The field is private static, so it is cleared by reflection; otherwise a user cached by
        // one test would still count as valid when the next begins.
        ReflectionHelpers.setStaticField(Uzytkownik.class, "currentUser", null);
    }

    @Test
    public void openingTheAppLoggedInFillsLocalDataAndSendsTheOfflineQueue() {
        // The agent logged in earlier; one operation waits in the queue.
        UstawienieDAO.setValue("TOKEN", server.token("agent1"));
        // Token, login, id, name and phone together make the app start as signed in as agent1.
        UstawienieDAO.setValue("LOGIN", "agent1");
        UstawienieDAO.setValue("IDUSER", "7");
        UstawienieDAO.setValue("FULLNAME", "Adam Agent");
        UstawienieDAO.setValue("TELEFON", "600000001");
        // Queues the entry that the last assertion expects among the Telemetry calls the server
        // received.
        Telemetry.telemetry("Dzień pracy");

        // setup runs create, start and resume, and idle then lets the sync this starts finish
        // before the checks.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        // The third client came on the second page of the change feed.
        assertEquals("Kowalski", KlientDAO.get("ABC123").nazwisko);
        assertEquals("NAK001", KlientDAO.get("NAK001").kod);
        assertEquals("P/1003", PozyczkaDAO.get("1003").numerUmowy);
        assertEquals("MIP", FirmaDAO.get("19").nazwa);
        assertEquals("Adam Agent", UstawienieDAO.get("FULLNAME").wartosc);
        // getCount returns a string, and "0" means the whole queue was sent.
        assertEquals("0", OfflineDAO.getCount());
        // The label cuts the highest client version, at least 14 characters, into groups; for
        // example, "12345678901234" shows as "KL: 1234-56-78 90:12:34".
        String wersja = KlientDAO.getMaxKlientVersion();
        assertEquals("KL: " + wersja.substring(0, 4) + "-" + wersja.substring(4, 6) + "-" + wersja.substring(6, 8) + " "
                        + wersja.substring(8, 10) + ":" + wersja.substring(10, 12) + ":" + wersja.substring(12, 14),
                ((TextView) main.findViewById(R.id.text_max_klient_ver)).getText().toString());
        assertTrue(server.received("Telemetry").stream().anyMatch(t -> t.toString().contains("Dzień pracy")));
    }

    /** On a new install the app starts before the location permission, which the first tap asks. */
    @Test
    public void aLocationFixAfterTheGrantBecomesTheCurrentLocationAndAQueuedPing() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = signIn();
        // The services the start started, before the permission.
        shadowOf(app).clearStartedServices();
        // With the services from the start cleared, the next started service found must come from
        // the grant. The tap asks for the location permission.
        tap(main, "Wpłata");
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // The grant is delivered directly, as after a yes from the user, and it must start
        // CobradorLocationService.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CobradorLocationService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run a started service, so it is built with that intent and given
        // one start command with startId 1.
        Robolectric.buildService(CobradorLocationService.class, started).create().startCommand(0, 1);

        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.2297);
        fix.setLongitude(21.0122);
        fix.setSpeed(12.5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow LocationManager hands the fix to the listeners the service registered.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        idle();

        assertEquals("52.2297", Location.get().latitude);
        assertEquals("21.0122", Location.get().longtitude);
        assertEquals("gps", Location.get().network);
        // The fix also queued a Ping. synchonize sends it, and its geo object carries the
        // coordinates and the speed as text, with 12.5f giving "12.5".
        OfflineDAO.synchonize();
        idle();
        JSONObject geo = server.received("Ping").get(0).optJSONObject("geo");
        assertEquals("52.2297", geo.optString("latitude"));
        assertEquals("21.0122", geo.optString("longitude"));
        assertEquals("12.5", geo.optString("speed"));
    }
}
