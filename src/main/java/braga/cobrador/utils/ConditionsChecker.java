package braga.cobrador.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * The conditions every operation needs before it starts.
 */
public class ConditionsChecker {

    private ConditionsChecker() {
    }

    /**
     * The location (for the geo block of every request) and Bluetooth (for the printer)
     * permissions. Any that are missing are requested from the user, whose answer comes back in
     * the activity's onRequestPermissionsResult; the operation does not start and the user taps
     * again once they are granted.
     */
    public static boolean checkBase(Context context, Activity activity) {
        ArrayList<String> brakujace = new ArrayList<>();
        ArrayList<String> wymagane = new ArrayList<>();
        wymagane.add(Manifest.permission.ACCESS_FINE_LOCATION);
        wymagane.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            wymagane.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        for (String uprawnienie : wymagane) {
            if (ContextCompat.checkSelfPermission(context, uprawnienie) != PackageManager.PERMISSION_GRANTED) {
                brakujace.add(uprawnienie);
            }
        }
        if (brakujace.isEmpty()) {
            return true;
        }
        Toast.makeText(context, "Brak uprawnień do lokalizacji i Bluetooth. Zezwól na nie i spróbuj ponownie.", Toast.LENGTH_LONG).show();
        ActivityCompat.requestPermissions(activity, brakujace.toArray(new String[0]), 1);
        return false;
    }
}
