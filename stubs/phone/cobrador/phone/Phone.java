// The phone for stubs/phone/run: Robolectric plays the host the app runs on (the activity stack,
// services, one paired Bluetooth printer, a camera, location, permission prompts answered yes) and
// this class reads the commands of DESIGN.md "The start" one a line from standard input.
package cobrador.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import cobrador.server.Server;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class Phone {

    /** One activity on the stack, with the request code its caller waits on (-1: none). */
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private static final Duration STEP = Duration.ofMillis(20);
    private static final Duration USER_PACE = Duration.ofMillis(3500);

    private final Deque<Screen> stack = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private Application app;
    private int startId;
    private int toastsSeen;
    private long paperSeen;
    private boolean closed;

    @Test
    public void run() throws Exception {
        if (System.getProperty("cobrador.url") == null) {
            Server server = Server.start(0, "stubs/server/seed.json");
            System.setProperty("cobrador.url", server.url());
            System.setProperty("cobrador.esb", server.url());
        }
        app = RuntimeEnvironment.getApplication();
        // A phone has been up a while before the app starts.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        pairPrinter();
        installCamera();
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !closed && (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            System.out.flush();
            try {
                String[] c = line.split("\\s+", 2);
                command(c[0], c.length > 1 ? c[1] : "");
                settle();
            } catch (Throwable e) {
                System.out.println("error: " + e);
            }
            System.out.flush();
        }
    }

    private void command(String cmd, String arg) throws Exception {
        String[] c = arg.split("\\s+", 2);
        // A person reads the screen before each action, so taps are never seconds apart.
        if (!cmd.equals("show") && !cmd.equals("wait")) ShadowSystemClock.advanceBy(USER_PACE);
        switch (cmd) {
            case "show":
                show();
                break;
            case "type": {
                TextView v = (TextView) find(c[0]);
                v.requestFocus();
                v.setText(c.length > 1 ? c[1] : "");
                break;
            }
            case "click": {
                View v = find(arg);
                if (!v.isEnabled()) throw new IllegalStateException(arg + " is disabled");
                v.performClick();
                break;
            }
            case "pick": {
                int at = arg.lastIndexOf(' ');
                AdapterView<?> v = (AdapterView<?>) find(arg.substring(0, at));
                int n = Integer.parseInt(arg.substring(at + 1));
                if (v instanceof Spinner) {
                    ((Spinner) v).setSelection(n, false); // one selection event, as a pick from the drop-down gives
                } else {
                    Adapter a = v.getAdapter();
                    v.performItemClick(a.getView(n, null, v), n, a.getItemId(n));
                }
                break;
            }
            case "menu": {
                int id = app.getResources().getIdentifier(arg, "id", app.getPackageName());
                if (id == 0) throw new IllegalArgumentException("no id " + arg);
                shadowOf(top()).clickMenuItem(id);
                break;
            }
            case "dialog": {
                Dialog d = openDialogs().get(openDialogs().size() - 1);
                int which = arg.equals("positive") ? DialogInterface.BUTTON_POSITIVE
                        : arg.equals("negative") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL;
                View b = d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                        : ((android.app.AlertDialog) d).getButton(which);
                b.performClick();
                break;
            }
            case "back": {
                List<Dialog> dialogs = openDialogs();
                if (!dialogs.isEmpty()) dialogs.get(dialogs.size() - 1).onBackPressed();
                else top().onBackPressed();
                break;
            }
            case "wait":
                waitIdle();
                break;
            case "gps": {
                Location l = new Location(LocationManager.GPS_PROVIDER);
                l.setLatitude(Double.parseDouble(c[0]));
                l.setLongitude(Double.parseDouble(c[1]));
                l.setAccuracy(5);
                l.setTime(System.currentTimeMillis());
                l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown command " + cmd);
        }
    }

    // ---- the host's part ----

    private void pairPrinter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        Parcel p = Parcel.obtain();
        p.writeInt(BluetoothClass.Device.Major.IMAGING | 0x80); // imaging, printer
        p.setDataPosition(0);
        shadowOf(printer).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(p));
        p.recycle();
        shadowOf(printer).setName("Drukarka BT");
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Set.of(printer));
    }

    private void installCamera() {
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter f = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, f);
    }

    private Activity top() {
        return stack.peek().activity();
    }

    private void startActivity(Intent intent, int requestCode) throws Exception {
        Screen caller = stack.peek();
        // Android would open a camera app here, but this host opens nothing. It writes a generated
        // 64x48 JPEG to the EXTRA_OUTPUT uri, if one is given, and returns RESULT_OK with no data
        // to the caller, which it pauses and stops before and restarts after.
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
            caller.controller.pause().stop();
            Uri out = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            if (out != null) {
                try (OutputStream os = app.getContentResolver().openOutputStream(out)) {
                    os.write(photo());
                }
            }
            System.out.println("camera: photo taken");
            shadowOf(caller.activity()).callOnActivityResult(requestCode, Activity.RESULT_OK, null);
            caller.controller.restart().resume();
            return;
        }
        // Unlike Android, no prompt is shown, and every permission asked for is granted at once.
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            answerPermissions(caller);
            return;
        }
        // Android resolves an implicit intent to a matching app or throws
        // ActivityNotFoundException. Here any other implicit intent opens nothing, and a caller
        // waiting on a result gets RESULT_CANCELED.
        if (intent.getComponent() == null) {
            System.out.println("no app here for " + intent);
            if (caller != null && requestCode >= 0) {
                shadowOf(caller.activity()).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
            }
            return;
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        // Every launch mode other than standard counts as single top, and only the top activity is
        // reused. Android's singleTask would also bring back a matching activity lower in the task
        // and clear those above it.
        boolean singleTop = info.launchMode != ActivityInfo.LAUNCH_MULTIPLE
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        if (caller != null && singleTop && caller.activity().getClass() == cls) {
            caller.controller.pause().newIntent(intent).resume();
            return;
        }
        if (caller != null) caller.controller.pause();
        stack.push(new Screen(Robolectric.buildActivity(cls, intent).setup(), requestCode));
        if (caller != null) {
            caller.controller.stop();
            caller.stopped = true;
        }
    }

    /** Closes the top activity once it is finishing; its caller gets the result and comes back. */
    private void finishTop() {
        Screen s = stack.pop();
        if (!s.stopped) s.controller.pause();
        Screen caller = stack.peek();
        if (caller != null) {
            if (s.requestCode >= 0) {
                ShadowActivity child = shadowOf(s.activity());
                shadowOf(caller.activity()).callOnActivityResult(s.requestCode, child.getResultCode(), child.getResultIntent());
            }
            // One that finishes on the result is not shown again.
            if (!caller.activity().isFinishing()) {
                caller.controller.restart().resume();
                caller.stopped = false;
            }
        }
        if (!s.stopped) s.controller.stop();
        s.controller.destroy();
        if (stack.isEmpty()) {
            System.out.println("(the app has closed)");
            closed = true;
        }
    }

    private void startService(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> sc = services.get(name);
        if (sc == null) {
            sc = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            services.put(name, sc);
        }
        sc.withIntent(intent).startCommand(0, ++startId);
    }

    private void stopService(Intent intent) {
        ServiceController<? extends Service> sc = services.remove(intent.getComponent().getClassName());
        if (sc != null) sc.destroy();
    }

    /** The user says yes to the permission prompt: the activity pauses, gets the grant, resumes. */
    private void answerPermissions(Screen s) {
        ShadowActivity.PermissionsRequest r = shadowOf(s.activity()).getLastRequestedPermission();
        s.controller.pause();
        shadowOf(app).grantPermissions(r.requestedPermissions);
        int[] granted = new int[r.requestedPermissions.length];
        s.activity().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, granted);
        s.controller.resume();
    }

    /** Does what is due: main looper tasks, started activities and services, finishes, prompts. */
    private boolean step() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(STEP);
        boolean did = false;
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; did = true) stopService(i);
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; did = true) startService(i);
        for (Service s : servicesStopped()) {
            services.remove(s.getClass().getName()).destroy();
            did = true;
        }
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        for (ShadowActivity.IntentForResult r; (r = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
            started.add(0, r);
            shadowOf(app).getNextStartedActivity();
        }
        for (ShadowActivity.IntentForResult r : started) {
            startActivity(r.intent, r.requestCode);
            did = true;
        }
        while (!stack.isEmpty() && top().isFinishing()) {
            finishTop();
            did = true;
        }
        // Android keeps an app that moved to the back alive, but here moving the task back ends
        // the run.
        if (!stack.isEmpty() && shadowOf(top()).isTaskMovedToBack()) {
            System.out.println("(the app has gone to the background)");
            closed = true;
        }
        return did;
    }

    private List<Service> servicesStopped() {
        List<Service> l = new ArrayList<>();
        for (ServiceController<? extends Service> sc : services.values()) {
            if (shadowOf(sc.get()).isStoppedBySelf()) l.add(sc.get());
        }
        return l;
    }

    private void settle() throws Exception {
        // Each step advances the main looper by 20 ms, so one settle covers at most 2 s of app
        // time. Work delayed beyond that waits for the next command.
        for (int i = 0; i < 100 && !closed && (step() || !shadowOf(Looper.getMainLooper()).isIdle()); i++) ;
    }

    /** Runs the app until its requests are answered and nothing is left to run (at most a minute). */
    private void waitIdle() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.nanoTime() + Duration.ofMinutes(1).toNanos();
        int quiet = 0;
        // Unlike a running phone, this stops waiting after five quiet polls in a row or after one
        // minute of real time, whichever comes first.
        while (quiet < 5 && !closed && System.nanoTime() < end) {
            boolean busy = step() | pool.getActiveCount() > 0 | !pool.getQueue().isEmpty()
                    | !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(20);
        }
        settle();
    }

    private static byte[] photo() throws Exception {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, (x * 4) << 16 | (y * 5) << 8 | 0x80);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    // ---- what the user sees ----

    private List<Dialog> openDialogs() {
        List<Dialog> l = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) l.add(d);
        return l;
    }

    private View find(String idName) {
        List<Dialog> dialogs = openDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View v = find(dialogs.get(i).getWindow().getDecorView(), idName);
            if (v != null) return v;
        }
        View v = find(top().getWindow().getDecorView(), idName);
        if (v == null) throw new IllegalArgumentException("no visible view " + idName);
        return v;
    }

    /** The visible view with that id name or, for a view with no id name, that text. */
    private View find(View v, String idName) {
        if (!v.isShown()) return null;
        if (idName.equals(idName(v))) return v;
        if (idName(v) == null && v instanceof TextView && ((TextView) v).getText().toString().equals(idName)) return v;
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), idName);
                if (f != null) return f;
            }
        }
        return null;
    }

    private String idName(View v) {
        if (v.getId() == View.NO_ID || v.getId() == 0) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    private void show() throws Exception {
        Activity a = top();
        System.out.println("screen: " + a.getClass().getSimpleName() + " \"" + a.getTitle() + "\"");
        dump(a.getWindow().getDecorView());
        for (Dialog d : openDialogs()) {
            System.out.println("dialog:");
            dump(d.getWindow().getDecorView());
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text"));
        }
        String paper = System.getProperty("cobrador.printer");
        if (paper != null) {
            try (RandomAccessFile f = new RandomAccessFile(paper, "r")) {
                if (f.length() > paperSeen) {
                    byte[] b = new byte[(int) (f.length() - paperSeen)];
                    f.seek(paperSeen);
                    f.readFully(b);
                    paperSeen = f.length();
                    System.out.println("paper:");
                    for (String line : paperText(b).split("\n", -1)) System.out.println("  | " + line);
                }
            }
        }
    }

    /** The printed text: ESC/POS commands (ESC @; ESC x n; GS x n) left out, IBM852 decoded. */
    private static String paperText(byte[] b) {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int i = 0; i < b.length; i++) {
            if (b[i] == 0x1B) i += i + 1 < b.length && b[i + 1] == '@' ? 1 : 2;
            else if (b[i] == 0x1D) i += 2;
            else text.write(b[i]);
        }
        return new String(text.toByteArray(), Charset.forName("IBM852"));
    }

    private void dump(View v) {
        if (!v.isShown()) return;
        String id = idName(v);
        String type = v.getClass().getSimpleName().replaceFirst("^AppCompat", "");
        if (v instanceof Spinner) {
            Spinner s = (Spinner) v;
            StringBuilder items = new StringBuilder();
            for (int i = 0; s.getAdapter() != null && i < s.getAdapter().getCount(); i++) {
                items.append(i == 0 ? "" : ", ").append(i).append(": ").append(texts(s.getAdapter().getView(i, null, s)));
            }
            System.out.println("  " + id + " " + type + " selected=" + s.getSelectedItemPosition() + " [" + items + "]");
        } else if (v instanceof AdapterView) {
            AdapterView<?> l = (AdapterView<?>) v;
            int n = l.getAdapter() == null ? 0 : l.getAdapter().getCount();
            System.out.println("  " + id + " " + type + " " + n + " items");
            for (int i = 0; i < n; i++) System.out.println("    " + i + ": " + texts(l.getAdapter().getView(i, null, l)));
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i));
        } else if (v instanceof TextView) {
            TextView t = (TextView) v;
            StringBuilder s = new StringBuilder("  " + (id == null ? "-" : id) + " " + type + " \"" + t.getText() + "\"");
            if (t.getText().length() == 0 && t.getHint() != null) s.append(" hint=\"").append(t.getHint()).append('"');
            if (t.getText().length() == 0 && t.getContentDescription() != null) s.append(" \"").append(t.getContentDescription()).append('"');
            if (t.getError() == null) for (Drawable d : t.getCompoundDrawables()) s.append(icon(d));
            if (t instanceof CompoundButton) s.append(((CompoundButton) t).isChecked() ? " [x]" : " [ ]");
            if (!t.isEnabled()) s.append(" disabled");
            if (t.getError() != null) s.append(" error=\"").append(t.getError()).append('"');
            if (id != null || t.getText().length() > 0) System.out.println(s);
        } else if (id != null && v.getClass() != View.class) {
            String state = v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate()
                    ? " " + ((ProgressBar) v).getProgress() + "/" + ((ProgressBar) v).getMax() : "";
            if (v instanceof ImageView) state = icon(((ImageView) v).getDrawable());
            System.out.println("  " + id + " " + type + state);
        }
    }

    private String icon(Drawable d) {
        try {
            int id = d == null ? 0 : shadowOf(d).getCreatedFromResId();
            return id == 0 ? "" : " icon=" + app.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return "";
        }
    }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                String t = texts(g.getChildAt(i));
                if (!t.isEmpty()) s.append(s.length() == 0 ? "" : " | ").append(t);
            }
        }
        return s.toString();
    }
}
