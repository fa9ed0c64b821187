/*
 * Tests round-trip planning. calcRoundTrip starts MainActivity, simulates a fix, switches the
 * planner to round-trip, presses calculate and returns the captured request to
 * RoundTripRouteActivity. Tests build that activity from the request's intent, wait for its list
 * of loops, and pass picks on through TripDetailViewActivity and the fragment's onActivityResult.
 * Assertions cover row texts, saving a loop into the Trips table, the map panel's figures and path
 * overlay, a picked start that needs no fix, and reloads after the length or type changes, also
 * after the screen is recreated. The activity and fragment fields are set by calcRoundTrip or at a
 * test's start and read by panelText.
 */
package no.zalnodor.free.turkompisenactivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.appyvet.rangebar.RangeBar;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import no.zalnodor.free.turkompisenactivity.db.Trips;
import no.zalnodor.free.turkompisenactivity.fragment.OnlineMapFragment;
import no.zalnodor.free.turkompisenactivity.util.RoundTrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The planner's round-trip mode opens RoundTripRouteActivity, whose list holds the backend
 * stand-in's loops; a loop goes through TripDetailViewActivity back onto the map.
 */
public class RoundTripTest extends AppTestBase {

    /**
     * The MainActivity and its map fragment of the running test; panelText reads views from
     * activity.
     */
    private MainActivity activity;
    private OnlineMapFragment fragment;

    @Test
    public void roundTripFromYourPositionIsListedSavedAndShownOnTheMap() throws Exception {
        // The user stands at Skjennungstua.
        ShadowActivity.IntentForResult calc = calcRoundTrip(59.9993, 10.662);
        // The simulated fix travels in the request as lat and lon, checked to 1e-5 degrees.
        assertEquals(59.9993, calc.intent.getDoubleExtra("lat", 0), 1e-5);
        assertEquals(10.662, calc.intent.getDoubleExtra("lon", 0), 1e-5);

        RoundTripRouteActivity roundTrips = Robolectric.buildActivity(RoundTripRouteActivity.class, calc.intent).setup().get();
        final ListView list = (ListView) roundTrips.findViewById(android.R.id.list);
        // The list has no adapter until the loops have arrived.
        waitFor(() -> list.getAdapter() != null);
        // Three loops of about 5 km; the backend's fourth element is a summary.
        assertEquals(3, list.getAdapter().getCount());
        // populateItems lays out the list's child views, so that getChildAt in rowText can find
        // them.
        shadowOf(list).populateItems();
        assertEquals("5.0 km", rowText(list, 0, R.id.roundTripDistance));
        assertEquals("91 m", rowText(list, 1, R.id.roundTripHeightUp));

        // The count is taken first, so the check below needs only a rise of one, whatever rows
        // were there before.
        int before = new Select().from(Trips.class).execute().size();
        // The third row's download button asks for confirmation, and the dialog's positive button
        // saves the loop.
        list.getChildAt(2).findViewById(R.id.download).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        List<Trips> trips = new Select().from(Trips.class).execute();
        assertEquals(before + 1, trips.size());
        // The new row is taken as the last one the Select returns.
        assertTrue(trips.get(trips.size() - 1).isRoundTrip);
        assertEquals("Skjennungstua", trips.get(trips.size() - 1).startPointName);

        // A row click starts TripDetailViewActivity for a result, with the loop's roundTripId.
        shadowOf(list).performItemClick(1);
        ShadowActivity.IntentForResult detailRequest = shadowOf(roundTrips).getNextStartedActivityForResult();
        TripDetailViewActivity detail = Robolectric.buildActivity(TripDetailViewActivity.class, detailRequest.intent).setup().get();
        assertEquals("Rundtur fra Skjennungstua", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        detail.findViewById(R.id.open_trip_fab).performClick();
        // The open button finishes the detail screen with the same roundTripId it was started
        // with.
        assertTrue(detail.isFinishing());
        long id = shadowOf(detail).getResultIntent().getLongExtra("roundTripId", 0);
        assertEquals(detailRequest.intent.getLongExtra("roundTripId", -1), id);

        // Receiving the detail screen's result makes the list screen finish too, passing the same
        // id on.
        shadowOf(roundTrips).receiveResult(detailRequest.intent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        assertTrue(roundTrips.isFinishing());
        Intent chosen = shadowOf(roundTrips).getResultIntent();
        assertEquals(id, chosen.getLongExtra("roundTripId", 0));
        // A row view reused for another loop, as in scrolling, opens that loop.
        list.getAdapter().getView(2, list.getChildAt(0), list).findViewById(R.id.open).performClick();
        assertEquals(((RoundTrip) list.getAdapter().getItem(2)).id, shadowOf(roundTrips).getResultIntent().getLongExtra("roundTripId", 0));

        // The chosen loop is delivered to the fragment directly, under the request code of the
        // round-trip start.
        fragment.onActivityResult(calc.requestCode, Activity.RESULT_OK, chosen);
        Toolbar panel = (Toolbar) activity.findViewById(R.id.route_toolbar);
        assertEquals("Rundtur fra Skjennungstua", panel.getTitle().toString());
        // The second loop: ascent and descent are equal on a round trip.
        assertEquals("416 m", panelText(R.id.min_height));
        assertEquals("506 m", panelText(R.id.max_height));
        assertEquals("91 m", panelText(R.id.height_up));
        assertEquals("91 m", panelText(R.id.height_down));
        // The panel shows the walking time for this loop as "ca 1:15".
        assertEquals("ca 1:15", panelText(R.id.time));
        // The loop is drawn as a PathOverlay with 37 points; any overlay that matches sets the
        // flag.
        boolean path = false;
        for (Overlay overlay : ((MapView) activity.findViewById(R.id.mapview)).getOverlays()) {
            path |= overlay instanceof PathOverlay && ((PathOverlay) overlay).getNumberOfPoints() == 37;
        }
        assertTrue(path);

        // A round trip opened from the list is not saved again from the map panel.
        panel.getMenu().performIdentifierAction(R.id.action_download_route, 0);
        // The already-downloaded dialog's title must appear, and the Trips count must equal the
        // count right after the earlier save.
        assertEquals(activity.getString(R.string.already_downloaded_dialog_title),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        assertEquals(trips.size(), new Select().from(Trips.class).execute().size());
    }

    /**
     * A round trip from a picked place: without a fix, "Din posisjon" fails, while a searched
     * start works.
     */
    @Test
    public void roundTripFromPickedPlaceStartsThere() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        fragment = (OnlineMapFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        // Idling runs the work posted during start-up before the planner is used.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.directions_fab).performClick();
        activity.findViewById(R.id.roundtrip_route_button).performClick();
        // From "Din posisjon" without a fix the location error shows and nothing is calculated.
        activity.findViewById(R.id.route_plan_calc_button).performClick();
        // hasText searches the dialog's whole view tree for the location error title.
        assertTrue(PlaceInfoTest.hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.location_error_title)));
        // Nothing is started, so getNextStartedActivity gives null.
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.route_plan_roundtrip_from_field).performClick();
        ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SearchPlaceActivity.class.getName(), search.intent.getComponent().getClassName());
        // The extras a search pick returns are built by hand, with osm id 0 as for an address.
        Intent result = new Intent();
        result.putExtra("lat", 60.0866);
        result.putExtra("lon", 10.6547);
        result.putExtra("zoom", 14);
        result.putExtra("name", "Kikutstua");
        result.putExtra("your_position", false);
        result.putExtra("osmid", 0);
        fragment.onActivityResult(search.requestCode, Activity.RESULT_OK, result);
        assertEquals("Kikutstua", ((TextView) activity.findViewById(R.id.route_plan_roundtrip_from_field)).getText().toString());

        // No position fix is needed when the start is a picked place.
        activity.findViewById(R.id.route_plan_calc_button).performClick();
        // Calculating now starts the round-trip list at the picked place's coordinates.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RoundTripRouteActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(60.0866, started.getDoubleExtra("lat", 0), 1e-5);
        assertEquals(10.6547, started.getDoubleExtra("lon", 0), 1e-5);
    }

    /**
     * Changing the activity type or length reloads the loops, and a screen recreated during a
     * reload must reload without an uncaught exception.
     */
    @Test
    public void lengthAndTypeReloadAtTheShownLengthAlsoAfterTurningTheScreen() throws Exception {
        ActivityController<RoundTripRouteActivity> controller = Robolectric.buildActivity(RoundTripRouteActivity.class, calcRoundTrip(59.9993, 10.662).intent).setup();
        // The first load gives loops of about 5000 m.
        loadedList(controller.get(), 5000);
        // Ski before the range bar is touched: the loops are as long as the bar shows, 10 km.
        ((Spinner) controller.get().findViewById(R.id.filter_activity_type_route)).setSelection(1, false);
        loadedList(controller.get(), 10000);
        ((RangeBar) controller.get().findViewById(R.id.rangebar)).setSeekPinByValue(12);
        // Moving the pin to 12 updates the time text at once.
        assertEquals("ca 12 timer", ((TextView) controller.get().findViewById(R.id.time)).getText().toString());

        // The screen is turned while that reload waits: the old screen's wait ends quietly, and
        // the turned screen's range bar reloads.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> crashes = new ArrayList<Throwable>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // recreate() destroys the activity and builds a new one, so controller.get() now
            // returns the turned screen.
            controller.recreate();
            ((RangeBar) controller.get().findViewById(R.id.rangebar)).setSeekPinByValue(7);
            assertEquals("7 km", ((TextView) controller.get().findViewById(R.id.km)).getText().toString());
            loadedList(controller.get(), 7000);
            assertTrue(crashes.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    /**
     * True once the list is visible, has an adapter, and its first loop's distance is within 100 m
     * of metres: 5042 m matches 5000, 4890 m does not.
     */
    private static void loadedList(Activity screen, double metres) throws Exception {
        final ListView list = (ListView) screen.findViewById(android.R.id.list);
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null
                && Math.abs(((RoundTrip) list.getAdapter().getItem(0)).distance - metres) < 100);
    }

    private ShadowActivity.IntentForResult calcRoundTrip(double lat, double lon) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        fragment = (OnlineMapFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        // Idling runs posted start-up work before the fix is simulated and the planner is opened.
        shadowOf(Looper.getMainLooper()).idle();
        simulateFix(lat, lon);

        activity.findViewById(R.id.directions_fab).performClick();
        activity.findViewById(R.id.roundtrip_route_button).performClick();
        // The round-trip button must show the round-trip section before calculate is pressed.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.roundtrip).getVisibility());
        activity.findViewById(R.id.route_plan_calc_button).performClick();
        ShadowActivity.IntentForResult calc = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RoundTripRouteActivity.class.getName(), calc.intent.getComponent().getClassName());
        return calc;
    }

    /**
     * Reads by child index, so populateItems must have run on the list first.
     */
    private static String rowText(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Looks the id up inside sliding_layout, so only views in that panel are found.
     */
    private String panelText(int id) {
        return ((TextView) activity.findViewById(R.id.sliding_layout).findViewById(id)).getText().toString();
    }
}
