package no.zalnodor.free.turkompisenactivity.fragment;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import no.zalnodor.free.turkompisenactivity.R;
import no.zalnodor.free.turkompisenactivity.util.Constants;

/**
 * Keeps the newest position from the GPS and network providers while the map fragments are bound
 * to it. While tracking, every new fix is sent as the broadcast "no.zalnodor.locationbroadcast"
 * with the extras lat, lon (double) and accuracy (float).
 */
public class LocationService extends Service implements LocationListener {

    private final IBinder mBinder = new LocalBinder();
    private LocationManager locationManager;
    private Location location;
    private boolean trackingEnabled = false;

    /**
     * Binder handed to the map fragments, which call the service directly through it.
     */
    public class LocalBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        for (String provider : providers) {
            // requestLocationUpdates throws for a provider the device does not have.
            if (locationManager.getAllProviders().contains(provider)) {
                // The newest of the last known fixes is the position until a new fix arrives.
                Location lastKnown = locationManager.getLastKnownLocation(provider);
                if (lastKnown != null && (location == null || lastKnown.getTime() > location.getTime())) {
                    location = lastKnown;
                }
                locationManager.requestLocationUpdates(provider, Constants.UPDATE_INTERVAL, 0, this);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The fragments start the service only together with registering their receiver, also in
        // onResume, where a service recreated after onStop has not seen enableTracking.
        trackingEnabled = true;
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    /**
     * True when the GPS or the network provider is switched on.
     */
    public boolean isLocationEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * The newest fix, or null when no provider has given one yet.
     */
    public Location getLocation() {
        return location;
    }

    public void enableTracking() {
        trackingEnabled = true;
    }

    public void disableTracking() {
        trackingEnabled = false;
    }

    public void showLocationErrorDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.location_error_title);
        builder.setMessage(R.string.location_error_text);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setPositiveButton(R.string.location_error_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        builder.show();
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        location = newLocation;
        if (trackingEnabled) {
            Intent intent = new Intent("no.zalnodor.locationbroadcast");
            intent.putExtra("lat", newLocation.getLatitude());
            intent.putExtra("lon", newLocation.getLongitude());
            intent.putExtra("accuracy", newLocation.getAccuracy());
            sendBroadcast(intent);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
