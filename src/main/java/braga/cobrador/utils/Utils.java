package braga.cobrador.utils;

import android.content.Context;
import android.util.Patterns;

import braga.cobrador.BuildConfig;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Utils {

    private Utils() {
    }

    /**
     * The application's context, for the code that has no activity at hand (DB, broadcasts,
     * toasts from services). The framework's ActivityThread knows the running application from
     * the start of the process, before any activity or service is created.
     */
    public static Context getContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The app version sent as appver with every request.
     */
    public static String getVersion() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * The current time as yyyy-MM-dd HH:mm:ss; its first 10 characters are currentData().
     */
    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().getTime());
    }

    public static String currentData() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Calendar.getInstance().getTime());
    }

    public static String tomorow() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 1);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(c.getTime());
    }

    /**
     * Two decimals with a dot in any locale, so the text parses back with Double.parseDouble.
     */
    public static String formatMoney(Double kwota) {
        return String.format(Locale.US, "%.2f", kwota);
    }

    public static boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * A Polish mobile number: 9 digits (optionally after +48) starting with a mobile network
     * prefix. Spaces and dashes are ignored.
     */
    public static boolean isMobile(String tel) {
        return tel.replaceAll("[ -]", "").matches("(\\+48)?(45|50|51|53|57|60|66|69|72|73|78|79|88)\\d{7}");
    }

    /**
     * A Polish landline number: 9 digits (optionally after +48) starting with an area code.
     * Spaces and dashes are ignored.
     */
    public static boolean isLandingPhoneNumber(String tel) {
        return tel.replaceAll("[ -]", "").matches("(\\+48)?(1[2-8]|2[2-59]|3[2-4]|4[1-468]|5[24-689]|6[1-3578]|7[14-7]|8[1-79]|9[145])\\d{7}");
    }
}
