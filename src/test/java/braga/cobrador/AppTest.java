package braga.cobrador;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URI;
import java.util.ArrayDeque;

import braga.cobrador.db.DB;
import cobrador.server.Server;

/**
 * What the app's tests share: the server stand-in, seeded afresh for each test on one port (the
 * app reads its address once), a new database, the printer's paper, and idle(), which lets the
 * app's requests and the main looper run until nothing is left.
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
        ReflectionHelpers.setStaticField(DB.class, "connection", null);
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    @After
    public void stopServer() {
        server.stop();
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
