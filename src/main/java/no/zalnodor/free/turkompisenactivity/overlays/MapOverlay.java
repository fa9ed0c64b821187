/*
 * Acts as an invisible map overlay whose only job is to turn off location tracking when the user
 * touches the map. On each touch-down it resets the location button icon, stops the tracking
 * service and its receiver if either the online or offline tracking flag was set, clears both
 * flags, and disables the service's tracking and the location overlay. setButton supplies the
 * objects it works on and must come first; setService is optional. The touch is never consumed, so
 * the map still pans and zooms.
 */
package no.zalnodor.free.turkompisenactivity.overlays;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.getbase.floatingactionbutton.FloatingActionButton;

import no.zalnodor.free.turkompisenactivity.R;
import no.zalnodor.free.turkompisenactivity.fragment.LocationService;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class MapOverlay extends Overlay {
    /**
     * Names of two separate preference files: the first holds "trackingEnabled", the second
     * "offlineTrackingEnabled".
     */
    public static final String PREFS_NAME_TRACKING = "LocationTracking";
    public static final String PREFS_NAME_TRACKING_OFFLINE = "LocationTrackingOffline";
    private Context mainActivity;
    private BroadcastReceiver broadcastReceiver;
    private FloatingActionButton locationButton;
    private Intent intent;
    private LocationService mService;
    private ZalnodorLocationOverlay zalnodorLocationOverlay;


    public MapOverlay(Context ctx) {
        super(ctx);
    }

    /**
     * Draws nothing; the overlay exists only to receive touch events.
     */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) { }
    /**
     * Must be called before the first touch. locationButton, mainActivity and
     * zalnodorLocationOverlay are used unchecked in onTouchEvent.
     */
    public void setButton(FloatingActionButton button, Context context, BroadcastReceiver broadcastReceiver, Intent intent, ZalnodorLocationOverlay zalnodorLocationOverlay) {
        locationButton = button;
        mainActivity = context;
        this.broadcastReceiver = broadcastReceiver;
        this.intent = intent;
        this.zalnodorLocationOverlay = zalnodorLocationOverlay;
    }
    /**
     * May be left unset; onTouchEvent checks for null before using the service.
     */
    public void setService(LocationService mService) {
        this.mService = mService;
    }

    public boolean onTouchEvent(final MotionEvent e, final MapView mapView) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // The icon is reset on every touch-down, even when tracking was already off.
            locationButton.setIcon(R.drawable.ic_action_location_found_dark);

            SharedPreferences gpsSettings = mainActivity.getSharedPreferences(PREFS_NAME_TRACKING,
                    Context.MODE_PRIVATE);
            // The online map's flag or the offline map's flag, since both maps use this overlay.
            boolean isGPSOn = gpsSettings.getBoolean("trackingEnabled", false)
                    || mainActivity.getSharedPreferences(PREFS_NAME_TRACKING_OFFLINE, Context.MODE_PRIVATE).getBoolean("offlineTrackingEnabled", false);

            // The service is stopped first. Any exception, such as an unregistered receiver, is
            // caught so the flags below are still cleared.
            if (isGPSOn) {
                try {
                    mainActivity.stopService(intent);
                    mainActivity.unregisterReceiver(broadcastReceiver);
                } catch (Exception t) {
                    t.printStackTrace();
                }
            }

            SharedPreferences settingsTracking = mainActivity.getSharedPreferences(PREFS_NAME_TRACKING, Context.MODE_PRIVATE);
            SharedPreferences settingsTrackingOffline = mainActivity.getSharedPreferences(PREFS_NAME_TRACKING_OFFLINE, Context.MODE_PRIVATE);
            // Each flag lives in its own preference file, so each needs its own editor; commit
            // writes synchronously, so the flags are cleared before this method returns.
            SharedPreferences.Editor editorTracking = settingsTracking.edit();
            editorTracking.putBoolean("trackingEnabled", false);
            editorTracking.commit();
            SharedPreferences.Editor editorTrackingOffline = settingsTrackingOffline.edit();
            editorTrackingOffline.putBoolean("offlineTrackingEnabled", false);
            editorTrackingOffline.commit();

            // Null when no service was ever set, in which case only the flags and the location
            // overlay are switched off.
            if (mService != null)
                mService.disableTracking();
            zalnodorLocationOverlay.disable();
        }

        // Returning false leaves the event unconsumed, so the map and other overlays still handle
        // the gesture.
        return false;

    }
}
