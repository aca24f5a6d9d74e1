package braga.cobrador.services;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import braga.cobrador.MainActivity;
import braga.cobrador.comm.CobradorApiClient;
import braga.cobrador.model.GeoLocation;
import braga.cobrador.utils.Location;

/**
 * Follows the device's location from the GPS and network providers. Each fix becomes the current
 * location, is broadcast to MainActivity and queued to the server as a Ping.
 */
public class CobradorLocationService extends Service implements LocationListener {

    private static final long MIN_CZAS = 60 * 1000;
    private static final float MIN_ODLEGLOSC = 0;

    private LocationManager locationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        requestUpdates(LocationManager.GPS_PROVIDER, Manifest.permission.ACCESS_FINE_LOCATION);
        requestUpdates(LocationManager.NETWORK_PROVIDER, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Without the permission the provider is not asked; MainActivity starts the service anew when
     * the user grants it.
     */
    private void requestUpdates(String provider, String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
                && locationManager.getAllProviders().contains(provider)) {
            locationManager.requestLocationUpdates(provider, MIN_CZAS, MIN_ODLEGLOSC, this);
        }
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The GeoLocation is built as MainActivity's receiver builds it from the broadcast extras.
     */
    @Override
    public void onLocationChanged(android.location.Location location) {
        double speed = location.getSpeed();
        GeoLocation geo = new GeoLocation();
        geo.latitude = Double.toString(location.getLatitude());
        geo.longtitude = Double.toString(location.getLongitude());
        geo.speed = Double.toString(speed);
        geo.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(location.getTime()));
        geo.network = location.getProvider();
        Location.setLocation(geo);

        Intent intent = new Intent(MainActivity.FILTER_ACTION_CHANGE_LOCATION);
        intent.putExtra("latitude", location.getLatitude());
        intent.putExtra("longtitude", location.getLongitude());
        intent.putExtra("speed", speed);
        intent.putExtra("time", location.getTime());
        intent.putExtra("network", location.getProvider());
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

        new CobradorApiClient().ping(geo);
    }
}
