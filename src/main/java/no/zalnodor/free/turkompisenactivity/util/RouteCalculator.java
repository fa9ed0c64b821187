/*
 * Loads or fetches one route, draws it on the map and fills the sliding route panel with its
 * title, distance, time, heights and an elevation chart. A route comes in through initOfflineTrip
 * or initRoundTrip, which read a saved database row, or through initAndShowKartverketHikingTrip,
 * which asks the backend; its handler parseResponse fills the same fields and calls show itself.
 * After an init, show or update render from these shared fields: addLineToMap decodes routeGeom,
 * addRouteText reads routeProfileCalculator, and zoomToRoute fits the stored bounding box.
 * downloadRoute saves a fetched route as a Trips row.
 */
package no.zalnodor.free.turkompisenactivity.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import cz.msebera.android.httpclient.Header;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

import no.zalnodor.free.turkompisenactivity.R;
import no.zalnodor.free.turkompisenactivity.db.RoundTripsTemp;
import no.zalnodor.free.turkompisenactivity.db.Trips;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.bonuspack.utils.PolylineEncoder;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.PathOverlay;

public class RouteCalculator {

    /**
     * Elevation records as a JSON array; they feed RouteProfileCalculator and are saved as the
     * profile string by downloadRoute.
     */
    private JSONArray routeElevation;
    /**
     * Route length in whole meters; getDistance and addRouteText switch to km above 999.
     */
    private int distance;
    private int hours = 4;
    private int minutes = 33;
    private double maxLat;
    private double maxLon;
    private double minLat;
    private double minLon;
    /**
     * Each init path copies these four from routeProfileCalculator, and addRouteText truncates
     * them to whole meters.
     */
    private double minHeight;
    private double maxHeight;
    private double heightUp;
    private double heightDown;
    private String startName;
    private String endName;
    private GeoPoint startPoint;
    private GeoPoint endPoint;
    /**
     * The overlay last added by addLineToMap; removeRoute removes only this one.
     */
    private PathOverlay line;
    /**
     * Set to true by addLineToMap; after the constructor nothing sets it back to false.
     */
    private boolean isReady;
    private boolean isRoundTrip;
    /**
     * True after either database init and false after a backend fetch; downloadRoute offers saving
     * only when it is false.
     */
    private boolean isOfflineTrip;

    private SlidingUpPanelLayout routeView;
    private Activity context;
    private RouteProfileCalculator routeProfileCalculator;

    private String route;
    /**
     * Encoded route polyline, decoded by addLineToMap and stored unchanged by downloadRoute.
     */
    private String routeGeom;

    private FloatingActionButton locationFab;
    private MapView mapView;
    private ProgressDialog progressDialog;

    /**
     * Only stores the views it drives and loads no route, so an init method must run before show
     * or update.
     */
    public RouteCalculator(Activity context, SlidingUpPanelLayout routeView, FloatingActionButton locationFab, MapView mapView) {
        this.context = context;
        this.mapView = mapView;
        this.locationFab = locationFab;
        this.routeView = routeView;
        this.isReady = false;
    }


    /**
     * Redraws the line and panel text for the current fields without moving the location button or
     * opening the panel, then zooms after 500 ms. new Handler() binds to the calling thread's
     * looper, so this must run on a looper thread such as the UI thread.
     */
    public void update() {
        addLineToMap();
        addRouteText();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                zoomToRoute();
            }
        }, 500);
    }

    /**
     * First display of a route: besides drawing, it pushes the location button down by 74 dp
     * converted to this screen's pixels, opens the panel and zooms after 700 ms. translationYBy
     * adds to the current offset, so every call moves the button down again by the same amount.
     */
    public void show() {
        addLineToMap();
        addRouteText();
        int diff = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 74, context.getResources().getDisplayMetrics());
        locationFab.animate().translationYBy(diff);
        routeView.showPanel();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                zoomToRoute();
            }
        }, 700);
    }

    /**
     * Fills every display field from the Trips row with this id; the row must exist, as its fields
     * are read at once. For a round trip the descent is set to the computed climb, and otherwise
     * to the computed descent.
     */
    public void initOfflineTrip(long tripId) {
        Trips trip = new Select().from(Trips.class).where("Id = ?", tripId).executeSingle();

        routeGeom = trip.routeGeom;
        try {
            routeElevation = new JSONArray(trip.routeProfile);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The cast truncates the stored distance to whole meters, while the profile calculator
        // below gets the unrounded value.
        distance = (int) trip.distance;
        minutes = trip.minutes;
        hours = trip.hours;
        maxLat = trip.maxLat;
        minLat = trip.minLat;
        maxLon = trip.maxLon;
        minLon = trip.minLon;
        startName = trip.startPointName;
        endName = trip.endPointName;
        isRoundTrip = trip.isRoundTrip;
        routeProfileCalculator = new RouteProfileCalculator(routeElevation.toString(), trip.distance);
        maxHeight = routeProfileCalculator.getMaxHeight();
        minHeight = routeProfileCalculator.getMinHeight();
        if (trip.isRoundTrip) {
            heightDown = routeProfileCalculator.getHeightUp();
        } else {
            heightDown = routeProfileCalculator.getHeightDown();
        }
        heightUp = routeProfileCalculator.getHeightUp();
        isOfflineTrip = true;
    }

    /**
     * Same steps as initOfflineTrip but from a RoundTripsTemp row, always as a round trip. Because
     * isOfflineTrip is set, downloadRoute treats the route as already saved.
     */
    public void initRoundTrip(long roundTripId) {
        RoundTripsTemp trip = new Select().from(RoundTripsTemp.class).where("Id = ?", roundTripId).executeSingle();

        routeGeom = trip.routeGeom;
        try {
            routeElevation = new JSONArray(trip.routeProfile);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        distance = (int) trip.distance;
        minutes = trip.minutes;
        hours = trip.hours;
        maxLat = trip.maxLat;
        minLat = trip.minLat;
        maxLon = trip.maxLon;
        minLon = trip.minLon;
        startName = trip.startPointName;
        // Left blank because addRouteText uses only startName in the title when isRoundTrip is
        // true.
        endName = "";
        isRoundTrip = true;
        routeProfileCalculator = new RouteProfileCalculator(routeElevation.toString(), trip.distance);
        maxHeight = routeProfileCalculator.getMaxHeight();
        minHeight = routeProfileCalculator.getMinHeight();
        // Descent is given the climb value here as well, as in initOfflineTrip's round-trip
        // branch.
        heightDown = routeProfileCalculator.getHeightUp();
        heightUp = routeProfileCalculator.getHeightUp();
        isOfflineTrip = true;
    }

    public void getOSMHikingTrip() {
    }

    /**
     * Requests a hiking route between the two points from the backend and shows it if the reply
     * parses. The URL carries start, then end, each as latitude/longitude path segments, e.g.
     * .../hike/60.1/10.5/60.2/10.6. The progress dialog stays open until parseResponse or
     * onFailure closes it, and the points are kept because downloadRoute reads startPoint.
     */
    public void initAndShowKartverketHikingTrip(GeoPoint startPoint, GeoPoint endPoint) {
        isOfflineTrip = false;
        this.endPoint = endPoint;
        this.startPoint = startPoint;
        progressDialog = ProgressDialog.show(context, "", "Lager den perfekte turen...");
        AsyncHttpClient client = new AsyncHttpClient();
        String baseUrl = context.getResources().getString(R.string.backend_url) + "/stifinneren";
        String url = baseUrl + "/route/kartverket/hike/" + startPoint.getLatitude() + "/" + startPoint.getLongitude() + "/" + endPoint.getLatitude() + "/" + endPoint.getLongitude();
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // new String(byte[]) decodes the body with the platform default charset.
                parseResponse(new String(response));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // On failure only the dialog closes and a toast appears, so the fields still hold
                // the previous route, if any.
                progressDialog.dismiss();
                Toast.makeText(context, "Kunne ikke lage turen", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Needs the progressDialog opened by initAndShowKartverketHikingTrip. Any JSONException ends
     * parsing before show(), dismisses the dialog and tells the user.
     */
    private void parseResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            routeGeom = (String) json.get("route_geometry");
            JSONObject routeSummary = (JSONObject) json.get("route_summary");
            // The casts need total_distance as a JSON integer and each boundingBox value as a JSON
            // double.
            distance = (int) routeSummary.get("total_distance");
            startName = (String) routeSummary.get("from_place_name");
            endName = (String) routeSummary.get("to_place_name");

            JSONObject time = (JSONObject) routeSummary.get("time");
            hours = time.getInt("hours");
            minutes = time.getInt("min");

            JSONObject jsonBoundingBox = (JSONObject) routeSummary.get("boundingBox");
            maxLat = (double) jsonBoundingBox.get("maxLat");
            maxLon = (double) jsonBoundingBox.get("maxLon");
            minLat = (double) jsonBoundingBox.get("minLat");
            minLon = (double) jsonBoundingBox.get("minLon");

            routeElevation = (JSONArray) json.get("elev_geometry");
            // The fresh meter distance is passed here, so the chart's x values switch to km above
            // 999 m, matching the panel text.
            routeProfileCalculator = new RouteProfileCalculator(routeElevation.toString(), distance);
            maxHeight = routeProfileCalculator.getMaxHeight();
            minHeight = routeProfileCalculator.getMinHeight();
            heightDown = routeProfileCalculator.getHeightDown();
            heightUp = routeProfileCalculator.getHeightUp();

            // Correcting polyline geometry
            PolylineEncoder polylineEncoder = new PolylineEncoder();
            // Each decoded point has both coordinates divided by 10 and is re-encoded with the
            // same precision; e.g. a decoded 601.5, 105.2 becomes 60.15, 10.52. addLineToMap and
            // downloadRoute then use this re-encoded string.
            ArrayList<GeoPoint> polyline = polylineEncoder.decode(routeGeom, 10, false);
            ArrayList<GeoPoint> polylineCorrected = new ArrayList<GeoPoint>(polyline.size());

            GeoPoint p;
            for (int i = 0; i < polyline.size(); i++) {
                p = polyline.get(i);
                Double newLat = p.getLatitude() / 10;
                Double newLon = p.getLongitude() / 10;
                GeoPoint pCorrect = new GeoPoint(newLat, newLon);
                polylineCorrected.add(pCorrect);
            }
            routeGeom = polylineEncoder.encode(polylineCorrected, 10);

            progressDialog.dismiss();
            show();

        } catch (JSONException e) {
            progressDialog.dismiss();
            Toast.makeText(context, "Kunne ikke lage turen", Toast.LENGTH_SHORT).show();
        }
    }

    public void getOSMSkiingTrip() {
    }

    public void getKartverketSkiingTrip() {
    }

    /**
     * Returns kilometres, e.g. 2400 m gives 2.4, while the log line prints the raw meter count.
     */
    public double getDistance() {
        double distKm = distance / 1000.0;
        Log.i("distkm: ", Integer.toString(distance));
        return distKm;
    }

    /**
     * Decodes routeGeom and adds its points in order to a new red PathOverlay with an 8-pixel
     * stroke, then appends the overlay to the map and redraws. Each call adds another overlay and
     * replaces line, so an earlier overlay stays on the map unless removeRoute ran first.
     */
    private void addLineToMap() {
        line = new PathOverlay(Color.RED, context);
        Paint linePaint = line.getPaint();
        linePaint.setStrokeWidth(8);
        line.setPaint(linePaint);

        PolylineEncoder polylineEncoder = new PolylineEncoder();
        ArrayList<GeoPoint> polyline = polylineEncoder.decode(routeGeom, 10, false);
        ArrayList<GeoPoint> polylineCorrected = new ArrayList(polyline.size());
        GeoPoint p;

        for (int i = 0; i < polyline.size(); i++) {
            p = polyline.get(i);
            line.addPoint(p);
        }
        mapView.getOverlays().add(line);
        mapView.invalidate();

        isReady = true;
    }

    /**
     * Looks up every view inside routeView by id, so the panel layout must contain them all. The
     * title reads "Rundtur fra <start>" for a round trip and "<start> til <end>" otherwise.
     */
    private void addRouteText() {

        Toolbar toolbar = (Toolbar) routeView.findViewById(R.id.route_toolbar);
        if (isRoundTrip) {
            toolbar.setTitle("Rundtur fra " + startName);
        } else {
            toolbar.setTitle(startName + " til " + endName);
        }

        TextView distanceView = (TextView) routeView.findViewById(R.id.distance);
        // Over 999 m the distance is shown in km, rounded half-up to one decimal as in the trip
        // detail view: 2400 m shows as "2.4 km".
        if (distance > 999) {
            distanceView.setText(Double.toString(new BigDecimal(distance / 1000.0).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue()) + " km");
        } else {
            distanceView.setText(Integer.toString(distance) + " m");
        }

        TextView timeView = (TextView) routeView.findViewById(R.id.time);
        // With hours 2 and minutes 30 this gives "ca 2:30", with 2 and 5 "ca 2:05". With no hours
        // only minutes are shown.
        if (hours > 0) {
            if (minutes > 0) {
                timeView.setText("ca " + Integer.toString(hours) + ":" + (minutes < 10 ? "0" : "") + Integer.toString(minutes));
            } else {
                // Whole hours with zero minutes show as, e.g., "ca 3 t".
                timeView.setText("ca " + Integer.toString(hours) + " t");
            }
        } else {
            timeView.setText("ca " + Integer.toString(minutes) + " min");
        }

        LineChartView elevProfile = (LineChartView) routeView.findViewById(R.id.elev_profile);

        TextView minHeightView = (TextView) routeView.findViewById(R.id.min_height);
        // The int cast cuts heights to whole meters, e.g. 123.9 shows as "123 m".
        minHeightView.setText(Integer.toString((int) minHeight) + " m");
        TextView maxHeightView = (TextView) routeView.findViewById(R.id.max_height);
        maxHeightView.setText(Integer.toString((int) maxHeight) + " m");
        TextView heightUpView = (TextView) routeView.findViewById(R.id.height_up);
        heightUpView.setText(Integer.toString((int) heightUp) + " m");
        TextView heightDownView = (TextView) routeView.findViewById(R.id.height_down);
        heightDownView.setText(Integer.toString((int) heightDown) + " m");

        // Reads routeProfileCalculator, so an init method or parseResponse must already have set
        // it.
        Line line = new Line(routeProfileCalculator.getValues()).setColor(context.getResources().getColor(R.color.colorPrimary)).setCubic(true);
        line.setHasPoints(false);
        line.setFilled(true);
        List<Line> lines = new ArrayList<Line>();
        lines.add(line);
        LineChartData data = new LineChartData();
        data.setLines(lines);

        Axis axisX = new Axis();
        Axis axisY = new Axis();
        // The axis name follows the same 999 m threshold that RouteProfileCalculator uses to plot
        // x in km.
        if (distance > 999) {
            axisX.setName("Avstand i km");
        } else {
            axisX.setName("Avstand i meter");
        }
        axisY.setName("m.o.h");
        data.setAxisYLeft(axisY);
        data.setAxisXBottom(axisX);

        elevProfile.setInteractive(false);
        elevProfile.setLineChartData(data);

        // The vertical range runs from the lowest point to 10% of the height span above the
        // highest; e.g. min 100 and max 300 give 100 to 320. The other sides keep the chart's
        // computed maximum viewport.
        double heightMargin = (maxHeight - minHeight) * 0.1;
        Viewport v = new Viewport(elevProfile.getMaximumViewport());
        v.bottom = (float) minHeight;
        v.top = (float) (maxHeight + heightMargin);

        elevProfile.setMaximumViewport(v);
        elevProfile.setCurrentViewport(v);
    }

    public boolean isReady() {
        return isReady;
    }

    /**
     * Takes only the overlay held in line off the map and does not itself redraw the map.
     */
    public void removeRoute() {
        mapView.getOverlays().remove(line);
    }

    public void zoomToRoute() {

        // The corners are passed as north, east, south, west, from the values the last init or
        // parseResponse stored.
        BoundingBoxE6 boundingBox = new BoundingBoxE6(maxLat, maxLon, minLat, minLon);
        mapView.zoomToBoundingBox(boundingBox);

    }

    /**
     * For a backend route, opens a dialog and, on confirm, saves the current fields as a new Trips
     * row; a route loaded from the database only gets an already-downloaded notice. The row's
     * start coordinates come from startPoint, which only initAndShowKartverketHikingTrip sets.
     */
    public void downloadRoute() {
        if (!isOfflineTrip) {

            final View view = context.getLayoutInflater().inflate(R.layout.download_route_dialog, null);
            boolean wrapInScrollView = true;
            new MaterialDialog.Builder(context)
                    .title(R.string.dialog_title)
                    .customView(view, wrapInScrollView)
                    .negativeText(R.string.cancel)
                    .positiveText(R.string.download_button)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {

                            List<Trips> trips = new Select().from(Trips.class).execute();
                            int tripId = trips.size();

                            Trips trip = new Trips();
                            // areaid is a random value from 0 to 99999 inclusive.
                            trip.areaid = randInt(0, 99999);
                            trip.routeGeom = routeGeom;
                            trip.startPointName = startName;
                            trip.endPointName = endName;
                            trip.isRoundTrip = false;
                            trip.routeProfile = routeElevation.toString();
                            trip.maxLat = maxLat;
                            trip.minLat = minLat;
                            trip.maxLon = maxLon;
                            trip.minLon = minLon;
                            trip.startLat = startPoint.getLatitude();
                            trip.startLon = startPoint.getLongitude();
                            trip.distance = distance;
                            trip.hours = hours;
                            trip.minutes = minutes;

                            // save writes the row through ActiveAndroid, and the toast follows
                            // whether or not the map checkbox is ticked.
                            trip.save();

                            CheckBox includeMap = (CheckBox) view.findViewById(R.id.include_map);
                            if (includeMap.isChecked()) {


                            }
                            Toast toast = Toast.makeText(context, "Turen er lagret for offline bruk", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    })
                    .build()
                    .show();
        } else {
            new MaterialDialog.Builder(context)
                    .title(R.string.already_downloaded_dialog_title)
                    .content(R.string.already_downloaded_dialog_text)
                    .positiveText(R.string.ok)
                    .show();
        }
    }

    /**
     * Returns a uniformly random int in [min, max]; e.g. (0, 99999) calls nextInt(100000) and adds
     * 0. max must be at least min, and max - min + 1 must fit in an int.
     */
    public static int randInt(int min, int max) {

        Random rand = new Random();

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        int randomNum = rand.nextInt((max - min) + 1) + min;

        return randomNum;
    }
}
