/*
 * Drives the route planner of the online map under Robolectric from start to finish. Each test
 * opens MainActivity and shows the planner through the directions button. It fills the From and To
 * fields by handing the fragment the result SearchPlaceActivity would give for a picked row, then
 * presses the calculate button and reads the result panel and the map overlays. openPlanner sets
 * the activity and fragment fields that every helper reads, so it must run first in each test. One
 * test routes from the fix to a place and saves the route offline; the other starts at a place,
 * ends at the fix, shows the error raised before any fix and removes the route.
 */
package no.zalnodor.free.turkompisenactivity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import no.zalnodor.free.turkompisenactivity.db.Trips;
import no.zalnodor.free.turkompisenactivity.fragment.OnlineMapFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The route planner on the online map, with the position from the bound LocationService and
 * places picked in SearchPlaceActivity, routed by the backend stand-in.
 */
public class RouteTest extends AppTestBase {

    /**
     * Set by openPlanner; the helpers below read both fields, so they are only valid after it has
     * run in the same test.
     */
    private MainActivity activity;
    private OnlineMapFragment fragment;

    @Test
    public void routeFromYourPositionToPickedPlaceIsShownAndSaved() throws Exception {
        // Skjennungstua is where the user stands; the picked destination lies at Kikutstua.
        openPlanner();
        simulateFix(59.9993, 10.662);
        // Answers the To field with Kikut's coordinates; the last argument, false, keeps the field
        // a picked place rather than the user's live position.
        pick(R.id.route_plan_to_field, "route_search_to", 60.0866, 10.6547, "Kikut", false);
        calc();

        // The backend names the places nearest each point, so both points reached it.
        assertEquals("Skjennungstua til Kikutstua", panelText(0));
        // The saved trip below keeps the full distance of 9716 m, shown here in km to one decimal:
        // 9716 / 1000 = 9.716, shown as 9.7 km.
        assertEquals("9.7 km", panelText(R.id.distance));
        assertEquals("ca 2:26", panelText(R.id.time));
        assertEquals("352 m", panelText(R.id.min_height));
        assertEquals("489 m", panelText(R.id.max_height));
        assertEquals("54 m", panelText(R.id.height_up));
        assertEquals("138 m", panelText(R.id.height_down));
        PathOverlay path = pathOverlay();
        assertEquals(Color.RED, path.getPaint().getColor());
        assertEquals(20, path.getNumberOfPoints());

        // Counted before saving, so the check below holds whatever trips the database already
        // contains.
        int before = new Select().from(Trips.class).execute().size();
        // The download item asks for confirmation in a MaterialDialog, and pressing its positive
        // button does the saving.
        panelMenu(R.id.action_download_route);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        List<Trips> trips = new Select().from(Trips.class).execute();
        assertEquals(before + 1, trips.size());
        // Takes the last row the query returns as the trip just saved.
        Trips trip = trips.get(trips.size() - 1);
        assertEquals("Skjennungstua", trip.startPointName);
        assertEquals("Kikutstua", trip.endPointName);
        assertEquals(59.9993, trip.startLat, 1e-5);
        assertEquals(9716, trip.distance, 0);
        assertEquals("Turen er lagret for offline bruk", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void routeFromPickedPlaceToYourPositionShowsMetresAndMinutesAndCanBeRemoved() throws Exception {
        openPlanner();
        pick(R.id.route_plan_from_field, "route_search_from", 59.98, 10.663, "Øvresetertjern", false);
        // your_position set to true, with no coordinates, makes the To field stand for the live
        // position, shown as "Din posisjon".
        pick(R.id.route_plan_to_field, "route_search_to", 0, 0, null, true);
        assertEquals("Din posisjon", ((TextView) activity.findViewById(R.id.route_plan_to_field)).getText().toString());
        // Without a fix the location error shows and no route is calculated.
        activity.findViewById(R.id.route_plan_calc_button).performClick();
        assertTrue(PlaceInfoTest.hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.location_error_title)));
        // No PathOverlay on the map means the press drew no route.
        assertNull(pathOverlay());

        // Frognerseteren is where the user stands; the start is picked at Øvresetertjern.
        simulateFix(59.9781, 10.6786);
        calc();

        assertEquals("Øvresetertjern til Frognerseteren", panelText(0));
        // A route under one km is shown in whole metres and a time under an hour in minutes,
        // unlike the km and h:mm forms in the first test.
        assertEquals("893 m", panelText(R.id.distance));
        assertEquals("ca 13 min", panelText(R.id.time));

        // Removing also goes through a MaterialDialog; after its positive button is pressed, no
        // PathOverlay may remain among the map's overlays.
        panelMenu(R.id.action_remove);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        for (Overlay overlay : mapView().getOverlays()) {
            assertFalse(overlay instanceof PathOverlay);
        }
    }

    private void openPlanner() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        fragment = (OnlineMapFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        // Runs the main looper's pending tasks, so the fragment has finished setting up before the
        // directions button is pressed.
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.directions_fab).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.route_plan_main_layout).getVisibility());
    }

    // Opens SearchPlaceActivity from a planner field and returns the result it gives for a row.
    private void pick(int field, String flag, double lat, double lon, String name, boolean yourPosition) {
        // The click must start SearchPlaceActivity for a result; the flag extra, route_search_from
        // or route_search_to, tells which field is being picked for.
        activity.findViewById(field).performClick();
        ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SearchPlaceActivity.class.getName(), search.intent.getComponent().getClassName());
        assertTrue(search.intent.getBooleanExtra(flag, false));
        Intent result = new Intent();
        result.putExtra("lat", lat);
        result.putExtra("lon", lon);
        result.putExtra("zoom", 14);
        result.putExtra("name", name);
        result.putExtra("your_position", yourPosition);
        result.putExtra("osmid", 0);
        // The result goes straight to the fragment with the request code the click used, so the
        // fragment takes it as the answer to that search; zoom 14 and osmid 0 are fixed values the
        // tests do not check.
        fragment.onActivityResult(search.requestCode, Activity.RESULT_OK, result);
    }

    private void calc() throws Exception {
        activity.findViewById(R.id.route_plan_calc_button).performClick();
        // The calculation answers later, so the helper waits until the route overlay is on the map
        // and the panel also shows a distance before any test reads the panel.
        waitFor(() -> pathOverlay() != null && panelText(R.id.distance).length() > 0);
    }

    private MapView mapView() {
        return (MapView) activity.findViewById(R.id.mapview);
    }

    /**
     * Returns the first PathOverlay among the map's overlays, or null when no route is drawn.
     */
    private PathOverlay pathOverlay() {
        for (Overlay overlay : mapView().getOverlays()) {
            if (overlay instanceof PathOverlay) {
                return (PathOverlay) overlay;
            }
        }
        return null;
    }

    // 0 gives the panel toolbar's title.
    private String panelText(int id) {
        if (id == 0) {
            CharSequence title = ((Toolbar) activity.findViewById(R.id.route_toolbar)).getTitle();
            return title == null ? "" : title.toString();
        }
        // Looks the id up only inside the sliding panel, so only the panel's own views can answer.
        return ((TextView) activity.findViewById(R.id.sliding_layout).findViewById(id)).getText().toString();
    }

    private void panelMenu(int id) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.route_toolbar);
        // Asserted first because performIdentifierAction on an id missing from the menu only
        // returns false, which would let the test go on without the action.
        assertNotNull(toolbar.getMenu().findItem(id));
        toolbar.getMenu().performIdentifierAction(id, 0);
    }
}
