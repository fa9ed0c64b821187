/*
 * Tests the place search that MainActivity starts for a result, from the menu or from the route
 * fields. Each test opens it, and openSearch captures the started request in started and builds
 * SearchPlaceActivity from that intent. The test types text, waits for the backend's rows with
 * search, picks a row with pick, and hands the search's result intent back to MainActivity with
 * receiveResult. Assertions cover row titles, descriptions and icons, the result's extras, the
 * map's centre and zoom afterwards, and the rows of the LoggedSearches table. openSearch must come
 * right after the action that started a search, and each receiveResult uses the request of the
 * latest openSearch.
 */
package no.zalnodor.free.turkompisenactivity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import no.zalnodor.free.turkompisenactivity.db.LoggedSearches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The place search the map opens (menu action_search and the route fields), through
 * SearchPlaceActivity and SearchPlaceNameFragment against the backend's /search/geocode.
 */
public class PlaceSearchTest extends AppTestBase {

    /**
     * The MainActivity of the running test, set at each test's start; openSearch reads the
     * activities it started.
     */
    private MainActivity main;
    /**
     * The request of the last search opened; its intent is passed to receiveResult, which lets
     * Robolectric match the result to that request.
     */
    private ShadowActivity.IntentForResult started;

    @Test
    public void pickedPlaceIsLoggedReturnedAndShownOnTheMap() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_search);
        SearchPlaceActivity search = openSearch();
        // Before any pick in this test the card of logged searches is hidden.
        assertEquals(View.GONE, search.findViewById(R.id.search_log_card).getVisibility());

        // The backend answers this text with exactly one row, a building.
        ListView list = search(search, "Skjennungstua", "Skjennungstua");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Bygning i Oslo, Oslo", text(row(list, 0), R.id.description));
        pick(list, 0);

        assertTrue(search.isFinishing());
        // Picking a row finishes the search with RESULT_OK and an intent carrying the place.
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        Intent result = shadowOf(search).getResultIntent();
        // The 1e-9 tolerance asks that lat and lon come through the intent unchanged.
        assertEquals(59.9993, result.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(10.662, result.getDoubleExtra("lon", 0), 1e-9);
        assertEquals(15, result.getIntExtra("zoom", 0));
        assertEquals("Skjennungstua", result.getStringExtra("name"));
        // The default is true, so the assertion also fails when the extra is missing.
        assertFalse(result.getBooleanExtra("your_position", true));
        // This place carries osm id 1001; an address row later returns 0.
        assertEquals(1001, result.getIntExtra("osmid", 0));
        // The Select reads every LoggedSearches row, and a single pick must leave exactly one.
        List<LoggedSearches> logged = new Select().from(LoggedSearches.class).execute();
        assertEquals(1, logged.size());
        assertEquals("Skjennungstua", logged.get(0).name);

        // The map centres on the place and, for its osm id, shows the feature's pop-up (a cafe:
        // its opening hours; the reverse look-up would give the place type instead).
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        // The map's centre is checked only to 1e-3 degrees, looser than the 1e-9 used for the
        // intent.
        MapView map = (MapView) main.findViewById(R.id.mapview);
        assertEquals(59.9993, map.getMapCenter().getLatitude(), 1e-3);
        assertEquals(10.662, map.getMapCenter().getLongitude(), 1e-3);
        assertEquals(15, map.getZoomLevel());
        final TextView subtitle = (TextView) main.findViewById(R.id.miniPopUpSubTitle);
        // The subtitle comes from the backend, so the test waits for it to start with the opening
        // hours.
        waitFor(() -> subtitle.getText().toString().startsWith("Åpningstider i dag"));
        assertEquals("Skjennungstua", ((TextView) main.findViewById(R.id.miniPopUpTitle)).getText().toString());

        // The next opening lists it among the logged searches; picking it again logs no twin.
        shadowOf(main).clickMenuItem(R.id.action_search);
        SearchPlaceActivity again = openSearch();
        // After one pick the log card shows, with that place as its first row.
        assertEquals(View.VISIBLE, again.findViewById(R.id.search_log_card).getVisibility());
        assertEquals("Skjennungstua", text(row((ListView) again.findViewById(R.id.logged_searches_list), 0), R.id.title));
        pick(search(again, "Skjennungstua", "Skjennungstua"), 0);
        // Picking the same place a second time must leave the table at one row.
        assertEquals(1, new Select().from(LoggedSearches.class).execute().size());
    }

    /**
     * Row icons by place type and an address row that goes back to the map with osm id 0.
     */
    @Test
    public void rowsShowTypeIconsAndAddressesGoBackWithoutOsmId() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_search);
        SearchPlaceActivity search = openSearch();

        ListView list = search(search, "vann", "Tryvannshøgda");
        // A type without an icon shows none, also in a row view reused from the lake's row.
        assertNull(((ImageView) list.getAdapter().getView(0, row(list, 1), list).findViewById(R.id.icon)).getDrawable());
        assertEquals("Sognsvann", text(row(list, 1), R.id.title));
        assertEquals("Innsjø i Oslo, Oslo", text(row(list, 1), R.id.description));
        // icon returns the resource id the drawable was created from, so it can be compared with
        // R.drawable values.
        assertEquals(R.drawable.lake_gray, icon(row(list, 1)));

        list = search(search, "holmenkoll", "Holmenkollen");
        // "holmenkoll" gives two rows: the suburb first and the address second.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(R.drawable.suburb_gray, icon(row(list, 0)));
        View address = row(list, 1);
        assertEquals("Holmenkollveien 124B", text(address, R.id.title));
        assertEquals("Vei i Oslo, Oslo", text(address, R.id.description));

        // Clearing the box hides the results again.
        ((EditText) search.findViewById(R.id.search_place_text)).setText("");
        assertEquals(View.GONE, search.findViewById(R.id.card_view).getVisibility());

        list = search(search, "holmenkoll", "Holmenkollen");
        pick(list, 1);
        Intent result = shadowOf(search).getResultIntent();
        // The default is -1, so 0 proves the extra is present with value 0.
        assertEquals(0, result.getIntExtra("osmid", -1));
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        MapView map = (MapView) main.findViewById(R.id.mapview);
        assertEquals(59.9622, map.getMapCenter().getLatitude(), 1e-3);
        assertEquals(10.6721, map.getMapCenter().getLongitude(), 1e-3);
        // The address opens at zoom 17, where the place above opened at 15.
        assertEquals(17, map.getZoomLevel());
    }

    @Test
    public void theWholeTextIsSearched() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_search);
        SearchPlaceActivity search = openSearch();
        // A space reaches the backend as a space, so the address is found.
        search(search, "Holmenkollveien 124B", "Holmenkollveien 124B");

        // No place is named "Skar #2"; cut at the "#", the text would find Skar.
        ((EditText) search.findViewById(R.id.search_place_text)).setText("Skar #2");
        final ListView list = (ListView) search.findViewById(android.R.id.list);
        // The condition is true once the adapter holds no rows, and the progress bar must then be
        // hidden.
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(View.GONE, search.findViewById(R.id.progressbar).getVisibility());
    }

    /**
     * Twelve logged searches are written before the activity starts; the list shows ten, newest
     * first, and a picked one moves to the top.
     */
    @Test
    public void loggedSearchesShowTheTenNewestAndAPickMovesItToTheTop() throws Exception {
        // Each row gets unixTime i * 1000 and lon 10.6 + i / 100; for i = 3 that is time 3000 and
        // lon 10.63.
        for (int i = 1; i <= 12; i++) {
            LoggedSearches logged = new LoggedSearches();
            logged.name = "Sted " + i;
            logged.kommune = "Oslo";
            logged.fylke = "Oslo";
            logged.type = "Topp";
            logged.lat = 60;
            logged.lon = 10.6 + i / 100.0;
            logged.zoom = 15;
            logged.unixTime = i * 1000L;
            logged.save();
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_search);
        SearchPlaceActivity search = openSearch();
        ListView loggedList = (ListView) search.findViewById(R.id.logged_searches_list);
        // Sorted by unixTime, newest first, "Sted 12" leads and "Sted 3" is tenth, so "Sted 1" and
        // "Sted 2" are not shown.
        assertEquals(10, loggedList.getAdapter().getCount());
        assertEquals("Sted 12", text(row(loggedList, 0), R.id.title));
        assertEquals("Sted 3", text(row(loggedList, 9), R.id.title));

        pick(loggedList, 9);
        Intent result = shadowOf(search).getResultIntent();
        assertEquals("Sted 3", result.getStringExtra("name"));
        // 10.6 + 3 / 100.0 gives 10.63 up to double rounding, well inside the 1e-9 tolerance.
        assertEquals(10.63, result.getDoubleExtra("lon", 0), 1e-9);

        // Reopening must list "Sted 3" first and push "Sted 12" to second.
        shadowOf(main).clickMenuItem(R.id.action_search);
        loggedList = (ListView) openSearch().findViewById(R.id.logged_searches_list);
        assertEquals("Sted 3", text(row(loggedList, 0), R.id.title));
        assertEquals("Sted 12", text(row(loggedList, 1), R.id.title));
    }

    /**
     * The "your position" card shows in a field's search only when the planner's other end is not
     * already "Din posisjon".
     */
    @Test
    public void yourPositionCardOnlyForTheFieldWhoseOtherEndIsNotYourPosition() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The directions button opens the planner, whose from and to fields each start a search.
        main.findViewById(R.id.directions_fab).performClick();
        TextView fromField = (TextView) main.findViewById(R.id.route_plan_from_field);
        TextView toField = (TextView) main.findViewById(R.id.route_plan_to_field);

        // A new plan starts at your position.
        toField.performClick();
        // For the to field the other end, from, is "Din posisjon", so no card.
        assertEquals(View.GONE, openSearch().findViewById(R.id.your_position_card).getVisibility());
        fromField.performClick();
        SearchPlaceActivity from = openSearch();
        // For the from field the other end, to, is empty, so the card shows.
        assertEquals(View.VISIBLE, from.findViewById(R.id.your_position_card).getVisibility());
        pick(search(from, "Sognsvann", "Sognsvann"), 0);
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(from).getResultIntent());
        assertEquals("Sognsvann", fromField.getText().toString());

        toField.performClick();
        SearchPlaceActivity to = openSearch();
        // Now the other end is Sognsvann, so the to field offers the card.
        assertEquals(View.VISIBLE, to.findViewById(R.id.your_position_card).getVisibility());
        to.findViewById(R.id.your_position_card).performClick();
        Intent result = shadowOf(to).getResultIntent();
        // The default is false, so only a set extra passes.
        assertTrue(result.getBooleanExtra("your_position", false));
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals("Din posisjon", toField.getText().toString());

        fromField.performClick();
        // With to now at "Din posisjon", the from field's search hides the card.
        assertEquals(View.GONE, openSearch().findViewById(R.id.your_position_card).getVisibility());
    }

    /**
     * getNextStartedActivityForResult takes the next recorded start and returns null when there is
     * none, which would fail at started.intent; building from the same intent gives the search its
     * extras.
     */
    private SearchPlaceActivity openSearch() {
        started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SearchPlaceActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(SearchPlaceActivity.class, started.intent).setup().get();
    }

    // Types the text in the toolbar box and waits for the backend's rows, the first one titled so.
    private static ListView search(Activity activity, String text, final String firstTitle) throws Exception {
        ((EditText) activity.findViewById(R.id.search_place_text)).setText(text);
        // The search result list uses the platform id android.R.id.list.
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The card shows once the backend has answered; the list may still hold the rows of an
        // earlier search with the same text.
        waitFor(() -> activity.findViewById(R.id.card_view).getVisibility() == View.VISIBLE
                && list.getAdapter() != null && list.getAdapter().getCount() > 0
                && firstTitle.equals(text(row(list, 0), R.id.title)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_view).getVisibility());
        return list;
    }

    /**
     * A null convertView makes the adapter build a new row on every call, so rows from repeated
     * calls are separate views.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static void pick(ListView list, int position) {
        // The position is passed as both position and row id.
        list.performItemClick(row(list, position), position, position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }
}
