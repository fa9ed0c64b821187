package no.zalnodor.free.turkompisenactivity;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.BindException;
import java.util.concurrent.Callable;

import no.zalnodor.backend.BackendStandIn;
import no.zalnodor.free.turkompisenactivity.fragment.LocationService;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the backend stand-in on the port the string settings name, the
 * LocationService that the host hands to bindService, and a wait that runs the main looper while
 * the app's HTTP clients answer on their own threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @BeforeClass
    public static void startBackend() throws Exception {
        try {
            BackendStandIn.start(8089);
        } catch (RuntimeException e) {
            // A class with its own Robolectric sandbox has its own copy of the stand-in, while the
            // copy that an earlier class started keeps serving the port in this JVM.
            if (!(e.getCause() instanceof BindException)) {
                throw e;
            }
        }
    }

    protected LocationService locationService;

    @Before
    public void bindLocationService() {
        Application app = RuntimeEnvironment.getApplication();
        locationService = Robolectric.setupService(LocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationService.class), locationService.onBind(null));
    }

    /**
     * Gives the device a GPS fix, which reaches the bound LocationService.
     */
    protected static void simulateFix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }
}
