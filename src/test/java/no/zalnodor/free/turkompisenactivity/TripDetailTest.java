/*
 * Opens TripDetailViewActivity with either a tripId or a roundTripId extra and checks the title,
 * distance, time and height texts it derives from the stored row and its elevation profile. Rows
 * are saved first because the activity gets only the id; trip fills a Trips row with the shared
 * profile and geometry. The open button finishes the activity and returns the id under the key it
 * came with: a string for tripId and a long for roundTripId.
 */
package no.zalnodor.free.turkompisenactivity;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import lecho.lib.hellocharts.view.LineChartView;

import no.zalnodor.free.turkompisenactivity.db.RoundTripsTemp;
import no.zalnodor.free.turkompisenactivity.db.Trips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * TripDetailViewActivity for a saved trip (tripId) and for a round trip (roundTripId).
 */
public class TripDetailTest extends AppTestBase {

    // Heights 100, 160, 130, 190: 120 m up, 30 m down.
    private static final String PROFILE = "[{\"distance\":0,\"elev\":100},{\"distance\":500,\"elev\":160},"
            + "{\"distance\":900,\"elev\":130},{\"distance\":1250,\"elev\":190}]";

    @Test
    public void savedTripShowsItsFiguresAndReturnsItsId() {
        Trips trip = trip(false, 1250, 2, 5);
        trip.endPointName = "Ullevålseter";
        trip.save();

        TripDetailViewActivity detail = open("tripId", trip.getId());
        assertEquals("Sognsvann til Ullevålseter", text(detail, R.id.title));
        // 1250 m is shown in km to one decimal as 1.3 km, and 2 h 5 min is shown as ca 2:05, with
        // the minutes padded to two digits.
        assertEquals("1.3 km", text(detail, R.id.distance));
        assertEquals("ca 2:05", text(detail, R.id.time));
        assertEquals("100 m", text(detail, R.id.min_height));
        assertEquals("190 m", text(detail, R.id.max_height));
        assertEquals("120 m", text(detail, R.id.height_up));
        assertEquals("30 m", text(detail, R.id.height_down));
        LineChartView chart = (LineChartView) detail.findViewById(R.id.elev_profile);
        // The fourth profile point, at 1250 m, sits at x = 1.25, so the chart's x axis is in km.
        assertEquals(1.25f, chart.getLineChartData().getLines().get(0).getValues().get(3).getX(), 1e-6);

        detail.findViewById(R.id.open_trip_fab).performClick();
        assertTrue(detail.isFinishing());
        assertEquals(String.valueOf(trip.getId()), shadowOf(detail).getResultIntent().getStringExtra("tripId"));
    }

    @Test
    public void roundTripsShowTheirTitleShortDistancesAndWholeHours() {
        RoundTripsTemp loop = new RoundTripsTemp();
        loop.startPointName = "Sognsvann";
        loop.routeProfile = PROFILE;
        loop.routeGeom = "_p~iF~ps|U";
        loop.distance = 850.7;
        loop.minutes = 45;
        loop.save();

        TripDetailViewActivity detail = open("roundTripId", loop.getId());
        assertEquals("Rundtur fra Sognsvann", text(detail, R.id.title));
        // 850.7 m, under one km, is shown in whole metres with the fraction dropped: 850 m, not
        // 851.
        assertEquals("850 m", text(detail, R.id.distance));
        assertEquals("ca 45 min", text(detail, R.id.time));
        assertEquals("120 m", text(detail, R.id.height_up));
        assertEquals("30 m", text(detail, R.id.height_down));
        detail.findViewById(R.id.open_trip_fab).performClick();
        assertEquals(loop.getId().longValue(), shadowOf(detail).getResultIntent().getLongExtra("roundTripId", 0));

        // A saved Trips row marked as a round trip gets the same Rundtur title as a RoundTripsTemp
        // row, and with 0 minutes the time shows only the hours, ca 2 t.
        Trips saved = trip(true, 3000, 2, 0);
        saved.save();
        detail = open("tripId", saved.getId());
        assertEquals("Rundtur fra Sognsvann", text(detail, R.id.title));
        assertEquals("3.0 km", text(detail, R.id.distance));
        assertEquals("ca 2 t", text(detail, R.id.time));
    }

    private static Trips trip(boolean roundTrip, double distance, int hours, int minutes) {
        Trips trip = new Trips();
        trip.startPointName = "Sognsvann";
        trip.isRoundTrip = roundTrip;
        trip.routeProfile = PROFILE;
        trip.routeGeom = "_p~iF~ps|U";
        trip.distance = distance;
        trip.hours = hours;
        trip.minutes = minutes;
        return trip;
    }

    private static TripDetailViewActivity open(String key, long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TripDetailViewActivity.class);
        // The id is put as a long, and the key alone tells the activity which table to read.
        intent.putExtra(key, id);
        return Robolectric.buildActivity(TripDetailViewActivity.class, intent).setup().get();
    }

    private static String text(TripDetailViewActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
