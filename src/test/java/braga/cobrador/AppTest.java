package braga.cobrador;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import androidx.core.content.FileProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import braga.cobrador.activity.KlientInformacjeKontaktowe;
import braga.cobrador.db.DBSchema;
import braga.cobrador.model.GeoLocation;
import braga.cobrador.utils.Location;
import cobrador.server.Server;

/**
 * What the app's tests share: the server stand-in, seeded afresh for each test on one port (the
 * app reads its address once), a new database, the printer's paper, and idle(), which lets the
 * app's requests and the main looper run until nothing is left; a user's taps by a button's label
 * and the last dialog's message.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static int port;
    protected Server server;
    protected File paper;
    private final ArrayDeque<Runnable> background = new ArrayDeque<>();

    @Before
    public void startServer() throws Exception {
        server = Server.start(port, "stubs/server/seed.json");
        if (port == 0) {
            port = URI.create(server.url()).getPort();
            System.setProperty("cobrador.url", server.url());
            System.setProperty("cobrador.esb", server.url());
        }
        paper = File.createTempFile("paper", ".bin");
        paper.deleteOnExit();
        System.setProperty("cobrador.printer", paper.getPath());
        forgetStaticState();
        new DBSchema().check();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.Major.IMAGING | 0x80)));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
    }

    /** What the printer put on the paper so far. */
    protected String paper() throws IOException {
        return new String(Files.readAllBytes(paper.toPath()), "IBM852");
    }

    /** The app keeps its session, sync and printer state in statics, which outlive a test. */
    private static void forgetStaticState() throws Exception {
        for (String name : new String[]{"db.DB", "model.Uzytkownik", "MainActivity", "print.Printer",
                "services.SynchronizeService", "dao.OfflineDAO", "dao.KlientDAO", "dao.PozyczkaDAO",
                "dao.WierzytelnoscDAO", "dao.LeasingDAO", "dao.PozyczkaFirmowaDAO", "dao.UslugaDAO",
                "dao.FakturaDAO", "dao.ZadaniaDAO", "dao.AbonamentDAO", "dao.LombardowaDAO",
                "dao.UsunietyObiektDAO"}) {
            for (Field field : Class.forName("braga.cobrador." + name).getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && !field.getType().equals(String.class)) {
                    field.setAccessible(true);
                    Object none = field.getType() == boolean.class ? (Object) false
                            : field.getType() == int.class ? (Object) 0 : field.getType() == long.class ? (Object) 0L : null;
                    field.set(null, none);
                }
            }
        }
        Location.setLocation(new GeoLocation());
        // Only the one Printer ever built creates its queue.
        ReflectionHelpers.setStaticField(Class.forName("braga.cobrador.print.Printer"), "wydruki", new ArrayList<>());
        // FileProvider keeps the first app's folders, and each test's app has new ones.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** A copy of the shared seed, to change before restartServer. */
    protected static JSONObject seed() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8));
    }

    /** The server restarts on its port with a changed seed. */
    protected void restartServer(JSONObject seed) throws Exception {
        File file = File.createTempFile("seed", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = Server.start(port, file.getPath());
    }

    /** The server restarts on a seed where ABC123 last confirmed its contact data in 2020, so a search for them asks to check it. */
    protected void restartServerWithABC123ContactDataDue() throws Exception {
        JSONObject seed = seed();
        seed.getJSONArray("klienci").getJSONObject(0).put("dataAktualizacjiDanychKontaktowych", "2020-01-01");
        restartServer(seed);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * As an agent starts the day: the app opens, the login screen takes the seed's agent, and
     * back on the main screen the session check starts the sync.
     */
    protected MainActivity signIn() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("agent1");
        ((EditText) login.findViewById(R.id.password)).setText("haslo1");
        login.findViewById(R.id.email_sign_in_button).performClick();
        idle();
        main.pause().resume();
        idle();
        return main.get();
    }

    /** The screen the app started last, created and shown as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T nextScreen() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Taps the button labelled so and shows the screen it starts. */
    protected <T extends Activity> T open(Activity from, String label) throws ClassNotFoundException {
        tap(from, label);
        return nextScreen();
    }

    /** A user's tap on the visible button labelled so, a few seconds after the last one. */
    protected void tap(Activity activity, String label) {
        later();
        visibleViewLabelled(activity.getWindow().getDecorView(), label).performClick();
        idle();
    }

    private static View visibleViewLabelled(View view, String label) {
        if (view instanceof TextView && view.isShown() && label.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = visibleViewLabelled(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The client's search opens the contact-data check, due for them, which comes back confirmed. */
    protected void searchPastTheContactCheck(Activity screen, int codeField, String kod) {
        ((EditText) screen.findViewById(codeField)).setText(kod);
        tap(screen, "Szukaj");
        confirmTheContactData(screen);
    }

    /** The contact-data check the screen opened is confirmed as it stands, and the screen comes back. */
    protected void confirmTheContactData(Activity screen) {
        Intent dane = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(KlientInformacjeKontaktowe.class.getName(), dane.getComponent().getClassName());
        KlientInformacjeKontaktowe k = Robolectric.buildActivity(KlientInformacjeKontaktowe.class, dane).setup().get();
        tap(k, "Potwierdź dane");
        comeBackWith(screen, dane, shadowOf(k).getResultIntent());
    }

    /** The screen gets back what a screen it started answered, as the system gives it: paused, handed the result, resumed. */
    protected void comeBackWith(Activity screen, Intent started, Intent result) {
        Instrumentation i = InstrumentationRegistry.getInstrumentation();
        i.callActivityOnPause(screen);
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, result);
        i.callActivityOnResume(screen);
        idle();
    }

    /** The message of the dialog shown last. */
    protected static String dialog() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Lets a few seconds pass, as between a user's taps (screens ignore taps within 3 s). */
    protected void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        idle();
    }

    protected void idle() {
        do {
            while (!background.isEmpty()) {
                background.poll().run();
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (!background.isEmpty());
    }
}
