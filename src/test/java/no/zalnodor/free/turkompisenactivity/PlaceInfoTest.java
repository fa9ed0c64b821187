/*
 * Drives MainActivity's map through Robolectric to check what a tap on a place shows. It covers
 * the mini pop-up's title, subtitle, height and button, the dialogs that button opens, the route
 * planner they lead to, and what happens when the look-up fails. Each test starts the activity
 * with startMap, then taps with tapAt, which centres the map on a coordinate, sends a down and up
 * pair to the centre pixel and idles the main looper. Values from the backend arrive later, so
 * checks on them go to waitFor as Callables built by popUpTitle or photoWidth, while text reads a
 * view's text by id. hasText is also used by RoundTripTest to search a dialog's view tree.
 */
package no.zalnodor.free.turkompisenactivity;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.osmdroid.bonuspack.overlays.Polygon;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A tap on the online map shows the backend's place in the mini pop-up; "VIS MER" opens the
 * place's dialog, whose route button opens the planner with the place as destination.
 */
public class PlaceInfoTest extends AppTestBase {

    /**
     * The cafe case: GPS is on and a fix is set before the map starts, so the planner's "Din
     * posisjon" start can be routed from once the cafe is chosen as destination.
     */
    @Test
    public void tapOnCafeShowsItAndRoutesThere() throws Exception {
        // GPS is switched on in Robolectric's shadow location manager before simulateFix and
        // startMap run, so both happen with the provider enabled.
        ShadowLocationManager locationManager = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        simulateFix(59.97, 10.73);
        final Activity activity = startMap();

        tapAt(activity, 60.0039, 10.6942);
        waitFor(popUpTitle(activity, "Ullevålseter"));
        // The expected hours depend on the day the test runs: getValue() gives 1 for Monday up to
        // 7 for Sunday, so 6 and 7 expect "9-17" and every weekday "10-16"; on a Wednesday (3) the
        // subtitle must read "Åpningstider i dag: 10-16".
        String today = LocalDate.now().getDayOfWeek().getValue() >= 6 ? "9-17" : "10-16";
        assertEquals("Åpningstider i dag: " + today, text(activity, R.id.miniPopUpSubTitle));
        assertEquals("398 m.o.h", text(activity, R.id.miniPopUpCoordinates));
        // With |= the flag stays true once any Polygon is seen, so the order of the map's overlays
        // does not matter.
        boolean circle = false;
        for (Overlay overlay : ((MapView) activity.findViewById(R.id.mapview)).getOverlays()) {
            circle |= overlay instanceof Polygon;
        }
        assertTrue(circle);

        assertEquals("VIS MER", text(activity, R.id.miniPopUpShowMoreButton));
        activity.findViewById(R.id.miniPopUpShowMoreButton).performClick();
        // getLatestDialog gives the most recently shown dialog, here the one the click just
        // opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Ullevålseter", ((TextView) dialog.findViewById(R.id.header)).getText().toString());
        assertEquals("Serveringssted", ((TextView) dialog.findViewById(R.id.description)).getText().toString());
        // The route button must make the planner layout visible with the place filled in as the
        // "to" end.
        dialog.findViewById(R.id.calcRouteButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.route_plan_main_layout).getVisibility());
        assertEquals("Ullevålseter", text(activity, R.id.route_plan_to_field));
        // From "Din posisjon" to the cafe: the backend names the route's ends after the nearest places.
        activity.findViewById(R.id.route_plan_calc_button).performClick();
        // The title can be null before a route is set, so it is checked before toString(); the
        // condition holds only for the exact title with both end names.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                CharSequence title = ((Toolbar) activity.findViewById(R.id.route_toolbar)).getTitle();
                return title != null && title.toString().equals("Sognsvann til Ullevålseter");
            }
        });
    }

    /**
     * A tap where no feature is found: the pop-up is filled from the place name and type instead,
     * with neither the "VIS MER" button nor the image section.
     */
    @Test
    public void tapWithoutFeatureShowsReversePlace() throws Exception {
        Activity activity = startMap();
        tapAt(activity, 59.9686, 10.6944);
        waitFor(popUpTitle(activity, "Vettakollen"));
        assertEquals("Topp", text(activity, R.id.miniPopUpSubTitle));
        // Only the " m.o.h" suffix is asserted, so any height value passes.
        assertTrue(text(activity, R.id.miniPopUpCoordinates).endsWith(" m.o.h"));
        assertEquals(View.GONE, activity.findViewById(R.id.miniPopUpShowMoreButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.miniPopUpImageSection).getVisibility());
    }

    /**
     * Two kinds of feature with a dialog and one without: a cabin whose dialog also names its
     * operator, a point of interest with a photo, and a point of interest with no photo.
     */
    @Test
    public void cabinAndPointsOfInterestOpenTheirDialogs() throws Exception {
        Activity activity = startMap();
        tapAt(activity, 60.0401, 10.699);
        waitFor(popUpTitle(activity, "Kobberhaughytta"));
        assertEquals("Selvbetjent hytte", text(activity, R.id.miniPopUpSubTitle));
        activity.findViewById(R.id.miniPopUpShowMoreButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Kobberhaughytta", ((TextView) dialog.findViewById(R.id.header)).getText().toString());
        assertEquals("Selvbetjent hytte", ((TextView) dialog.findViewById(R.id.description)).getText().toString());
        assertEquals("Oslo og Omegn Turistforening", ((TextView) dialog.findViewById(R.id.operator)).getText().toString());
        dialog.dismiss();

        // Any other point of interest with an image opens the POI dialog.
        tapAt(activity, 60.0355, 10.758);
        // For this point of interest the pop-up title is the type, "Parkeringsplass", while the
        // dialog's header below is the name, "Skar".
        waitFor(popUpTitle(activity, "Parkeringsplass"));
        // Its photo comes from the backend's /convert at the width that the app asks for.
        waitFor(photoWidth((ImageView) activity.findViewById(R.id.placeImage), 1080));
        activity.findViewById(R.id.miniPopUpShowMoreButton).performClick();
        dialog = ShadowDialog.getLatestDialog();
        // The dialog loads its own copy of the photo, checked at the same 1080-pixel width as the
        // pop-up's.
        waitFor(photoWidth((ImageView) dialog.findViewById(R.id.poi_image), 1080));
        assertEquals("Skar", ((TextView) dialog.findViewById(R.id.header)).getText().toString());
        assertEquals("Parkeringsplass", ((TextView) dialog.findViewById(R.id.description)).getText().toString());
        dialog.dismiss();

        // A point of interest without an image has no dialog; its button offers an image instead.
        tapAt(activity, 59.9847, 10.669);
        waitFor(popUpTitle(activity, "Utsiktspunkt"));
        // Here too the type is the title and the name, "Tryvannstårnet", the subtitle; the button
        // text is split over two lines by "\n".
        assertEquals("Tryvannstårnet", text(activity, R.id.miniPopUpSubTitle));
        assertEquals("DEL\nBILDE", text(activity, R.id.miniPopUpShowMoreButton));
    }

    /**
     * When the look-up fails, a toast with no_info_on_tap must appear and the pop-up must end
     * where it rested before the tap.
     */
    @Test
    public void failedLookupClosesThePopUpAndSaysSo() throws Exception {
        final Activity activity = startMap();
        // The lookup fails, as without network: the backend answers 404 under another path.
        Fragment map = activity.getFragmentManager().findFragmentById(R.id.container);
        // Reflection reads the fragment's private backendUrl and appends "/nowhere", so the
        // fragment's later requests go under that path; getDeclaredField sees only fields declared
        // on the fragment's own class, so a renamed or inherited field makes it throw
        // NoSuchFieldException.
        Field backendUrl = map.getClass().getDeclaredField("backendUrl");
        backendUrl.setAccessible(true);
        backendUrl.set(map, backendUrl.get(map) + "/nowhere");
        View popUp = activity.findViewById(R.id.place_info);
        // The resting translationY is recorded before the tap, so the last assertion compares
        // against that value and not a fixed one.
        float hidden = popUp.getTranslationY();
        tapAt(activity, 60.0039, 10.6942);
        waitFor(() -> activity.getString(R.string.no_info_on_tap).equals(ShadowToast.getTextOfLatestToast()));
        // Two seconds of looper time let the pop-up's closing run before its position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The 0.5 tolerance absorbs float rounding in the translation.
        assertEquals(hidden, popUp.getTranslationY(), 0.5f);
    }

    static Activity startMap() {
        // setup() takes the activity through create, start and resume, so its views exist and are
        // laid out when the test reads them.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the map's delayed restore of its saved centre.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /**
     * Pans the map to the point and taps its centre; the tap is confirmed once the double-tap time
     * has passed.
     */
    static void tapAt(Activity activity, double lat, double lon) {
        // The map's centre pixel is where the coordinate lands after setCenter; a 1080-pixel-wide
        // map gives x = 540.0.
        MapView mapView = (MapView) activity.findViewById(R.id.mapview);
        mapView.getController().setCenter(new GeoPoint(lat, lon));
        float x = mapView.getWidth() / 2f;
        float y = mapView.getHeight() / 2f;
        // Both events share the same down time; the up event comes 50 ms later, short enough to
        // count as a tap rather than a long press.
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // One second of looper time is well past Android's default double-tap timeout of 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * A Callable rather than a result, so the check is run again on every call; it is true only
     * for an exact match with the pop-up title.
     */
    static Callable<Boolean> popUpTitle(final Activity activity, final String title) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return title.equals(text(activity, R.id.miniPopUpTitle));
            }
        };
    }

    /**
     * Each call advances the main looper by 200 ms before checking, so repeated calls both move
     * the loading on and test it; it is true only for a BitmapDrawable whose bitmap is exactly
     * width pixels wide, and a placeholder of another drawable type gives false.
     */
    static Callable<Boolean> photoWidth(final ImageView image, final int width) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Picasso hands finished loads on in batches 200 ms apart, on the clock that the
                // main looper moves.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == width;
            }
        };
    }

    /**
     * The id must belong to a TextView in the activity; an absent id gives a NullPointerException
     * and another view type a ClassCastException.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search returning true at the first TextView whose whole text equals text;
     * ViewGroups are searched child by child, and a null view gives false because instanceof
     * fails.
     */
    static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
