/*
 * Shows the details of one stored trip and lets the user pick it. The activity reads a trip id
 * from its intent, decides whether it names a saved trip or a temporary round trip, and hands both
 * facts to an embedded fragment as arguments. The fragment loads that record from the database in
 * onCreateView. It then fills a map image, the title, distance, time and height labels, and draws
 * an elevation chart from the stored profile. Its button ends the activity with a result carrying
 * the id back to the caller, under a key that depends on the kind of trip.
 */
package no.zalnodor.free.turkompisenactivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

import no.zalnodor.free.turkompisenactivity.db.RoundTripsTemp;
import no.zalnodor.free.turkompisenactivity.db.Trips;
import no.zalnodor.free.turkompisenactivity.util.RouteProfileCalculator;

import org.json.JSONArray;
import org.json.JSONException;

public class TripDetailViewActivity extends ActionBarActivity {

    /**
     * Database id of the trip to show: a row id in the saved trips table when isOfflineTrip is
     * true, otherwise a row id in the temporary round-trip table.
     */
    long tripId;
    private boolean isOfflineTrip = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_detail_view);
        PlaceholderFragment fragment;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        try {
            // A tripId of 0, which is also the default when the extra is absent, means no saved
            // trip was passed. The id is then read from roundTripId instead, and the record is
            // looked up as a temporary round trip.
            tripId = getIntent().getLongExtra("tripId", 0);
            if(tripId == 0){
                tripId = getIntent().getLongExtra("roundTripId", 0);
                isOfflineTrip = false;
                fragment = PlaceholderFragment.newInstance(isOfflineTrip, tripId);
            }else{
                isOfflineTrip = true;
                fragment = PlaceholderFragment.newInstance(isOfflineTrip, tripId);
            }
        }catch(Exception e){
            // If reading the intent throws, the fragment gets no arguments and keeps its defaults:
            // tripId 0 and isOfflineTrip true.
            fragment = new PlaceholderFragment();
        }
        // On recreation the fragment manager restores the fragment it already holds, so the one
        // built above is only added on first creation; adding it again would stack a second copy
        // in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items, so the action bar carries only the up arrow
        // enabled in onCreate.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The up arrow behaves like the back key; no result is set on this path, unlike the
            // fab in the fragment.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * Argument keys; onCreate reads back the values that newInstance stores under them.
         */
        private static final String ARG_IS_OFFLINE_TRIP = "isOfflineTrip";
        private static final String ARG_TRIP_ID = "tripId";

        private boolean isOfflineTrip = true;
        long tripId;

        /**
         * Copies of the loaded record's fields, filled at the start of onCreateView before any
         * view is populated.
         */
        private double distance;
        private int hours;
        private int minutes;
        private String startPointName;
        private String endPointName;
        private double startLat;
        private double startLon;
        private String routeGeom;
        private String routeProfile;
        private boolean isRoundTrip;

        /**
         * Empty constructor the framework needs to recreate the fragment; it leaves tripId at 0
         * and isOfflineTrip at true until arguments are read.
         */
        public PlaceholderFragment() {
        }

        /**
         * Both values go into the argument bundle, so they survive the fragment being recreated
         * and are restored in onCreate.
         */
        public static PlaceholderFragment newInstance(boolean isOfflineTrip, long tripId) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putBoolean(ARG_IS_OFFLINE_TRIP, isOfflineTrip);
            args.putLong(ARG_TRIP_ID, tripId);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without arguments the field values stay as they are, including any set through the
            // setters below.
            if (getArguments() != null) {
                isOfflineTrip = getArguments().getBoolean(ARG_IS_OFFLINE_TRIP);
                tripId = getArguments().getLong(ARG_TRIP_ID);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_trip_detail_view, container, false);

            FloatingActionButton locationFab = (FloatingActionButton) rootView. findViewById(R.id.open_trip_fab);
            locationFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The two kinds of trip are returned under different keys and types: a saved
                    // trip as a String under tripId, a round trip as a long under roundTripId. The
                    // caller must read each with the matching getter.
                    if(isOfflineTrip){
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("tripId", String.valueOf(tripId));
                        getActivity().setResult(Activity.RESULT_OK, returnIntent);
                        getActivity().finish();
                    }else {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("roundTripId", tripId);
                        getActivity().setResult(Activity.RESULT_OK, returnIntent);
                        getActivity().finish();
                    }

                }
            });


            // Both branches copy the same fields, so the rest of the method need not know which
            // table the trip came from. A temporary round trip has no end point, so it is forced
            // to count as a round trip with an empty end name.
            if (isOfflineTrip) {
                Trips trip = new Select().from(Trips.class).where("Id = ?", tripId).executeSingle();
                isRoundTrip = trip.isRoundTrip;
                distance = trip.distance;
                hours = trip.hours;
                minutes = trip.minutes;
                startPointName = trip.startPointName;
                endPointName = trip.endPointName;
                routeGeom = trip.routeGeom;
                routeProfile = trip.routeProfile;
                startLat = trip.startLat;
                startLon = trip.startLon;
            } else {
                RoundTripsTemp trip = new Select().from(RoundTripsTemp.class).where("Id = ?", tripId).executeSingle();
                isRoundTrip = true;
                distance = trip.distance;
                hours = trip.hours;
                minutes = trip.minutes;
                startPointName = trip.startPointName;
                endPointName = "";
                routeGeom = trip.routeGeom;
                routeProfile = trip.routeProfile;
                startLat = trip.startLat;
                startLon = trip.startLon;
            }
            //Display image
            ImageView mapImage = (ImageView) rootView.findViewById(R.id.map_image);

            final String url;
            // The image URL asks the static map service for a 600x400 PNG that draws the route
            // geometry as a path, plus a pin at the start coordinate given longitude first. The
            // geometry is URL-encoded because it sits inside the path segment.
            if (isRoundTrip) {
                url = "http://api.tiles.mapbox.com/v4/YOUR_MAP_ID/path-3+f44+f44(" + URLEncoder.encode(routeGeom) + "),"
                        + "pin-m-circle-stroked+03A9F4(" + Double.toString(startLon) + "," + Double.toString(startLat) + ")"
                        + "/auto/600x400.png?access_token="
                        + "YOUR_MAPBOX_ACCESS_TOKEN";
            } else {
                url = "http://api.tiles.mapbox.com/v4/YOUR_MAP_ID/path-3+f44+f44("+URLEncoder.encode(routeGeom)+"),"
                       +"pin-m-circle-stroked+03A9F4("+ Double.toString(startLon) + "," + Double.toString(startLat) + ")"
                       +"/auto/600x400.png?access_token="
                       + "YOUR_MAPBOX_ACCESS_TOKEN";
            }
            // fit and centerCrop scale the downloaded image to the view's measured size, cropping
            // any overflow instead of leaving bars.
            Picasso.with(getActivity())
                .load(url)
                .fit()
                .centerCrop()
                .into(mapImage);

            TextView title = (TextView) rootView.findViewById(R.id.title);
            if (isRoundTrip) {
                title.setText("Rundtur fra " + startPointName);
            } else {
                title.setText(startPointName + " til " + endPointName);
            }

            TextView distanceLabel = ((TextView) rootView.findViewById(R.id.distance));
            TextView timeLabel = ((TextView) rootView.findViewById(R.id.time));
            TextView heightUpLabel = ((TextView) rootView.findViewById(R.id.height_up));
            TextView heightDownLabel = ((TextView) rootView.findViewById(R.id.height_down));
            TextView minHeightLabel = ((TextView) rootView.findViewById(R.id.min_height));
            TextView maxHeightLabel = ((TextView) rootView.findViewById(R.id.max_height));
            // Distance is taken as metres. Above 999 it is shown in kilometres rounded half up to
            // one decimal, so 1234 gives 1.2 km and 1250 gives 1.3 km. Up to 999 the value is cut
            // to whole metres, so 999.7 gives 999 m.
            if (distance > 999) {
                BigDecimal bigDecDistance = new BigDecimal(distance / 1000).setScale(1, BigDecimal.ROUND_HALF_UP);
                Double truncatedDistance = bigDecDistance.doubleValue();
                distanceLabel.setText(Double.toString(truncatedDistance) + " km");
            } else {
                distanceLabel.setText(Integer.toString((int) distance) + " m");
            }
            // Examples: 2 h 5 min gives "ca 2:05" (minutes are zero-padded), 2 h 0 min gives
            // "ca 2 t", 0 h 45 min gives "ca 45 min".
            if (hours > 0) {
                if (minutes > 0) {
                    timeLabel.setText("ca " + Integer.toString(hours) + ":" + (minutes < 10 ? "0" : "") + Integer.toString(minutes));
                } else {
                    timeLabel.setText("ca " + Integer.toString(hours) + " t");
                }
            } else {
                timeLabel.setText("ca " + Integer.toString(minutes) + " min");
            }


            LineChartView elevProfile = (LineChartView) rootView.findViewById(R.id.elev_profile);

            // The stored profile is parsed as a JSON array and passed to the calculator in string
            // form together with the distance; the calculator supplies both the height figures and
            // the chart points.
            JSONArray routeElevation = null;
            try {
                routeElevation = new JSONArray(routeProfile);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            RouteProfileCalculator routeProfileCalculator = new RouteProfileCalculator(routeElevation.toString(), distance);


            // The int cast cuts heights to whole metres rather than rounding them, so 412.9 shows
            // as 412 m.
            minHeightLabel.setText(Integer.toString((int) routeProfileCalculator.getMinHeight()) + " m");
            maxHeightLabel.setText(Integer.toString((int) routeProfileCalculator.getMaxHeight()) + " m");
            heightUpLabel.setText(Integer.toString((int) routeProfileCalculator.getHeightUp()) + " m");
            heightDownLabel.setText(Integer.toString((int) routeProfileCalculator.getHeightDown()) + " m");


            // The elevation profile is drawn as one cubic, filled line in the primary colour,
            // without point markers.
            Line line = new Line(routeProfileCalculator.getValues()).setColor(getActivity().getResources().getColor(R.color.colorPrimary)).setCubic(true);
            line.setHasPoints(false);
            line.setFilled(true);

            List<Line> lines = new ArrayList<Line>();
            lines.add(line);

            LineChartData data = new LineChartData();
            data.setLines(lines);

            //Create axis
            Axis axisX = new Axis();
            Axis axisY = new Axis();
            // The x-axis title switches at the same 999 threshold as the distance label.
            if (distance > 999) {
                axisX.setName("Avstand i km");
            } else {
                axisX.setName("Avstand i meter");
            }
            axisY.setName("m.o.h");

            data.setAxisYLeft(axisY);
            data.setAxisXBottom(axisX);

            // Turning interaction off keeps touch gestures from zooming or scrolling the chart
            // away from the viewport set below.
            elevProfile.setInteractive(false);
            elevProfile.setLineChartData(data);

            //Viewport
            double heightMargin = (float) (routeProfileCalculator.getMaxHeight() - routeProfileCalculator.getMinHeight()) * 0.1; //Add 10% to max height
            // The viewport starts from the chart's computed maximum and replaces only its vertical
            // range. The bottom is the minimum height and the top is the maximum plus 10 % of the
            // height span, so heights from 100 to 600 give a margin of 50 and a range of 100 to
            // 650.
            Viewport v = new Viewport(elevProfile.getMaximumViewport());
            v.bottom = (float) (routeProfileCalculator.getMinHeight());
            v.top = (float) (routeProfileCalculator.getMaxHeight() + heightMargin);
            // Setting both the maximum and the current viewport makes this range the one shown, as
            // well as the largest one allowed.
            elevProfile.setMaximumViewport(v);
            elevProfile.setCurrentViewport(v);

            return rootView;
        }

        /**
         * The setters change the fields directly, but onCreate overwrites both whenever the
         * fragment has arguments. They therefore only take effect on a fragment built without
         * newInstance, and only if called before onCreateView loads the record.
         */
        public void setTripId(long tripId) {
            this.tripId = tripId;
        }

        public void setIsOfflineTrip(boolean isOfflineTrip) {
            this.isOfflineTrip = isOfflineTrip;
        }
    }
}
