/*
 * Runs the main online map screen: it builds a tiled map with scale bar, coordinate, location, tap
 * and move overlays, and lets the user switch between tour, ski and two aerial hybrid layers. A
 * confirmed tap sends the visible bounding box and tapped point to the backend, fills a sliding
 * place panel from the first hit, and falls back to a reverse lookup when that hit cannot be
 * parsed. From the panel or the direction button the user opens a route planning panel, and the
 * route is then handed to a RouteCalculator or to activities started for a result, which
 * onActivityResult feeds back in by request code. Location following depends on the bound
 * LocationService, a broadcast receiver and a tracking flag kept in preferences, which the
 * location button and the lifecycle methods start and stop together. The map centre, zoom and map
 * type are saved in onPause and restored in onResume, and map download requests are posted to the
 * backend and stored as Area rows.
 */
package no.zalnodor.free.turkompisenactivity.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.IconTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.appyvet.rangebar.RangeBar;
import com.cocosw.bottomsheet.BottomSheet;
import com.flurry.android.FlurryAgent;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.enums.SnackbarType;
import com.parse.PushService;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import no.zalnodor.free.turkompisenactivity.DownloadableMapsActivity;
import no.zalnodor.free.turkompisenactivity.MainActivity;
import no.zalnodor.free.turkompisenactivity.OfflineContentActivity;
import no.zalnodor.free.turkompisenactivity.R;
import no.zalnodor.free.turkompisenactivity.RoundTripRouteActivity;
import no.zalnodor.free.turkompisenactivity.SearchPlaceActivity;
import no.zalnodor.free.turkompisenactivity.UploadImageActivity;
import no.zalnodor.free.turkompisenactivity.db.Area;
import no.zalnodor.free.turkompisenactivity.overlays.MapOverlay;
import no.zalnodor.free.turkompisenactivity.overlays.ZalnodorCoordinateOverlay;
import no.zalnodor.free.turkompisenactivity.overlays.ZalnodorLocationOverlay;
import no.zalnodor.free.turkompisenactivity.overlays.ZalnodorScaleBarOverlay;
import no.zalnodor.free.turkompisenactivity.util.ActivityTypes;
import no.zalnodor.free.turkompisenactivity.util.ConnectionDetector;
import no.zalnodor.free.turkompisenactivity.util.Connectivity;
import no.zalnodor.free.turkompisenactivity.util.Constants;
import no.zalnodor.free.turkompisenactivity.util.MiniPopUpView;
import no.zalnodor.free.turkompisenactivity.util.PeopleTypes;
import no.zalnodor.free.turkompisenactivity.util.RouteCalculator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.bonuspack.overlays.MapEventsOverlay;
import org.osmdroid.bonuspack.overlays.MapEventsReceiver;
import org.osmdroid.bonuspack.overlays.Polygon;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.TilesOverlay;

public class OnlineMapFragment extends Fragment implements MapEventsReceiver  {

    private static final String ARG_SECTION_NUMBER = "section_number";

    private static final String TAG = "BroadcastTest";
    /**
     * The four MAPTYPE values are what onPause writes under "maptype" and onResume reads back.
     * They differ from chosenMapType, which counts 0 to 3 in the same order, so saving turns 0
     * into 1, 1 into 2, 2 into 3 and anything else into 4.
     */
    private final static int MAPTYPE_TURKART = 1;
    private final static int MAPTYPE_SKIKART = 2;
    private final static int MAPTYPE_TURORTHO = 3;
    private final static int MAPTYPE_SKIORTHO = 4;
    /**
     * Preferences file holding the last map centre as E6 integers, the zoom level and the map
     * type. onPause writes it and onResume reads it.
     */
    public static final String PREFS_NAME = "OnlineMapPrefs";

    /**
     * Preferences file whose "trackingEnabled" flag records whether location following is on. The
     * location button, the broadcast receiver, onPause, onResume and onDestroy all read or write
     * it, so it is the one shared switch for following.
     */
    public static final String PREFS_NAME_TRACKING = "LocationTracking";

    /**
     * Preferences file whose boolean "pro" flag unlocks the aerial hybrid layers and lets map
     * downloads go ahead without download tokens.
     */
    public static final String INAPP_SUBSCRIPTION = "InAppSubscription";


    /**
     * Request codes for startActivityForResult. onActivityResult tells results apart only by these
     * values, so each must stay distinct from the others.
     */
    private static final int GET_PLAN_ROUTE_FROM_FIELD = 9996;
    private static final int GET_PLAN_ROUTE_TO_FIELD = 9995;
    private static final int SHOW_MAP_AREA = 9998;
    private static final int SHOW_ROUNDTRIP = 9997;
    private static final int SHOW_OFFLINE_TRIP = 9999;
    private static final int SHOW_PURCHASE_DIALOG = 9994;

    private TextView routePlanFromField;
    private TextView routePlanToField;
    private TextView routePlanRoundtripFromField;
    /**
     * True while the place panel is slid up. It keeps the panel from sliding up a second time,
     * which would move the panel and both buttons by another panel height. It also tells the
     * direction button whether to route to the shown place.
     */
    private boolean isMiniPopUpViewShowing = false;
    /**
     * Set by the connection callbacks and cleared in onStop after unbinding, so unbindService is
     * only called while a binding is live.
     */
    boolean mBound = false;
    /**
     * Null until onServiceConnected runs after the bind in onStart. The button handlers and route
     * calculation read the device location through it.
     */
    LocationService mService;

    private Sensor sensor;
    private SensorManager sensorManager;
    private AlertDialog shareTripAlert;
    private AlertDialog sharePlaceAlert;
    private View sharePlaceRootView;
    private FloatingActionButton directionFab;

    private IconTextView simpleRouteButton;
    private IconTextView roundTripRouteButton;
    private LinearLayout roundTrip;
    private GridLayout simpleTrip;
    private LinearLayout routeResult;
    private Toolbar routeResultToolbar;
    private Toolbar routePlanToolbar;
    private FrameLayout routePlanMainLayout;
    Snackbar snackbar;

    /**
     * Start and end coordinates for a route, written by search results, detail dialogs and the
     * direction button and read when a route is calculated. The start pair is only used while
     * startRouteAtYourPosition is false, and the end pair only while endRouteAtYourPosition is
     * false.
     */
    private double routePlanFromLat;
    private double routePlanFromLon;
    private double routePlanToLat;
    private double routePlanToLon;

    private LinearLayout saveMapButton;
    private LinearLayout saveMapButtonRow;
    private LinearLayout saveMapCancelButton;
    private RelativeLayout saveMapInfoLayout;

    /**
     * 0 means tour map, 1 ski map, 2 aerial with tour labels and 3 aerial with ski labels. The
     * switchTo methods set it, and the map type sheet, onPause and the download controls read it;
     * values above 1 mean an aerial base is showing.
     */
    private int chosenMapType = 0;
    private ITileSource norkartAerialTileSource;
    private MapView mapView;
    private ItemizedOverlay<OverlayItem> myLocationOverlay;
    private ItemizedOverlay<OverlayItem> mMyLocationOverlay;
    private ResourceProxy mResourceProxy;
    private ITileSource skiTileSource;
    private ITileSource skiTileSourceKartverket;
    private ITileSource skiHybridTileSource;
    private ITileSource skiHybridTileSourceKartverket;
    private ITileSource turHybridTileSourceKartverket;
    private ITileSource turHybridTileSource;
    private ITileSource turTileSource;
    private ITileSource turTileSourceKartverket;
    /**
     * Label layers drawn over the aerial base in the hybrid modes. removeAllHybridLayers runs
     * before each switch, so at most one of the four is in the overlay list at a time.
     */
    TilesOverlay hybridTurOverlay;
    TilesOverlay hybridSkiOverlay;
    TilesOverlay hybridTurOverlayKartverket;
    TilesOverlay hybridSkiOverlayKartverket;

    /**
     * Paint for the location circle; onCreateView gives it zero alpha and anti-aliasing.
     */
    protected final Paint mCirclePaint = new Paint();
    private ZalnodorLocationOverlay zalnodorLocationOverlay;
    private ZalnodorScaleBarOverlay zalnodorScaleBarOverlay;
    private ZalnodorCoordinateOverlay zalnodorCoordinateOverlay;

    private FrameLayout placeInfo;

    /**
     * Set when the map was centred from a search or offline area result, so that the onResume that
     * follows keeps that position instead of restoring the saved one. onResume clears it again.
     */
    private boolean isPositionFromSearch = false;
    /**
     * Holds the title and coordinates of the place in the panel; the direction button reads them
     * to use the place as the route end.
     */
    MiniPopUpView miniPopUpView = new MiniPopUpView();
    AlertDialog infoAlert;

    /**
     * A new instance is made for each route shown. The route toolbar actions and result handlers
     * call it and expect a route to have been shown first.
     */
    public RouteCalculator routeCalculator;
    /**
     * Speed divisors for calcRouteTime, keyed by the exact spinner labels. Every people label maps
     * to 1, so only the activity label changes the result.
     */
    Map<String, Integer> activityTypes =new HashMap<String, Integer>();
    Map<String, Integer> peopleTypes =new HashMap<String, Integer>();

    private Button saveMapInfoText;
    private TextView saveMapButtonText;

    /**
     * Controls whether the search, download and map type actions are visible when the options menu
     * is built.
     */
    private boolean showActions = true;

    /**
     * Route workflow state. While it is SHOWINGROUTE, the place panel hides and restores the route
     * result panel, and new route results ask before replacing the current route.
     */
    private ROUTESTATE routeState;
    private ROUTETYPE routeType;

    private Polygon circle;
    private Menu menu;

    /**
     * Name and id of the place whose panel last offered image sharing. passOnChosenImage sends
     * both with the picture the user picks.
     */
    private String shareImageName;
    private int shareImageOSMid;
    private SlidingUpPanelLayout mLayout;
    private FloatingActionButton locationFab;
    private Intent intent;
    /**
     * Whether the route starts or ends at the device position rather than at the stored
     * coordinates. resetRouting sets the start flag true and the end flag false.
     */
    private boolean startRouteAtYourPosition = true;
    private boolean endRouteAtYourPosition = false;

    private AlertDialog mapTypeAlert;
    private String fromPlaceName;
    private String toPlaceName;
    private GeoPoint fromRoute;
    private GeoPoint toRoute;
    String backendUrl;
    private MapOverlay moveOverlay;
    /**
     * Feeds the first value of the orientation sensor, the azimuth in degrees, to the location
     * overlay as the heading. The listener is registered in onResume and removed in onPause and
     * onDestroy.
     */
    private SensorEventListener mySensorEventListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        // Readings with no value array are skipped, so the overlay keeps its last heading.
        public void onSensorChanged(SensorEvent event) {
            if (event.values != null) {
                zalnodorLocationOverlay.setAzimuth(event.values[0]);
            }
        }
    };
    private FrameLayout routePlanPanel;

    /**
     * Binding callbacks for LocationService. Once connected, the service is also handed to the
     * map's move overlay, so that overlay cannot reach the service before binding completes.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to LocationService, cast the IBinder and get the LocationService instance
            LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
            mService = binder.getService();
            moveOverlay.setService(mService);
            mBound = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
        }
    };
    /**
     * Kind of place shown in the panel. It selects the detail dialog layout and decides whether
     * the panel button offers more detail, image sharing or nothing. REVERSE marks reverse lookup
     * results, which carry no source object.
     */
    public enum POITYPE {
        CAFE, HOTEL, PARKING, OTHER, REVERSE
    }

    private enum ROUTETYPE {
        SIMPLE, ROUNDTRIP
    }

    /**
     * Route workflow states. initRouting sets ROUTINGSTARTED, the route-from-place methods set
     * ENDPOINTCHOSEN, a shown route sets SHOWINGROUTE, and calcRoundTrip and removeRoute return it
     * to NOROUTING.
     */
    private enum ROUTESTATE {
        NOROUTING, ROUTINGSTARTED, STARTPOINTCHOSEN, ENDPOINTCHOSEN, SHOWINGROUTE
    }

    public static OnlineMapFragment newInstance() {
        return new OnlineMapFragment();
    }


    /**
     * Broadcast receiver for location updates sent by LocationService
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        public void onReceive(Context context, Intent intent) {
            // Missing extras fall back to 60.0, 10.0 and an accuracy of 0. An update only moves
            // the map and the overlay while the stored tracking flag is on, so broadcasts that
            // arrive after following was switched off change nothing.
            double lat = intent.getDoubleExtra("lat", 60.0);
            double lon = intent.getDoubleExtra("lon", 10.0);
            float accuracy = intent.getFloatExtra("accuracy", 0.0f);
            boolean isGPSOn = getLocationEnabled();
            if (isGPSOn) {
                // Keeps the current zoom, so following only pans the map.
                setPosition(lat, lon, mapView.getZoomLevel());
                zalnodorLocationOverlay.updateLocation(lon, lat, accuracy);
                zalnodorLocationOverlay.enable();
            }
        }
    };

    /**
     * Builds the whole screen in one pass: the route panels and their listeners, the tile sources
     * and hybrid layers, the overlays in drawing order, the download controls, the two floating
     * buttons and the sliding result panel. The map type and position are not applied here;
     * onResume applies them from the saved preferences.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_main_map, container, false);
        backendUrl = getResources().getString(R.string.backend_url);
        routeResult = (LinearLayout) rootView.findViewById(R.id.route_result);

        routeResultToolbar = (Toolbar) rootView.findViewById(R.id.route_toolbar);
        routePlanToolbar = (Toolbar) rootView.findViewById(R.id.route_plan_toolbar);
        routePlanMainLayout = (FrameLayout) rootView.findViewById(R.id.route_plan_main_layout);
        // These keys must match the spinner labels below exactly, because calcRouteTime looks
        // factors up by the selected text. A label missing here gives a null factor, and unboxing
        // that null throws.
        activityTypes.put("Ski", 1);
        activityTypes.put("Gående", 2);
        peopleTypes.put("Barnevogn", 1);
        peopleTypes.put("Småbarn", 1);
        peopleTypes.put("Mosjonist", 1);
        peopleTypes.put("Blodsprek", 1);
        final Spinner spinnerActivityType = (Spinner) routePlanToolbar.findViewById(R.id.filter_activity_type_route);
        final Spinner spinnerPeopleType = (Spinner) routePlanToolbar.findViewById(R.id.filter_people_type_route);
        ArrayAdapter<String> peopleTypeAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_dropdown_item_1line, new String[]{"Barnevogn", "Småbarn", "Mosjonist", "Blodsprek"});
        ArrayAdapter<String> activityTypeAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_dropdown_item_1line, new String[]{"Gående", "Ski"});
        spinnerActivityType.setAdapter(activityTypeAdapter);

        spinnerPeopleType.setAdapter(peopleTypeAdapter);
        // Index 2 of the people list preselects "Mosjonist".
        spinnerPeopleType.setSelection(2);

        routeResultToolbar = (Toolbar) rootView.findViewById(R.id.route_toolbar);
        // Menu items on the route result toolbar. The fullscreen items only expand or collapse the
        // sliding panel; the panel listener then swaps in the matching menu.
        routeResultToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                int id = menuItem.getItemId();

                //noinspection SimplifiableIfStatement
                if (id == R.id.action_remove) {
                    removeRouteDialog();
                } else if (id == R.id.action_fullscreen) {
                    mLayout.expandPanel();
                } else if (id == R.id.action_exit_fullscreen) {
                    mLayout.collapsePanel();
                } else if (id == R.id.action_zoom_to_route) {
                    routeCalculator.zoomToRoute();
                } else if (id == R.id.action_download_route) {
                    routeCalculator.downloadRoute();
                }

                return true;

            }
        });
        routePlanToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                item.getItemId();
                return true;
            }
        });
        simpleRouteButton = (IconTextView) routePlanToolbar.findViewById(R.id.simple_route_button);
        roundTripRouteButton = (IconTextView) routePlanToolbar.findViewById(R.id.roundtrip_route_button);
        simpleTrip = (GridLayout) rootView.findViewById(R.id.simpletrip);
        roundTrip = (LinearLayout) rootView.findViewById(R.id.roundtrip);
        simpleRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableSimpleTrip();
            }
        });
        roundTripRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableRoundTrip();
            }
        });
        // The dimmed round-trip label marks simple trip as the active mode at start.
        // enableSimpleTrip and enableRoundTrip swap the full and dimmed alpha between the two
        // labels.
        roundTripRouteButton.setTextColor(Color.argb(120, 255, 255, 255));
        final TextView distanceKm = (TextView) rootView.findViewById(R.id.roundtrip_km);
        final TextView distanceTime = (TextView) rootView.findViewById(R.id.roundtrip_time);
        RangeBar rangebar = (RangeBar) rootView.findViewById(R.id.rangebar);

        // The pin starts at the value 10.
        rangebar.setSeekPinByValue(10);
        rangebar.setEnabled(true);
        rangebar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                // The label shows the pin's value in km, but the time estimate receives the pin's
                // index as its distance.
                distanceKm.setText(rightPinValue + " km");
                String activityTypeString = spinnerActivityType.getSelectedItem().toString();
                String peopleTypeString = spinnerPeopleType.getSelectedItem().toString();
                // For example, with "Gående" and index 10 the factor is 2 × 1, so the label reads
                // "ca 5 timer".
                distanceTime.setText(calcRouteTime(activityTypeString, peopleTypeString, rightPinIndex));
                PeopleTypes people = PeopleTypes.NORMAL;
                switch (spinnerPeopleType.getSelectedItemPosition()) {
                    case 0:
                        people = PeopleTypes.STROLLER;
                        break;
                    case 1:
                        people = PeopleTypes.CHILDREN;
                        break;
                    case 2:
                        people = PeopleTypes.NORMAL;
                        break;
                    case 3:
                        people = PeopleTypes.FAST;
                        break;
                }
                ActivityTypes activity = ActivityTypes.HIKING;
                switch (spinnerPeopleType.getSelectedItemPosition()) {
                    case 0:
                        activity = ActivityTypes.HIKING;
                        break;
                    case 1:
                        activity = ActivityTypes.SKIING;
                        break;
                }
            }
        });

        TextView routePlanCancelButton = (TextView) rootView.findViewById(R.id.route_plan_cancel_button);
        routePlanCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Cancel only hides the planning panel; the fields and flags stay as they are
                // until resetRouting runs on the next planning start.
                routePlanMainLayout.setVisibility(View.GONE);
            }
        });

        TextView routeCalcButton;
        routeCalcButton = (TextView) rootView.findViewById(R.id.route_plan_calc_button);
        routeCalcButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The planning panel closes first whatever happens. The round-trip panel being
                // visible chooses a round trip; otherwise a simple trip is calculated. When the
                // start is the device position and the service has no fix, a location error dialog
                // is shown and no route is made.
                routePlanMainLayout.setVisibility(View.GONE);
                if (roundTrip.getVisibility() == View.VISIBLE) {
                    if (startRouteAtYourPosition) {
                        Location location = mService.getLocation();
                        if (location != null) {
                            calcRoundTrip(new GeoPoint(location.getLatitude(), location.getLongitude()));
                        } else {
                            mService.showLocationErrorDialog(getActivity());
                        }
                    } else {
                        calcRoundTrip(new GeoPoint(routePlanFromLat, routePlanFromLon));
                    }
                } else {
                    calcSimpleTrip();
                }
            }
        });

        routePlanRoundtripFromField = (TextView) rootView.findViewById(R.id.route_plan_roundtrip_from_field);
        // Opens the place search flagged as a start search. The result comes back under
        // GET_PLAN_ROUTE_FROM_FIELD, and onActivityResult fills both the round-trip and simple
        // start fields.
        routePlanRoundtripFromField.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                Context context = getActivity();
                Intent intent = new Intent(context, SearchPlaceActivity.class);
                intent.putExtra("route_search_from", true);
                OnlineMapFragment.this.startActivityForResult(intent, GET_PLAN_ROUTE_FROM_FIELD);
            }
        });

        routePlanFromField = (TextView) rootView.findViewById(R.id.route_plan_from_field);
        // Also passes both your-position flags, so the search knows whether the device position is
        // already used as the start or the end.
        routePlanFromField.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                Context context = getActivity();
                Intent intent = new Intent(context, SearchPlaceActivity.class);
                intent.putExtra("route_search_from", true);
                intent.putExtra("route_search_from_has_your_position", startRouteAtYourPosition);
                intent.putExtra("route_search_to_has_your_position", endRouteAtYourPosition);
                OnlineMapFragment.this.startActivityForResult(intent, GET_PLAN_ROUTE_FROM_FIELD);
            }
        });

        routePlanToField = (TextView) rootView.findViewById(R.id.route_plan_to_field);
        // The end field starts dimmed to show it has no place yet; a chosen place sets full alpha.
        routePlanToField.setTextColor(Color.argb(120, 255, 255, 255));
        // The end search returns under GET_PLAN_ROUTE_TO_FIELD, which fills the end field and the
        // end coordinates.
        routePlanToField.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                Context context = getActivity();
                Intent intent = new Intent(context, SearchPlaceActivity.class);
                intent.putExtra("route_search_to", true);
                intent.putExtra("route_search_from_has_your_position", startRouteAtYourPosition);
                intent.putExtra("route_search_to_has_your_position", endRouteAtYourPosition);
                OnlineMapFragment.this.startActivityForResult(intent, GET_PLAN_ROUTE_TO_FIELD);
            }
        });


        routeResultToolbar.inflateMenu(R.menu.route_menu);
        routePlanToolbar.inflateMenu(R.menu.route_plan_menu);
        mapView = (MapView) rootView.findViewById(R.id.mapview);
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

        // The orientation sensor may be absent, in which case this is null; the lifecycle methods
        // only register and unregister the listener when it is non-null.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

        shareTripStop = (ImageButton) rootView.findViewById(R.id.share_trip_stop);
        shareTripAddPlace = (ImageButton) rootView.findViewById(R.id.share_trip_add_place);
        shareTripLocationController = (ImageButton) rootView.findViewById(R.id.share_trip_location);

        saveMapInfoLayout = (RelativeLayout) rootView.findViewById(R.id.save_map_info_layout);
        saveMapInfoText = (Button) rootView.findViewById(R.id.save_map_info);
        saveMapButtonRow = (LinearLayout) rootView.findViewById(R.id.download_map_button_row);
        saveMapButton = (LinearLayout) rootView.findViewById(R.id.download_map_save_button);
        saveMapButtonText = (TextView) rootView.findViewById(R.id.download_map_save_button_text);

        saveMapCancelButton = (LinearLayout) rootView.findViewById(R.id.download_map_cancel_button);

        // One intent is used to start and stop LocationService while following. The same object is
        // handed to the move overlay, so both sides refer to the same service.
        intent = new Intent(getActivity(), LocationService.class);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int dpi = displayMetrics.densityDpi;
        String baseTileUrl = getResources().getString(R.string.base_tile_url);
        String mapType;
        String skiMapType;
        String turHybridMapType;
        String skiHybridMapType;
        String turMapTypeKartverket;
        String skiMapTypeKartverket;
        String turHybridMapTypeKartverket;
        String skiHybridMapTypeKartverket;
        String norkartAerialMapType;
        // Both density branches build the same nine base URLs.
        if (dpi > 300) {
            mapType = "https://b.tiles.mapbox.com/v4/exampleuser.3eecc6c9/";
            skiMapType = "https://b.tiles.mapbox.com/v4/exampleuser.a5d02910/";
            turHybridMapType = "https://b.tiles.mapbox.com/v4/exampleuser.50ef820e/";
            skiHybridMapType = "https://b.tiles.mapbox.com/v4/exampleuser.15c20f99/";
            turMapTypeKartverket = "https://b.tiles.mapbox.com/v4/exampleuser.e48a25ef/";
            skiMapTypeKartverket = "https://b.tiles.mapbox.com/v4/exampleuser.fb0e8d75/";
            turHybridMapTypeKartverket = "https://b.tiles.mapbox.com/v4/exampleuser.9a50306e/";
            skiHybridMapTypeKartverket = "https://b.tiles.mapbox.com/v4/exampleuser.baad7916/";
            norkartAerialMapType = "http://www.webatlas.no/maptiles/tiles/webatlas-orto-newup/wa_grid/";
        } else {
            mapType = "https://b.tiles.mapbox.com/v4/exampleuser.3eecc6c9/";
            skiMapType = "https://b.tiles.mapbox.com/v4/exampleuser.a5d02910/";
            turHybridMapType = "https://b.tiles.mapbox.com/v4/exampleuser.50ef820e/";
            skiHybridMapType = "https://b.tiles.mapbox.com/v4/exampleuser.15c20f99/";
            turMapTypeKartverket = "https://b.tiles.mapbox.com/v4/exampleuser.e48a25ef/";
            skiMapTypeKartverket = "https://b.tiles.mapbox.com/v4/exampleuser.fb0e8d75/";
            turHybridMapTypeKartverket = "https://b.tiles.mapbox.com/v4/exampleuser.9a50306e/";
            skiHybridMapTypeKartverket = "https://b.tiles.mapbox.com/v4/exampleuser.baad7916/";
            norkartAerialMapType = "http://www.webatlas.no/maptiles/tiles/webatlas-orto-newup/wa_grid/";
        }

        mResourceProxy = new DefaultResourceProxyImpl(getActivity().getApplicationContext());
        mCirclePaint.setARGB(0, 100, 100, 255);
        mCirclePaint.setAntiAlias(true);
        // Each tile source gets a one-entry array of base URLs, so all tiles of a source are
        // fetched from that single base.
        String[] turkart = {mapType};
        String[] skikart = {skiMapType};
        String[] norkartAerialkart = {norkartAerialMapType};
        String[] turHybridKart = {turHybridMapType};
        String[] skiHybridKart = {skiHybridMapType};
        String[] turkartKartverket = {turMapTypeKartverket};
        String[] skikartKartverket = {skiMapTypeKartverket};
        String[] turHybridKartKartverket = {turHybridMapTypeKartverket};
        String[] skiHybridKartKartverket = {skiHybridMapTypeKartverket};

        float density = getActivity().getBaseContext().getResources().getDisplayMetrics().density;
        // Scales tiles by screen density, so tiles on dense screens are not drawn at their raw
        // pixel size.
        mapView.setTilesScaledToDpi(true);

        // Arguments in order: a name from Constants.tilesourceNames (indices 0 to 8 are used
        // below), no resource id, zoom levels 2 to 18, 256-pixel tiles, and an ending appended to
        // each tile path.
        turTileSource = new XYTileSource(Constants.tilesourceNames[0], null, 2, 18, 256, "@2x.png?access_token=YOUR_MAPBOX_ACCESS_TOKEN", turkart);
        skiTileSource = new XYTileSource(Constants.tilesourceNames[1], null, 2, 18, 256, "@2x.png?access_token=YOUR_MAPBOX_ACCESS_TOKEN", skikart);
        // The aerial source, with its ".jpeg" ending, is the base layer of both hybrid modes; the
        // hybrid label layers are drawn on top of it.
        norkartAerialTileSource = new XYTileSource(Constants.tilesourceNames[2], null, 2, 18, 256, ".jpeg", norkartAerialkart);
        turHybridTileSource = new XYTileSource(Constants.tilesourceNames[3], null, 2, 18, 256, "@2x.png?access_token=YOUR_MAPBOX_ACCESS_TOKEN", turHybridKart);
        skiHybridTileSource = new XYTileSource(Constants.tilesourceNames[4], null, 2, 18, 256, "@2x.png?access_token=YOUR_MAPBOX_ACCESS_TOKEN", skiHybridKart);
        turTileSourceKartverket = new XYTileSource(Constants.tilesourceNames[5], null, 2, 18, 256, "@2x.png?access_token=YOUR_MAPBOX_ACCESS_TOKEN", turkartKartverket);
        skiTileSourceKartverket = new XYTileSource(Constants.tilesourceNames[6], null, 2, 18, 256, "@2x.png?access_token=YOUR_MAPBOX_ACCESS_TOKEN", skikartKartverket);
        turHybridTileSourceKartverket = new XYTileSource(Constants.tilesourceNames[7], null, 2, 18, 256, "@2x.png?access_token=YOUR_MAPBOX_ACCESS_TOKEN", turHybridKartKartverket);
        skiHybridTileSourceKartverket = new XYTileSource(Constants.tilesourceNames[8], null, 2, 18, 256, "@2x.png?access_token=YOUR_MAPBOX_ACCESS_TOKEN", skiHybridKartKartverket);

        // Each hybrid layer gets its own tile provider so it can be drawn as an overlay over the
        // base source. A transparent loading background keeps the aerial tiles visible under label
        // tiles that are still loading.
        MapTileProviderBasic turHybridTileProvider = new MapTileProviderBasic(getActivity().getApplicationContext());
        turHybridTileProvider.setTileSource(turHybridTileSource);
        hybridTurOverlay = new TilesOverlay(turHybridTileProvider, this.getActivity().getBaseContext());
        hybridTurOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);


        MapTileProviderBasic skiHybridTileProvider = new MapTileProviderBasic(getActivity().getApplicationContext());
        skiHybridTileProvider.setTileSource(skiHybridTileSource);
        hybridSkiOverlay = new TilesOverlay(skiHybridTileProvider, this.getActivity().getBaseContext());
        hybridSkiOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);

        MapTileProviderBasic turHybridTileProviderKartverket = new MapTileProviderBasic(getActivity().getApplicationContext());
        turHybridTileProviderKartverket.setTileSource(turHybridTileSourceKartverket);
        hybridTurOverlayKartverket = new TilesOverlay(turHybridTileProviderKartverket, this.getActivity().getBaseContext());
        hybridTurOverlayKartverket.setLoadingBackgroundColor(Color.TRANSPARENT);
        MapTileProviderBasic skiHybridTileProviderKartverket = new MapTileProviderBasic(getActivity().getApplicationContext());
        skiHybridTileProviderKartverket.setTileSource(skiHybridTileSourceKartverket);
        hybridSkiOverlayKartverket = new TilesOverlay(skiHybridTileProviderKartverket, this.getActivity().getBaseContext());
        hybridSkiOverlayKartverket.setLoadingBackgroundColor(Color.TRANSPARENT);

        // Hooks the separate providers to the map's completion handler, so the map redraws when
        // their tiles arrive and not only when its own base tiles do.
        skiHybridTileProvider.setTileRequestCompleteHandler(mapView.getTileRequestCompleteHandler());
        turHybridTileProvider.setTileRequestCompleteHandler(mapView.getTileRequestCompleteHandler());
        skiHybridTileProviderKartverket.setTileRequestCompleteHandler(mapView.getTileRequestCompleteHandler());
        turHybridTileProviderKartverket.setTileRequestCompleteHandler(mapView.getTileRequestCompleteHandler());

        mapView.setMultiTouchControls(true);

        mapView.setBuiltInZoomControls(false);
        // The scale bar is always added, with a 10 by 10 offset and a half-transparent white
        // background; the pref_show_scalebar preference, off by default, decides whether it is
        // drawn.
        zalnodorScaleBarOverlay = new ZalnodorScaleBarOverlay(getActivity().getApplicationContext());
        zalnodorScaleBarOverlay.setScaleBarOffset(10, 10);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAlpha(128);
        zalnodorScaleBarOverlay.setBackgroundPaint(paint);
        mapView.getOverlays().add(zalnodorScaleBarOverlay);

        SharedPreferences myPreference = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean scalebar_value = myPreference.getBoolean("pref_show_scalebar", false);
        if (scalebar_value == true) {
            zalnodorScaleBarOverlay.enableScaleBar();
        } else {
            zalnodorScaleBarOverlay.disableScaleBar();
        }
        // One circle polygon is made here and reused; each lookup moves its points and adds it
        // back to the map.
        circle = new Polygon(getActivity());

        // Same setup as the scale bar, with pref_show_coordinates, off by default, deciding
        // whether the coordinates are drawn.
        zalnodorCoordinateOverlay = new ZalnodorCoordinateOverlay(getActivity().getApplicationContext());
        zalnodorCoordinateOverlay.setScaleBarOffset(10, 10);
        Paint coordinatePaint = new Paint();
        coordinatePaint.setColor(Color.WHITE);
        coordinatePaint.setAlpha(128);
        zalnodorCoordinateOverlay.setBackgroundPaint(coordinatePaint);
        mapView.getOverlays().add(zalnodorCoordinateOverlay);

        boolean coordinates_value = myPreference.getBoolean("pref_show_coordinates", false);
        if (coordinates_value == true) {
            zalnodorCoordinateOverlay.enableCoordinates();
        } else {
            zalnodorCoordinateOverlay.disableCoordinates();
        }
        // Wrapping the listener with a 100 ms delay merges quick zoom and scroll events into one
        // callback after the movement pauses. Both callbacks set the same three download hints:
        // zoom 11 to 15 enables saving, above 15 is too far in, and 10 or lower is too far out.
        // For example, zoom 13 enables the button and zoom 16 disables it.
        mapView.setMapListener(new DelayedMapListener(new MapListener() {
            public boolean onZoom(final ZoomEvent e) {
                if ((mapView.getZoomLevel() > 10) && (mapView.getZoomLevel() <= 15)) {
                    saveMapInfoText.setText(getString(R.string.save_button_text));
                    saveMapButton.setEnabled(true);
                    saveMapInfoText.postInvalidate();
                } else if (mapView.getZoomLevel() > 15) {
                    saveMapInfoText.setText(getString(R.string.save_map_too_zoomed_in_text));
                    saveMapButton.setEnabled(false);
                    saveMapInfoText.postInvalidate();
                } else {
                    saveMapInfoText.setText(getString(R.string.save_map_too_zoomed_out_text));
                    saveMapButton.setEnabled(false);
                    saveMapInfoText.postInvalidate();
                }

                return true;
            }

            public boolean onScroll(final ScrollEvent e) {

                // getString needs the fragment attached to an activity, and a delayed scroll
                // callback can arrive after it has been detached.
                if (isAdded()) {
                    if ((mapView.getZoomLevel() > 10) && (mapView.getZoomLevel() <= 15)) {
                        saveMapInfoText.setText(getString(R.string.save_button_text));
                        saveMapButton.setEnabled(true);
                        saveMapInfoText.postInvalidate();
                    } else if (mapView.getZoomLevel() > 15) {
                        saveMapInfoText.setText(getString(R.string.save_map_too_zoomed_in_text));
                        saveMapButton.setEnabled(false);
                        saveMapInfoText.postInvalidate();
                    } else {
                        saveMapInfoText.setText(getString(R.string.save_map_too_zoomed_out_text));
                        saveMapButton.setEnabled(false);
                        saveMapInfoText.postInvalidate();
                    }
                }
                return true;
            }

        }, 100));
        // The location overlay is added after the scale bar and coordinates, so it is drawn above
        // them. The hybrid switches remove and re-add it to keep it above the label layer.
        zalnodorLocationOverlay = new ZalnodorLocationOverlay(getActivity().getApplicationContext());
        mapView.getOverlays().add(zalnodorLocationOverlay);

        mapView.invalidate();

        MapEventsOverlay mapEventsOverlay = new MapEventsOverlay(this.getActivity().getBaseContext(), this);
        // Inserted at index 0, below every overlay added before it. Taps that reach it become
        // singleTapConfirmedHelper and longPressHelper calls on this fragment.
        mapView.getOverlays().add(0, mapEventsOverlay);

        // When the Wi-Fi-only preference is off, the download starts at once. When it is on and
        // Wi-Fi is connected, it also starts at once. Otherwise a warning asks first, and only
        // "yes" starts the download.
        saveMapButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                SharedPreferences myPreference = PreferenceManager.getDefaultSharedPreferences(getActivity());
                boolean downloadOnWiFi = myPreference.getBoolean("pref_download_connectionType", false);
                if (downloadOnWiFi == false) {
                    downloadCurrentMap();
                } else {
                    boolean isWiFiConnected = Connectivity.isConnectedWifi(getActivity());
                    if ((downloadOnWiFi == true) && (isWiFiConnected == true)) {
                        downloadCurrentMap();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.WhiteBackgroundAlert);
                        builder.setMessage(R.string.download_warning_no_wifi);
                        builder.setTitle(R.string.download_warning_no_wifi_title);
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                downloadCurrentMap();
                            }
                        });
                        builder.create().show();
                    }
                }
            }
        });

        saveMapCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                hideDownloadImageControllers();
            }
        });

        placeInfo = (FrameLayout) rootView.findViewById(R.id.place_info);
        routePlanPanel = (FrameLayout) rootView.findViewById(R.id.route_plan_main_layout);
        // The empty listener makes the planning panel clickable, so taps on it are consumed and do
        // not fall through to the map, where they would start a place lookup.
        routePlanPanel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {

            }
        });

        directionFab = (FloatingActionButton) rootView.findViewById(R.id.directions_fab);
        // With the place panel up, the shown place becomes the route end and the panel closes;
        // otherwise route planning opens with no end chosen.
        directionFab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                if (isMiniPopUpViewShowing == true) {
                    String title = miniPopUpView.getTitle().toString();
                    double lat = miniPopUpView.getLat();
                    double lon = miniPopUpView.getLon();
                    initRoutingFromFab(lat, lon, title);
                } else {
                    initRouting();
                }
            }
        });

        locationFab = (FloatingActionButton) rootView.findViewById(R.id.location_fab);
        // Three cases: following is off and the service reports location enabled, following is on,
        // or location is unavailable. Each branch keeps the icon, the receiver, the service, the
        // stored flag and the overlay in step.
        locationFab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                boolean isGPSOn = getLocationEnabled();
                // Following starts only when the service already has a fix. The service is
                // started, the receiver registered, tracking enabled and the flag stored before
                // the map centres on the fix, so later broadcasts pass the flag check.
                if ((mService.isLocationEnabled() == true) && (isGPSOn == false)) {
                    Location location = mService.getLocation();
                    if (location != null) {
                        getActivity().startService(intent);
                        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("no.zalnodor.locationbroadcast"));
                        mService.enableTracking();
                        saveLocationEnabled();
                        locationFab.setIcon(R.drawable.ic_action_location_found_blue);
                        setPosition(location.getLatitude(), location.getLongitude(),mapView.getZoomLevel());
                        zalnodorLocationOverlay.updateLocation(location);
                        zalnodorLocationOverlay.enable();
                    } else {
                        mService.showLocationErrorDialog(getActivity());
                    }
                } else if (isGPSOn == true) {
                    getActivity().unregisterReceiver(broadcastReceiver);
                    getActivity().stopService(intent);
                    mService.disableTracking();
                    saveLocationDisabled();
                    locationFab.setIcon(R.drawable.ic_action_location_found_dark);
                    zalnodorLocationOverlay.disable();
                } else {
                    mService.showLocationErrorDialog(getActivity());
                }
            }
        });
        // The move overlay receives the same button, receiver, intent and location overlay the
        // location button uses; onServiceConnected gives it the service later.
        moveOverlay = new MapOverlay(getActivity().getApplicationContext());
        moveOverlay.setButton(locationFab, getActivity(), broadcastReceiver, intent, zalnodorLocationOverlay);
        mapView.getOverlays().add(moveOverlay);
        setHasOptionsMenu(true);

        mLayout = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);

        // Expanding the result panel swaps in the fullscreen menu and collapsing restores the
        // normal one, so the toolbar always offers the opposite action.
        mLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelExpanded(View panel) {
                routeResultToolbar.getMenu().clear();
                routeResultToolbar.inflateMenu(R.menu.route_menu_fullscreen);
            }

            @Override
            public void onPanelCollapsed(View panel) {
                routeResultToolbar.getMenu().clear();
                routeResultToolbar.inflateMenu(R.menu.route_menu);
            }

            @Override
            public void onPanelAnchored(View panel) {
            }

            @Override
            public void onPanelHidden(View panel) {

            }
        });

        // The result panel stays hidden until a route is shown.
        mLayout.hidePanel();
        return rootView;
    }

    /**
     * Every confirmed single tap starts a place lookup at that point. Returning true marks the tap
     * as handled.
     */
    @Override
    public boolean singleTapConfirmedHelper(GeoPoint p) {
        getLocationInformation(p);
        return true;
    }

    @Override
    public boolean longPressHelper(GeoPoint p) {
        // Long presses are not handled; returning false lets other overlays see them.
        return false;
    }

    /**
     * Both factors come from the maps filled in onCreateView, so the total is 1 for "Ski" and 2
     * for "Gående". The integer division truncates: a distance of 7 with "Gående" gives 7 / 2 = 3,
     * so the label reads "ca 3 timer".
     */
    private String calcRouteTime(String activityType, String peopleType, int distance) {
        int activityFactor = activityTypes.get(activityType);
        int peopleFactor = peopleTypes.get(peopleType);
        int totalFactor = peopleFactor * activityFactor;
        int routeTimeInHours = distance / totalFactor;
        return "ca " + Integer.toString(routeTimeInHours) + " timer";
    }

    private void getLocationInformation(GeoPoint p) {
        try {
            // Removes the previous tap circle before a new lookup; updateMiniPopUpViewController
            // adds it back at the result's position.
            mapView.getOverlays().remove(circle);
        } catch (Exception e) {
        }
        Double lat = p.getLatitude();
        // Rounds half-up to four decimals, so 59.123456 becomes 59.1235.
        Double latd = new BigDecimal(lat).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
        Double lon = p.getLongitude();
        Double lond = new BigDecimal(lon).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
        String s = latd + " , " + lond;
        BoundingBoxE6 mapBorders = mapView.getBoundingBox();
        // E6 values are degrees times a million, so 59928970 / 1E6 gives 59.92897.
        Double minLat = mapBorders.getLatSouthE6() / 1E6;
        Double minLon = mapBorders.getLonWestE6() / 1E6;
        Double maxLat = mapBorders.getLatNorthE6() / 1E6;
        Double maxLon = mapBorders.getLonEastE6() / 1E6;
        int zoom = mapView.getZoomLevel();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(
                displayMetrics);
        int dpi = displayMetrics.densityDpi;

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        double screenWidth = size.x;
        double screenHeight = size.y;


        // The path carries, in order, west, south, east and north edges, the screen width and
        // height in pixels, the unrounded tapped latitude and longitude, and the zoom level.
        String url = backendUrl + "/zalnodorSearch/feature/" + minLon + "/" + minLat + "/" + maxLon + "/" + maxLat + "/" + screenWidth + "/" + screenHeight + "/" + lat + "/" + lon + "/" + zoom;
        requestPOI(url, lat, lon);
    }

    /**
     * The panel slides up in its loading state before the request is sent, so the user sees
     * progress. A success fills it, and a failure closes it again once its show animation has
     * finished.
     */
    private void requestPOI(String url, final double lat, final double lon) {
        if (!isMiniPopUpViewShowing) {
            showMiniPopUpViewController();
        }
        Log.d("URL: ", url);
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    // Expects hits.hits[0]._source with string fields title, type, name and
                    // capacity, a location object with string lat and lon, and an integer elev. A
                    // JSONException, for instance from an empty hit list, falls through to the
                    // reverse lookup below.
                    JSONObject json = new JSONObject(new String(response, "UTF-8"));
                    JSONObject hits = (JSONObject) json.get("hits");
                    JSONArray hitList = (JSONArray) hits.get("hits");
                    JSONObject firstHit = hitList.getJSONObject(0);
                    JSONObject source = (JSONObject) firstHit.get("_source");
                    String title = (String) source.get("title");
                    String type = (String) source.get("type");
                    String name = (String) source.get("name");
                    String capacity = (String) source.get("capacity");
                    String miniPopUpTitle;
                    String miniPopUpSubTitle = "";
                    String miniPopUpHeight;
                    POITYPE poiType = POITYPE.OTHER;
                    String openingHoursTodayString = "Serveringsted";
                    // Opening hours are optional: a missing or non-object "opening_hours" leaves
                    // the subtitle default "Serveringsted".
                    try {
                        JSONObject openingHours = (JSONObject) source.get("opening_hours");
                        String openingHoursToday = (String) openingHours.get("today");
                        openingHoursTodayString = "Åpningstider i dag: " + openingHoursToday;
                    } catch (final JSONException e) {
                    } catch (final ClassCastException e) {
                    }
                    JSONObject location = (JSONObject) source.get("location");
                    String lat = (String) location.get("lat");
                    String lon = (String) location.get("lon");
                    Integer height = (Integer) source.get("elev");

                    // Cabin types and hotels get the name as title and the type plus "hytte" as
                    // subtitle. Rental cabins and open shelters with an empty name show a generic
                    // title instead. Parking with a capacity of "40" gets the subtitle "Plass til
                    // ca 40 biler". Any other type shows title over name.
                    if (type.equals("Ubetjent") || type.equals("Selvbetjent") || type.equals("Betjent") || type.equals("Hotell")) {
                        miniPopUpTitle = name;
                        miniPopUpSubTitle = type + " hytte";
                        poiType = POITYPE.HOTEL;
                    } else if (type.equals("Utleiehytte")) {
                        if (name.equals("")) {
                            miniPopUpTitle = "Utleiehytte";
                            miniPopUpSubTitle = "";
                        } else {
                            miniPopUpTitle = name;
                            miniPopUpSubTitle = "Utleiehytte";
                        }
                        poiType = POITYPE.HOTEL;
                    } else if (type.equals("Koie")) {
                        if (name.equals("")) {
                            miniPopUpTitle = "Åpen koie";
                            miniPopUpSubTitle = "";
                        } else {
                            miniPopUpTitle = name;
                            miniPopUpSubTitle = "Åpne koie";
                        }
                        poiType = POITYPE.HOTEL;
                    } else if (type.equals("kafe")) {
                        miniPopUpTitle = name;
                        poiType = POITYPE.CAFE;
                        miniPopUpSubTitle = openingHoursTodayString;
                    } else if (type.equals("parkering")) {
                        if (capacity.equals("")) {
                            miniPopUpTitle = title;
                            miniPopUpSubTitle = name;
                        } else {
                            miniPopUpTitle = title;
                            miniPopUpSubTitle = "Plass til ca " + capacity + " biler";
                        }
                        poiType = POITYPE.PARKING;
                    } else {
                        miniPopUpTitle = title;
                        miniPopUpSubTitle = name;
                        poiType = POITYPE.OTHER;
                    }
                    // An elevation of 512 becomes "512 m.o.h".
                    miniPopUpHeight = Integer.toString(height) + " m.o.h";

                    // The place's own coordinates are used for the circle and the route end, not
                    // the tapped point.
                    updateMiniPopUpViewController(name, miniPopUpTitle, miniPopUpSubTitle, miniPopUpHeight, poiType, source, Double.parseDouble(lat), Double.parseDouble(lon));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The reverse lookup runs on the tapped point, so a tap with no parsable
                    // feature still gets a panel.
                    reverseMapLookup(lat, lon);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, java.lang.Throwable e) {
                // The panel leaves its loading state; nothing is shown once the user has left.
                if (isAdded()) {
                    dismissMiniPopUpViewControllerAfterShow();
                    Toast.makeText(getActivity(), R.string.no_info_on_tap, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Asks the reverse endpoint for the tapped coordinates and shows the first hit's name over its
     * type. It passes REVERSE with no source, so the panel shows no image section and no
     * more-detail button. A failure or a parse error closes the panel after its show animation and
     * shows a toast.
     */
    private void reverseMapLookup(final double lat, final double lon) {
        String reverseLookupURL = backendUrl + "/zalnodorSearch/reverse/" + lat + "/" + lon;
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(reverseLookupURL, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, java.lang.Throwable e) {
                dismissMiniPopUpViewControllerAfterShow();
                Toast.makeText(getActivity(), R.string.no_info_on_tap, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                try {
                    JSONObject json = new JSONObject(new String(response, "UTF-8"));
                    JSONObject hits = (JSONObject) json.get("hits");
                    JSONArray hitList = (JSONArray) hits.get("hits");

                    JSONObject firstHit = hitList.getJSONObject(0);
                    JSONObject source = (JSONObject) firstHit.get("_source");
                    String name = (String) source.get("name");
                    String type = (String) source.get("type");
                    Integer height = (Integer) source.get("elev");
                    String miniPopUpTitle = name;
                    String miniPopUpSubTitle = type;
                    String miniPopUpHeight = Integer.toString(height) + " m.o.h";
                    POITYPE poiType = POITYPE.REVERSE;
                    // Uses the tapped coordinates, since the reverse hit is read without a
                    // location.
                    updateMiniPopUpViewController(name, miniPopUpTitle, miniPopUpSubTitle, miniPopUpHeight, poiType, null, lat, lon);
                } catch (JSONException e) {
                    dismissMiniPopUpViewControllerAfterShow();
                    Toast.makeText(getActivity(), R.string.no_info_on_tap, Toast.LENGTH_LONG).show();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Offers gallery or camera in a bottom sheet. Both choices go through MainActivity, so this
     * fragment must be hosted by it, and the picked image comes back through passOnChosenImage.
     */
    private void openShareImageView() {

        new BottomSheet.Builder(getActivity()).sheet(R.menu.share_image_menu).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean inAppSubscription = getActivity().getSharedPreferences(INAPP_SUBSCRIPTION, 0).getBoolean("pro", false);
                switch (which) {
                    case R.id.gallery:
                        ((MainActivity) getActivity()).chooseImage();
                        break;
                    case R.id.camera:
                        ((MainActivity) getActivity()).takePicture();
                        break;
                }
            }
        }).show();
    }

    // Circle radius in meters for the current zoom level
    protected int getCircleSize() {
        // Each zoom step halves the radius: zoom 12 gives 240 m and zoom 13 gives 120 m, so the
        // circle stays about the same size on screen. A zoom outside 1 to 18 leaves it at 0.
        int size = 0;
        switch (mapView.getZoomLevel()) {
            case 1:
                size = 491075;
                break;
            case 2:
                size = 245537;
                break;
            case 3:
                size = 122768;
                break;
            case 4:
                size = 61384;
                break;
            case 5:
                size = 30692;
                break;
            case 6:
                size = 15346;
                break;
            case 7:
                size = 7670;
                break;
            case 8:
                size = 3840;
                break;
            case 9:
                size = 1920;
                break;
            case 10:
                size = 960;
                break;
            case 11:
                size = 480;
                break;
            case 12:
                size = 240;
                break;
            case 13:
                size = 120;
                break;
            case 14:
                size = 60;
                break;
            case 15:
                size = 30;
                break;
            case 16:
                size = 15;
                break;
            case 17:
                size = 7;
                break;
            case 18:
                size = 4;
                break;
        }
        return size;
    }

    /**
     * Fills the place panel for one lookup result: it draws the red circle at the place, decides
     * whether to show the first image or the camera upload, sets the texts, and wires the button
     * to detail, image sharing or nothing. The panel is then slid up if needed and switched from
     * loading to ready.
     */
    public void updateMiniPopUpViewController(final String name, String title, String subtitle, String height, final POITYPE poitype, final JSONObject json, double lat, double lon) {
        GeoPoint p = new GeoPoint(lat, lon);
        // The circle's radius follows the zoom at the time of the result; it is not resized if the
        // user zooms later.
        circle.setPoints(Polygon.pointsAsCircle(p, getCircleSize()));
        circle.setFillColor(Color.argb(50, 255, 0, 0));
        circle.setStrokeColor(Color.RED);
        circle.setStrokeWidth(3);
        mapView.getOverlays().add(circle);
        mapView.invalidate();
        boolean hasImage = false;
        // The empty listener makes the panel clickable, so taps on it do not reach the map and
        // start another lookup.
        placeInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {

            }
        });

        final LinearLayout miniPopUpImageSection = (LinearLayout) placeInfo.findViewById(R.id.miniPopUpImageSection);

        if (json != null) {
            JSONArray images = null;

            try {
                // A source without an "images" field counts as one without images.
                images = json.has("images") ? (JSONArray) json.get("images") : new JSONArray();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            final ImageView placeImage = (ImageView) placeInfo.findViewById(R.id.placeImage);
            final ImageView cameraUpload = (ImageView) placeInfo.findViewById(R.id.cameraUpload);
            // The sheet opens without waiting, so the name and id are stored before the user picks
            // an image and are ready when passOnChosenImage runs.
            cameraUpload.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {
                    OnlineMapFragment.this.openShareImageView();
                    OnlineMapFragment.this.shareImageName = name;
                    try {
                        shareImageOSMid = json.getInt("id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Only the first image is used. It is fetched through the backend converter at width
            // 1080 as a JPEG of quality 50, and tapping it opens the same detail dialog as the
            // button.
            if (images.length() > 0) {
                try {
                    String url = (String) images.get(0);
                    String convertedImageURL = backendUrl + "/convert/?url=" + url + "&width=1080&format=jpg&quality=50";
                    Picasso.with(getActivity()).load(convertedImageURL).into(placeImage);
                    placeImage.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(final View view) {
                            miniPopUpShowMore(poitype, json);
                        }
                    });

                    hasImage = true;
                } catch (JSONException e) {
                    placeImage.setVisibility(View.GONE);
                    e.printStackTrace();
                }
                placeImage.setVisibility(View.VISIBLE);
                cameraUpload.setVisibility(View.GONE);
            } else {
                // With no images, the camera icon replaces the picture and invites the user to add
                // one.
                placeImage.setVisibility(View.GONE);
                cameraUpload.setVisibility(View.VISIBLE);
            }
            miniPopUpImageSection.setVisibility(View.VISIBLE);

        } else {
            miniPopUpImageSection.setVisibility(View.GONE);
        }

        // The direction button reads these values when routing to the shown place.
        miniPopUpView.setTitle(title);
        miniPopUpView.setLat(lat);
        miniPopUpView.setLon(lon);
        TextView miniPopUpTitle = (TextView) placeInfo.findViewById(R.id.miniPopUpTitle);

        miniPopUpTitle.setText(title);
        TextView miniPopUpSubTitle = (TextView) placeInfo.findViewById(R.id.miniPopUpSubTitle);
        miniPopUpSubTitle.setText(subtitle);
        TextView miniPopUpHeight = (TextView) placeInfo.findViewById(R.id.miniPopUpCoordinates);
        miniPopUpHeight.setText(height);
        TextView showMoreButton = (TextView) placeInfo.findViewById(R.id.miniPopUpShowMoreButton);
        // Without an image, and for types other than cabins and cafés, reverse results get no
        // button and other places offer "DEL BILDE", image sharing. Cabins, cafés and any place
        // with an image offer "VIS MER", which opens the detail dialog.
        if ((hasImage == false) && (poitype != POITYPE.HOTEL) && (poitype != POITYPE.CAFE)) {
            if (poitype == POITYPE.REVERSE) {
                showMoreButton.setVisibility(View.GONE);
            } else {
                showMoreButton.setVisibility(View.VISIBLE);
                showMoreButton.setText("DEL\nBILDE");
                showMoreButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View view) {
                        openShareImageView();
                        shareImageName = name;
                        try {
                            shareImageOSMid = json.getInt("id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else {
            showMoreButton.setVisibility(View.VISIBLE);
            showMoreButton.setText("VIS MER");
            showMoreButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {
                    miniPopUpShowMore(poitype, json);
                }
            });
        }
        ImageView closeButton = (ImageView) placeInfo.findViewById(R.id.closeMiniPopUpView);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                dismissMiniPopUpViewController();
            }
        });

        // The panel is usually already up from requestPOI; this covers calls that reach here while
        // it is down.
        if (!isMiniPopUpViewShowing) {
            showMiniPopUpViewController();
        }

        // Swaps the progress bar for the content, and dismissMiniPopUpViewController swaps them
        // back so the next show starts in the loading state.
        LinearLayout infoBarProgress = (LinearLayout) placeInfo.findViewById(R.id.info_bar_progress);
        LinearLayout infoBarReady = (LinearLayout) placeInfo.findViewById(R.id.info_bar_ready);
        infoBarProgress.setVisibility(View.GONE);
        infoBarReady.setVisibility(View.VISIBLE);

    }

    /**
     * Moves both floating buttons and the panel up by the panel's measured height using relative
     * translations; the panel itself slides over 500 ms. For a panel 300 px high, all three rise
     * by 300 px. While a route is shown, the result panel is hidden and the location button rises
     * a further 74 dp.
     */
    private void showMiniPopUpViewController() {
        isMiniPopUpViewShowing = true;
        ViewGroup.MarginLayoutParams mp = new ViewGroup.MarginLayoutParams(directionFab.getLayoutParams());

        Resources r = getResources();
        int edge_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, r.getDisplayMetrics());
        int fabHeight = -placeInfo.getHeight();
        if(routeState == ROUTESTATE.SHOWINGROUTE){
            int diff = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 74, r.getDisplayMetrics());
            locationFab.animate().translationYBy(-diff);
            mLayout.hidePanel();
        }
        locationFab.animate().translationYBy(fabHeight);
        directionFab.animate().translationYBy(fabHeight);
        placeInfo.animate().translationYBy(-placeInfo.getHeight()).setDuration(500).start();
    }

    /**
     * Closes the panel after a failed look-up once its 500 ms show animation has run, since a
     * dismiss during that animation moves the views on from where they stopped and they drift.
     */
    private void dismissMiniPopUpViewControllerAfterShow() {
        // Waits the 500 ms of the show animation and checks the flag again, so a panel already
        // closed in the meantime is not moved down twice.
        placeInfo.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isMiniPopUpViewShowing)
                    dismissMiniPopUpViewController();
            }
        }, 500);
    }

    /**
     * Mirrors showMiniPopUpViewController with opposite translations, so each dismiss must follow
     * exactly one show or the views drift by a panel height. While a route is shown, it also
     * lowers the location button by 74 dp, hides the direction button and brings back the result
     * panel.
     */
    private void dismissMiniPopUpViewController() {

        try {
            // The circle belongs to the panel, so it goes away with it.
            mapView.getOverlays().remove(circle);
            mapView.invalidate();
        } catch (Exception e) {
        }
        ViewGroup.MarginLayoutParams mp = new ViewGroup.MarginLayoutParams(directionFab.getLayoutParams());

        Resources r = getResources();
        int edge_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, r.getDisplayMetrics());
        int fabHeight = -placeInfo.getHeight();
        if(routeState == ROUTESTATE.SHOWINGROUTE){
            int diff = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 74, r.getDisplayMetrics());
            locationFab.animate().translationYBy(diff);
            directionFab.setVisibility(View.GONE);
            mLayout.showPanel();
        }
        locationFab.animate().translationYBy(-fabHeight);
        directionFab.animate().translationYBy(-fabHeight);
        placeInfo.animate().translationYBy(placeInfo.getHeight()).setDuration(500).start();
        isMiniPopUpViewShowing = false;
        LinearLayout infoBarProgress = (LinearLayout) placeInfo.findViewById(R.id.info_bar_progress);
        LinearLayout infoBarReady = (LinearLayout) placeInfo.findViewById(R.id.info_bar_ready);
        // Returns the panel to its loading state for the next lookup.
        infoBarProgress.setVisibility(View.VISIBLE);
        infoBarReady.setVisibility(View.GONE);

    }
    /**
     * Builds the detail dialog in one of three layouts: café, cabin or hotel, and any other place.
     * Each reads text fields, the first image, four-decimal coordinates and the elevation from the
     * source object. A field that fails to parse stops the filling at that point, but the dialog
     * is still shown with whatever was set before.
     */
    public void miniPopUpShowMore(final POITYPE type, final JSONObject json) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.WhiteBackgroundAlert);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        if (type == POITYPE.CAFE) {
            View view = inflater.inflate(R.layout.cafe_dialog, null);
            try {
                final String name = (String) json.get("name");
                JSONArray images;
                final String title = (String) json.get("name");
                String attribution = (String) json.get("attribution");
                String attributionLink = (String) json.get("attributionLink");
                TextView header = ((TextView) view.findViewById(R.id.header));
                header.setText(title);
                TextView description = (TextView) view.findViewById(R.id.description);
                description.setText("Serveringssted");
                final String website = (String) json.get("website");
                TextView websiteTextView = (TextView) view.findViewById(R.id.website);
                // An empty website hides both the value and its label, so the dialog shows no
                // blank row.
                if (website.length() > 0) {
                    websiteTextView.setText(website);
                    websiteTextView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(final View view) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(website));
                            startActivity(browserIntent);
                        }
                    });
                } else {
                    websiteTextView.setVisibility(View.GONE);
                    TextView labelwebsite = (TextView) view.findViewById(R.id.website_label);
                    labelwebsite.setVisibility(View.GONE);
                }
                // Any missing day or a missing opening hours object hides the whole table rather
                // than showing it part filled.
                try {
                    JSONObject openingHours = (JSONObject) json.get("opening_hours");
                    String mondayOpening = (String) openingHours.get("monday");
                    String tuesdayOpening = (String) openingHours.get("tuesday");
                    String wednesdayOpening = (String) openingHours.get("wednesday");
                    String thursdayOpening = (String) openingHours.get("thursday");
                    String fridayOpening = (String) openingHours.get("friday");
                    String saturdayOpening = (String) openingHours.get("saturday");
                    String sundayOpening = (String) openingHours.get("sunday");
                    TextView mondayTime = (TextView) view.findViewById(R.id.mondayTime);
                    mondayTime.setText(mondayOpening);
                    TextView tuesdayTime = (TextView) view.findViewById(R.id.tuesdayTime);
                    tuesdayTime.setText(tuesdayOpening);
                    TextView wednesdayTime = (TextView) view.findViewById(R.id.wednesdayTime);
                    wednesdayTime.setText(wednesdayOpening);
                    TextView thursdayTime = (TextView) view.findViewById(R.id.thursdayTime);
                    thursdayTime.setText(thursdayOpening);
                    TextView fridayTime = (TextView) view.findViewById(R.id.fridayTime);
                    fridayTime.setText(fridayOpening);
                    TextView saturdayTime = (TextView) view.findViewById(R.id.saturdayTime);
                    saturdayTime.setText(saturdayOpening);
                    TextView sundayTime = (TextView) view.findViewById(R.id.sundayTime);
                    sundayTime.setText(sundayOpening);
                } catch (JSONException e) {
                    final TableLayout opening_hours_table = (TableLayout) view.findViewById(R.id.opening_hours_table);
                    opening_hours_table.setVisibility(View.GONE);
                }
                // A source without "images" counts as having none, which hides the picture and its
                // attribution.
                images = json.has("images") ? (JSONArray) json.get("images") : new JSONArray();
                ImageView cafeImage = (ImageView) view.findViewById(R.id.cafe_image);
                cafeImage.setVisibility(View.GONE);
                if (images.length() > 0) {
                    String url = (String) images.get(0);
                    String convertedImageURL = backendUrl + "/convert/?url=" + url + "&width=1080&format=jpg&quality=50";
                    Picasso.with(getActivity()).load(convertedImageURL).into(cafeImage);
                    cafeImage.setVisibility(View.VISIBLE);
                    TextView imageAttribution = (TextView) view.findViewById(R.id.imageAttribution);
                    imageAttribution.setText(attribution);
                } else {
                    cafeImage.setVisibility(View.GONE);
                    TextView imageAttribution = (TextView) view.findViewById(R.id.imageAttribution);
                    imageAttribution.setVisibility(View.GONE);
                }
                JSONObject location = (JSONObject) json.get("location");
                final String lat = (String) location.get("lat");
                final String lon = (String) location.get("lon");
                // Parses the coordinate strings and rounds them half-up to four decimals, so
                // "61.123456" displays as 61.1235.
                Double latd = new BigDecimal(lat).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
                Double lond = new BigDecimal(lon).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
                TextView textLat = (TextView) view.findViewById(R.id.lat);
                textLat.setText(Double.toString(latd));
                TextView textLon = (TextView) view.findViewById(R.id.lon);
                textLon.setText(Double.toString(lond));
                Integer height = (Integer) json.get("elev");
                TextView textHeight = (TextView) view.findViewById(R.id.height);
                textHeight.setText(Integer.toString(height) + " m");

                Button closeButton = (Button) view.findViewById(R.id.closeButton);
                closeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View view) {
                        hideInfoAlert();
                    }
                });
                Button calcRouteButton = (Button) view.findViewById(R.id.calcRouteButton);
                calcRouteButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View view) {
                        hideInfoAlert();
                        // Closes the dialog and opens route planning with this place as the end
                        // point.
                        initRoutingFromDialog(type, Double.parseDouble(lat), Double.parseDouble(lon), name);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
            builder.setView(view);
        } else if (type == POITYPE.HOTEL) {
            View view = inflater.inflate(R.layout.hotel_dialog, null);

            try {
                final String name = (String) json.get("name");
                JSONArray images;
                final String title = (String) json.get("name");
                String attribution = (String) json.get("attribution");
                String attributionLink = (String) json.get("attributionLink");
                TextView header = ((TextView) view.findViewById(R.id.header));
                String cabinTypeString = (String) json.get("type");
                String cabinType = "";
                TextView description = (TextView) view.findViewById(R.id.description);
                // Maps the stored cabin type to its display text; any other type, such as
                // "Hotell", leaves it empty.
                if (cabinTypeString.equals("Ubetjent")) {
                    cabinType = "Ubetjent hytte";
                } else if (cabinTypeString.equals("Selvbetjent")) {
                    cabinType = "Selvbetjent hytte";
                } else if (cabinTypeString.equals("Betjent")) {
                    cabinType = "Betjent hytte";
                } else if (cabinTypeString.equals("Utleiehytte")) {
                    cabinType = "Utleiehytte";
                }
                // A nameless cabin shows its type as the header and an empty description.
                if (name.equals("")) {
                    header.setText(cabinType);
                    description.setText("");
                } else {
                    header.setText(title);
                    description.setText(cabinType);
                }


                String operator = (String) json.get("operator");
                TextView operatorTextView = (TextView) view.findViewById(R.id.operator);
                if (operator.length() > 0) {
                    operatorTextView.setText(operator);
                } else {
                    operatorTextView.setVisibility(View.GONE);
                    TextView labelOperator = (TextView) view.findViewById(R.id.operator_label);
                    labelOperator.setVisibility(View.GONE);
                }

                String capacity = (String) json.get("capacity");
                TextView capacityTextView = (TextView) view.findViewById(R.id.capacity);
                if (capacity.length() > 0) {
                    capacityTextView.setText(capacity);
                } else {
                    capacityTextView.setVisibility(View.GONE);
                    TextView labelCapacity = (TextView) view.findViewById(R.id.capacity_label);
                    labelCapacity.setVisibility(View.GONE);
                }

                final String phone = (String) json.get("phone");
                TextView phoneTextView = (TextView) view.findViewById(R.id.phone);
                if (phone.length() > 0) {
                    phoneTextView.setText(phone);
                } else {
                    phoneTextView.setVisibility(View.GONE);
                    TextView labelPhone = (TextView) view.findViewById(R.id.phone_label);
                    labelPhone.setVisibility(View.GONE);
                }

                final String email = (String) json.get("email");
                TextView emailTextView = (TextView) view.findViewById(R.id.email);
                if (email.length() > 0) {
                    emailTextView.setText(email);
                } else {
                    emailTextView.setVisibility(View.GONE);
                    TextView labelEmail = (TextView) view.findViewById(R.id.email_label);
                    labelEmail.setVisibility(View.GONE);
                }

                final String website = (String) json.get("website");
                TextView websiteTextView = (TextView) view.findViewById(R.id.website);
                if (website.length() > 0) {
                    websiteTextView.setText(website);
                    websiteTextView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(final View view) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(website));
                            startActivity(browserIntent);
                        }
                    });
                } else {
                    websiteTextView.setVisibility(View.GONE);
                    TextView labelwebsite = (TextView) view.findViewById(R.id.website_label);
                    labelwebsite.setVisibility(View.GONE);
                }


                images = json.has("images") ? (JSONArray) json.get("images") : new JSONArray();
                ImageView hotelImage = (ImageView) view.findViewById(R.id.hotel_image);
                hotelImage.setVisibility(View.GONE);
                if (images.length() > 0) {
                    String url = (String) images.get(0);
                    String convertedImageURL = backendUrl + "/convert/?url=" + url + "&width=1080&format=jpg&quality=50";
                    Picasso.with(getActivity()).load(convertedImageURL).into(hotelImage);
                    hotelImage.setVisibility(View.VISIBLE);
                    TextView imageAttribution = (TextView) view.findViewById(R.id.imageAttribution);
                    imageAttribution.setText(attribution);
                } else {
                    hotelImage.setVisibility(View.GONE);
                    TextView imageAttribution = (TextView) view.findViewById(R.id.imageAttribution);
                    imageAttribution.setVisibility(View.GONE);
                }
                JSONObject location = (JSONObject) json.get("location");
                final String lat = (String) location.get("lat");
                final String lon = (String) location.get("lon");
                Double latd = new BigDecimal(lat).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
                Double lond = new BigDecimal(lon).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
                TextView textLat = (TextView) view.findViewById(R.id.lat);
                textLat.setText(Double.toString(latd));
                TextView textLon = (TextView) view.findViewById(R.id.lon);
                textLon.setText(Double.toString(lond));
                Integer height = (Integer) json.get("elev");
                TextView textHeight = (TextView) view.findViewById(R.id.height);
                textHeight.setText(Integer.toString(height) + " m");

                Button closeButton = (Button) view.findViewById(R.id.closeButton);
                closeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View view) {
                        hideInfoAlert();
                    }
                });
                Button calcRouteButton = (Button) view.findViewById(R.id.calcRouteButton);
                calcRouteButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View view) {
                        hideInfoAlert();
                        initRoutingFromDialog(type, Double.parseDouble(lat), Double.parseDouble(lon), name);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
            builder.setView(view);

        } else {
            View view = inflater.inflate(R.layout.poi_image_dialog, null);

            try {
                final String name = (String) json.get("name");
                JSONArray images;
                final String title = (String) json.get("title");
                String capacity = (String) json.get("capacity");
                String attribution = (String) json.get("attribution");
                String attributionLink = (String) json.get("attributionLink");
                TextView header = (TextView) view.findViewById(R.id.header);
                TextView description = (TextView) view.findViewById(R.id.description);
                // Without a name, the title becomes the header, and parking also shows its
                // capacity as "Plass til ca N biler". With a name, the name is the header and the
                // title the description.
                if (name.equals("")) {
                    header.setText(title);
                    if (type == POITYPE.PARKING && !capacity.equals("")) {
                        description.setText("Plass til ca "+ capacity+ " biler");
                    } else{
                        description.setText("");
                    }
                } else {
                    header.setText(name);
                    description.setText(title);
                }
                images = (JSONArray) json.get("images");
                ImageView poiImage = (ImageView) view.findViewById(R.id.poi_image);
                poiImage.setVisibility(View.GONE);
                if (images.length() > 0) {
                    String url = (String) images.get(0);
                    String convertedImageURL = backendUrl + "/convert/?url=" + url + "&width=1080&format=jpg&quality=50";
                    Picasso.with(getActivity()).load(convertedImageURL).into(poiImage);
                    poiImage.setVisibility(View.VISIBLE);
                    TextView imageAttribution = (TextView) view.findViewById(R.id.imageAttribution);
                    imageAttribution.setText(attribution);
                } else {
                    poiImage.setVisibility(View.GONE);
                    TextView imageAttribution = (TextView) view.findViewById(R.id.imageAttribution);
                    imageAttribution.setVisibility(View.GONE);
                }
                JSONObject location = (JSONObject) json.get("location");
                final String lat = (String) location.get("lat");
                final String lon = (String) location.get("lon");
                Double latd = new BigDecimal(lat).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
                Double lond = new BigDecimal(lon).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
                TextView textLat = (TextView) view.findViewById(R.id.lat);
                textLat.setText(Double.toString(latd));
                TextView textLon = (TextView) view.findViewById(R.id.lon);
                textLon.setText(Double.toString(lond));
                Integer height = (Integer) json.get("elev");
                TextView textHeight = (TextView) view.findViewById(R.id.height);
                textHeight.setText(Integer.toString(height) + " m");

                Button closeButton = (Button) view.findViewById(R.id.closeButton);
                closeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View view) {
                        hideInfoAlert();
                    }
                });
                Button calcRouteButton = (Button) view.findViewById(R.id.calcRouteButton);
                calcRouteButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View view) {
                        hideInfoAlert();
                        initRoutingFromDialog(type, Double.parseDouble(lat), Double.parseDouble(lon), name);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
            builder.setView(view);

        }

        infoAlert = builder.create();
        infoAlert.show();
    }

    /**
     * Shows the simple trip fields, hides the round trip controls, and sets alpha 255 on the
     * simple label and 120 on the round-trip label.
     */
    public void enableSimpleTrip() {
        int alpha = 120;

        simpleTrip.setVisibility(View.VISIBLE);
        roundTrip.setVisibility(View.GONE);
        simpleRouteButton.setTextColor(Color.argb(255, 255, 255, 255));
        roundTripRouteButton.setTextColor(Color.argb(alpha, 255, 255, 255));

    }

    /**
     * Mirror of enableSimpleTrip: round trip controls visible, with the alphas of the two labels
     * swapped.
     */
    public void enableRoundTrip() {
        int alpha = 120;

        simpleTrip.setVisibility(View.GONE);
        roundTrip.setVisibility(View.VISIBLE);
        simpleRouteButton.setTextColor(Color.argb(alpha, 255, 255, 255));
        roundTripRouteButton.setTextColor(Color.argb(255, 255, 255, 255));
    }

    /**
     * Returns the planning panel to its defaults: simple trip, start at the device position with
     * the start field bright, and the end field dimmed with its prompt. The stored coordinate
     * fields are left as they are.
     */
    private void resetRouting() {
        enableSimpleTrip();
        routePlanFromField.setText("Din posisjon");
        routePlanFromField.setTextColor(Color.argb(255, 255, 255, 255));
        routePlanToField.setText("Velg hvor du skal");
        routePlanToField.setTextColor(Color.argb(120, 255, 255, 255));
        startRouteAtYourPosition = true;
        endRouteAtYourPosition = false;
    }

    /**
     * Starts planning with nothing chosen; the user fills both ends through the search fields.
     */
    public void initRouting() {
        routeState = ROUTESTATE.ROUTINGSTARTED;
        resetRouting();
        routePlanMainLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The end coordinates are stored before resetRouting, which leaves coordinates alone, and the
     * end field then shows the place name at full alpha.
     */
    public void initRoutingFromDialog(POITYPE poitype, double lat, double lon, String name) {
        routeState = ROUTESTATE.ENDPOINTCHOSEN;
        routePlanToLat = lat;
        routePlanToLon = lon;
        resetRouting();
        routePlanToField.setText(name);
        routePlanToField.setTextColor(Color.argb(255, 255, 255, 255));
        routePlanMainLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Same as initRoutingFromDialog, and it also closes the place panel, whose values the caller
     * has already read.
     */
    public void initRoutingFromFab(double lat, double lon, String name) {
        routeState = ROUTESTATE.ENDPOINTCHOSEN;
        routePlanToLat = lat;
        routePlanToLon = lon;
        resetRouting();
        routePlanToField.setText(name);
        routePlanToField.setTextColor(Color.argb(255, 255, 255, 255));
        dismissMiniPopUpViewController();
        routePlanMainLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Clears any snackbar and resets the state; RoundTripRouteActivity does the planning and
     * returns a roundTripId handled under SHOW_ROUNDTRIP.
     */
    private void calcRoundTrip(GeoPoint p) {
        if (snackbar != null && snackbar.isShowing()) {
            snackbar.dismiss();
        }
        routeState = ROUTESTATE.NOROUTING;
        Context context = getActivity();
        Intent intent = new Intent(context, RoundTripRouteActivity.class);
        intent.putExtra("lat", p.getLatitude());
        intent.putExtra("lon", p.getLongitude());
        OnlineMapFragment.this.startActivityForResult(intent, SHOW_ROUNDTRIP);
    }

    /**
     * Resolves the start and end, using the current fix for either end flagged as the device
     * position, then shows a route between them through a new RouteCalculator. When either end
     * needs the device position and there is no fix, an error dialog appears and the route state
     * is left unchanged.
     */
    private void calcSimpleTrip() {
        Location location = mService.getLocation();
        if ((startRouteAtYourPosition || endRouteAtYourPosition) && location == null) {
            mService.showLocationErrorDialog(getActivity());
            return;
        }
        routeState = ROUTESTATE.SHOWINGROUTE;
        if (startRouteAtYourPosition) {
            routePlanFromLat = location.getLatitude();
            routePlanFromLon = location.getLongitude();
        }
        if (endRouteAtYourPosition) {
            routePlanToLat = location.getLatitude();
            routePlanToLon = location.getLongitude();
        }

        routeCalculator = new RouteCalculator(getActivity(), mLayout, locationFab, mapView);
        routeCalculator.initAndShowKartverketHikingTrip(new GeoPoint(routePlanFromLat, routePlanFromLon), new GeoPoint(routePlanToLat, routePlanToLon));
    }

    /**
     * Asks for confirmation; only "Ja" hides the result panel and removes the route.
     */
    private void removeRouteDialog() {
        new MaterialDialog.Builder(getActivity())
                .title("Fjerne turen?")
                .content("Ønsker du virkelig å fjerne denne turen")
                .positiveText("Ja")
                .negativeText("Nei")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override

                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        mLayout.hidePanel();
                        removeRoute();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * After the route is cleared, the location button is lifted 74 dp, 100 ms later, and the state
     * returns to NOROUTING.
     */
    private void removeRoute() {
        routeCalculator.removeRoute();
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                int edge_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 74, getResources().getDisplayMetrics());

                locationFab.animate().translationYBy(-edge_margin);

            }
        }, 100);
        routeState = ROUTESTATE.NOROUTING;
    }

    /**
     * Replaces any visible snackbar with a multi-line prompt that cannot be swiped away and has
     * the action label "Min posisjon".
     */
    private void showRoutingToPoint() {
        if (snackbar != null && snackbar.isShowing()) {
            snackbar.dismiss();
        }
        snackbar = Snackbar.with(getActivity().getApplicationContext())
                .type(SnackbarType.MULTI_LINE)
                .swipeToDismiss(false)
                .text("Velg stoppsted. Trykk i kartet der du vil avslutte turen.")
                .actionLabel("Min posisjon");
        snackbar.show(getActivity());
    }

    private void showRoutingFromPoint(String name) {

        routePlanMainLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Dismisses the dialog built last by miniPopUpShowMore; it is only reached from buttons inside
     * that dialog.
     */
    public void hideInfoAlert() {
        infoAlert.dismiss();
    }

    /**
     * Animates to the point and keeps the given zoom; used for following and for restoring the
     * saved view.
     */
    public void setPosition(double lat, double lon, int zoom) {
        IGeoPoint point = new GeoPoint(lat, lon);
        mapView.getController().animateTo(point);
        mapView.getController().setZoom(zoom);
    }

    /**
     * Jumps without animation. When the position comes from a search, following is switched off
     * first: the stored flag is cleared, so the broadcast receiver stops pulling the map back to
     * the device. The flag is then kept so the next onResume does not restore the old position.
     */
    public void setPosition(double lat, double lon, int zoom, boolean isPositionFromSearch) {
        if (isPositionFromSearch) {
            saveLocationDisabled();
            locationFab.setIcon(R.drawable.ic_action_location_found_dark);
            zalnodorLocationOverlay.disable();
        }
        IGeoPoint point = new GeoPoint(lat, lon);
        mapView.getController().setCenter(point);
        mapView.getController().setZoom(zoom);
        this.isPositionFromSearch = isPositionFromSearch;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds on every start; the service is created if needed, and mService becomes usable only
        // once onServiceConnected has run.
        Intent intent = new Intent(getActivity(), LocationService.class);
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbinds only when the binding completed, keeping each bind and unbind in pairs across
        // start and stop.
        if (mBound) {
            getActivity().unbindService(mConnection);
            mBound = false;
        }
    }

    @Override
    public void onDestroy() {

        if (sensor != null)
            sensorManager.unregisterListener(mySensorEventListener);

        // Clears the stored tracking flag, so the next time the screen is created following does
        // not resume by itself.
        boolean isGPSOn = getLocationEnabled();
        if (isGPSOn) {
            saveLocationDisabled();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Saves the centre as E6 integers, the zoom, and the map type translated to the MAPTYPE
        // values. commit writes synchronously before the fragment pauses.
        SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        int lat = mapView.getMapCenter().getLatitudeE6();
        int lon = mapView.getMapCenter().getLongitudeE6();
        int zoom = mapView.getZoomLevel();

        editor.putInt("lat", mapView.getMapCenter().getLatitudeE6());
        editor.putInt("lon", mapView.getMapCenter().getLongitudeE6());
        editor.putInt("zoom", mapView.getZoomLevel());
        if (chosenMapType == 0) {
            editor.putInt("maptype", MAPTYPE_TURKART);
        } else if (chosenMapType == 1) {
            editor.putInt("maptype", MAPTYPE_SKIKART);
        } else if (chosenMapType == 2) {
            editor.putInt("maptype", MAPTYPE_TURORTHO);
        } else {
            editor.putInt("maptype", MAPTYPE_SKIORTHO);
        }
        editor.commit();
        // Unregisters the receiver and stops the service only when the flag says following is on,
        // matching the condition under which onResume registered them.
        boolean isGPSOn = getLocationEnabled();
        if (isGPSOn) {
            getActivity().unregisterReceiver(broadcastReceiver);
            getActivity().stopService(intent);
        }
        if (sensor != null)
            sensorManager.unregisterListener(mySensorEventListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (routeState != ROUTESTATE.SHOWINGROUTE) {

        }
        // Listens to the orientation sensor only while the screen is visible.
        if (sensor != null) {
            boolean accelSupported = sensorManager.registerListener(mySensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            Log.i("Compass MainActivity", "Registerered for ORIENTATION Sensor");
        } else {
            Log.e("Compass MainActivity", "Registerered for ORIENTATION Sensor");
        }

        boolean isGPSOn = getLocationEnabled();

        // When following was on, the service, the receiver and the blue icon are restored
        // together.
        if (isGPSOn) {
            getActivity().startService(intent);
            getActivity().registerReceiver(broadcastReceiver, new IntentFilter("no.zalnodor.locationbroadcast"));
            locationFab.setIcon(R.drawable.ic_action_location_found_blue);
        }
        SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Without saved values the centre is 59928970 / 1E6 = 59.92897 and 10710430 / 1E6 =
        // 10.71043, at zoom 16.
        double lat = settings.getInt("lat", 59928970) / 1E6;
        double lon = settings.getInt("lon", 10710430) / 1E6;
        final int zoom = settings.getInt("zoom", 16);

        // An unknown saved value falls through to the aerial ski mode, the last branch.
        if (settings.getInt("maptype", MAPTYPE_TURKART) == MAPTYPE_TURKART) {
            switchToTurkart();
        } else if (settings.getInt("maptype", MAPTYPE_TURKART) == MAPTYPE_SKIKART) {
            switchToSkikart();
        } else if (settings.getInt("maptype", MAPTYPE_TURKART) == MAPTYPE_TURORTHO) {
            switchToHybridTurkart();
        } else {
            switchToHybridSkikart();
        }

        // The position is set twice now and twice again after 300 ms, so any map movement in
        // between is overridden by the saved view. After a search or area result, the flag is only
        // cleared and the result's position stays.
        if (!isPositionFromSearch) {
            setPosition(lat, lon, zoom);
            setPosition(lat, lon, zoom);
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    setPosition(lat, lon, zoom);
                    setPosition(lat, lon, zoom);
                }
            }, 300);
        } else {
            isPositionFromSearch = false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_main_map, menu);
        // Keeps the menu so the share handlers can later find and toggle the share item.
        this.menu = menu;
        menu.findItem(R.id.action_search).setVisible(showActions);
        menu.findItem(R.id.action_download).setVisible(showActions);
        menu.findItem(R.id.action_maptype).setVisible(showActions);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_maptype) {
            createMapTypeDialog();
            return true;
        } else if (id == R.id.action_postcard) {

            sharePlaceDialog();
            return true;
        } else if (id == R.id.action_download) {

            showDownloadOptions();

            return true;

        } else if (id == R.id.action_offline) {

            showOfflineContent();

            return true;

        } else if (id == R.id.action_legend) {

            showLegendDialog();

            return true;

        } else if (id == R.id.action_search) {
            Context context = getActivity();
            Intent intent = new Intent(context, SearchPlaceActivity.class);
            // The chosen place comes back under SHOW_MAP_AREA.
            startActivityForResult(intent, SHOW_MAP_AREA);
        } else

            return super.onOptionsItemSelected(item);

        return true;
    }

    private void showOfflineContent() {
        Context context = getActivity();
        Intent intent = new Intent(context, OfflineContentActivity.class);
        startActivityForResult(intent, SHOW_OFFLINE_TRIP);
    }

    private void showDownloadOptions() {

        // Every entry of the download sheet leads to the same notice dialog, and no download
        // starts from here.
        new BottomSheet.Builder(getActivity()).sheet(R.menu.download_map).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.WhiteBackgroundAlert);
                builder.setTitle("Beklager!");
                builder.setMessage("Nedlasting av offline kart er dessverre midlertidig stoppet. Zalnodor vil snart bli oppdatert med en bedre nedlastingløsning.");

                builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                builder.create().show();

            }
        }).show();
    }


    /**
     * The default "kartverket" means an unset preference counts as true.
     */
    public boolean isKartverketMapProvider (){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = settings.edit();
        if (settings.getString("pref_mapProvider", "kartverket").equals("kartverket")) {
            return true;
        } else{
            return false;
        }
    }
    /**
     * Removing an overlay that is not in the list changes nothing, so this can run before every
     * switch whatever layer is shown.
     */
    private void removeAllHybridLayers(){
        mapView.getOverlays().remove(hybridTurOverlay);
        mapView.getOverlays().remove(hybridSkiOverlay);
        mapView.getOverlays().remove(hybridTurOverlayKartverket);
        mapView.getOverlays().remove(hybridSkiOverlayKartverket);
    }
    /**
     * Keeps the map centre across the source change and drops any hybrid labels, since a plain map
     * needs none.
     */
    public void switchToTurkart() {
        IGeoPoint mapCenter = mapView.getMapCenter();
        chosenMapType = 0;
        if (isKartverketMapProvider()) {
            // The Kartverket-named source is chosen when isKartverketMapProvider is true,
            // otherwise the other tour source.
            mapView.setTileSource(turTileSourceKartverket);
        } else{
            mapView.setTileSource(turTileSource);
        }
        removeAllHybridLayers();

        mapView.getController().setCenter(mapCenter);
    }

    private void switchToSkikart() {
        IGeoPoint mapCenter = mapView.getMapCenter();
        chosenMapType = 1;
        if (isKartverketMapProvider()) {
            mapView.setTileSource(skiTileSourceKartverket);
        } else{
            mapView.setTileSource(skiTileSource);
        }
        removeAllHybridLayers();

        mapView.getController().setCenter(mapCenter);
    }

    /**
     * Puts the aerial source as the base, adds one tour label layer matching the provider
     * preference, and logs an analytics event. It then moves the location overlay to the top of
     * the list so it draws above the labels.
     */
    private void switchToHybridTurkart() {
        FlurryAgent.logEvent("SWITCH_TO_HYBRID_TURKART");
        IGeoPoint mapCenter = mapView.getMapCenter();
        chosenMapType = 2;
        removeAllHybridLayers();
        mapView.setTileSource(norkartAerialTileSource);

        if (isKartverketMapProvider()) {
            mapView.getOverlays().add(hybridTurOverlayKartverket);
        } else {
            mapView.getOverlays().add(hybridTurOverlay);
        }
        mapView.getOverlays().remove(zalnodorLocationOverlay);
        mapView.getOverlays().add(zalnodorLocationOverlay);
        mapView.invalidate();
        mapView.getController().setCenter(mapCenter);
    }

    /**
     * Same as switchToHybridTurkart with the ski label layers.
     */
    private void switchToHybridSkikart() {
        FlurryAgent.logEvent("SWITCH_TO_HYBRID_SKIKART");
        IGeoPoint mapCenter = mapView.getMapCenter();
        chosenMapType = 3;
        removeAllHybridLayers();
        mapView.setTileSource(norkartAerialTileSource);
        if (isKartverketMapProvider()) {
            mapView.getOverlays().add(hybridSkiOverlayKartverket);
        } else{
            mapView.getOverlays().add(hybridSkiOverlay);
        }
        mapView.getOverlays().remove(zalnodorLocationOverlay);
        mapView.getOverlays().add(zalnodorLocationOverlay);
        mapView.invalidate();
        mapView.getController().setCenter(mapCenter);

    }


    /**
     * Changes the layer from the sheet choice. Tour or ski stays in the aerial mode when one is
     * already active, and in that case needs the "pro" flag. The map entry leaves an aerial mode
     * for the matching plain map and does nothing otherwise. The hybrid entry needs "pro" and
     * turns tour into aerial tour and ski into aerial ski.
     */
    private void createMapTypeDialog() {

        new BottomSheet.Builder(getActivity()).sheet(R.menu.change_map_layer).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean inAppSubscription = getActivity().getSharedPreferences(INAPP_SUBSCRIPTION, 0).getBoolean("pro", false);
                switch (which) {
                    case R.id.turkart_layer:
                        // Values 2 and 3 are the aerial modes.
                        if (chosenMapType > 1) {
                            if(inAppSubscription) {
                                switchToHybridTurkart();
                            } else{
                                ((MainActivity)getActivity()).showSubBuyingProcess();
                            }
                        } else {switchToTurkart();}
                        break;
                    case R.id.skikart_layer:
                        if (chosenMapType > 1) {
                            if(inAppSubscription) {
                                switchToHybridSkikart();
                            } else{
                                ((MainActivity)getActivity()).showSubBuyingProcess();
                            }
                        } else {
                        switchToSkikart();}
                        break;

                    case R.id.map_layer:
                        if (chosenMapType == 2) {
                            switchToTurkart();
                        } else if (chosenMapType == 3) {
                            switchToSkikart();
                        }
                        break;
                    case R.id.hybrid_layer:
                        if(inAppSubscription) {
                            if (chosenMapType == 0) {
                                switchToHybridTurkart();
                            } else if (chosenMapType == 1) {
                                switchToHybridSkikart();
                            }
                        } else{
                            ((MainActivity)getActivity()).showSubBuyingProcess();
                        }
                        break;

                }
            }
        }).show();
    }

    private ImageButton shareTripStop;
    private ImageButton shareTripAddPlace;
    private ImageButton shareTripLocationController;

    /**
     * Purchase results return under SHOW_PURCHASE_DIALOG.
     */
    private void showPopularDownloadableAreas() {
        Context context = getActivity();
        Intent intent = new Intent(context, DownloadableMapsActivity.class);
        startActivityForResult(intent, SHOW_PURCHASE_DIALOG);

    }

    /**
     * Closes the place panel and hides both floating buttons while the save bar is up, showing the
     * same zoom hints as the map listener. In an aerial mode, a toast warns that aerial photos are
     * not saved.
     */
    private void showDownloadMapControllers() {
        dismissMiniPopUpViewController();
        locationFab.setVisibility(View.GONE);
        if (chosenMapType > 1) {
            Toast.makeText(getActivity(), R.string.not_saving_aerial_photo_msg, Toast.LENGTH_LONG).show();
        }
        directionFab.setVisibility(View.GONE);
        if ((mapView.getZoomLevel() > 10) && (mapView.getZoomLevel() <= 15)) {
            saveMapInfoText.setText(getString(R.string.save_button_text));
            saveMapButton.setEnabled(true);
            saveMapInfoText.postInvalidate();
        } else if (mapView.getZoomLevel() > 15) {
            saveMapInfoText.setText(getString(R.string.save_map_too_zoomed_in_text));
            saveMapButton.setEnabled(false);
            saveMapInfoText.postInvalidate();
        } else {
            saveMapInfoText.setText(getString(R.string.save_map_too_zoomed_out_text));
            saveMapButton.setEnabled(false);
            saveMapInfoText.postInvalidate();
        }
        saveMapInfoLayout.setVisibility(View.VISIBLE);
        saveMapButtonRow.setVisibility(View.VISIBLE);
    }

    /**
     * Brings back the location button and hides the save bar and its info.
     */
    private void hideDownloadImageControllers() {
        locationFab.setVisibility(View.VISIBLE);
        saveMapInfoLayout.setVisibility(View.GONE);
        saveMapButtonRow.setVisibility(View.GONE);
    }

    /**
     * At 320 dpi the divisor is 320 / 160 = 2, so 100 px gives 50 dp; the cast truncates any
     * fraction.
     */
    public static int convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int) (px / (metrics.densityDpi / 160f));
    }

    /**
     * Needs a network connection. It then asks for a map name when the user has "pro" or at least
     * one download token, and otherwise opens the purchase dialog. The named area is requested
     * from the backend, and the answer is stored as an Area row marked as preparing.
     */
    private void downloadCurrentMap() {
        ConnectionDetector cd = new ConnectionDetector(getActivity().getApplicationContext());
        Boolean isInternetPresent = cd.isConnectingToInternet();
        if (isInternetPresent == true) {
            hideDownloadImageControllers();
            boolean inAppSubscription = getActivity().getSharedPreferences(INAPP_SUBSCRIPTION, 0).getBoolean("pro", false);
            SharedPreferences settings2 = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Without a stored count the user has 1 token, so the first download is allowed.
            int currentDownloadTokens = settings2.getInt("downloadTokens", 1);
            Map<String, String> tokenParams = new HashMap<String, String>();
            tokenParams.put("currentDownloadTokens", Integer.toString(currentDownloadTokens));
            FlurryAgent.logEvent("DOWNLOAD_CUSTOM_MAP", tokenParams);

            if (inAppSubscription || (currentDownloadTokens > 0)) {
                new MaterialDialog.Builder(getActivity())
                        .title("Navn på kart")
                        .positiveText(R.string.save_map_download_text)
                        .negativeText(R.string.cancel)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                // The typed text becomes the area name; the bounds and centre are
                                // read at confirmation time, so they match the map as it is then.
                                final String customAreaName = dialog.getInputEditText().getText().toString();
                                BoundingBoxE6 mapBorders = mapView.getBoundingBox();
                                final Double minLat = mapBorders.getLatSouthE6() / 1E6;
                                final Double minLon = mapBorders.getLonWestE6() / 1E6;
                                final Double maxLat = mapBorders.getLatNorthE6() / 1E6;
                                final Double maxLon = mapBorders.getLonEastE6() / 1E6;
                                GeoPoint mapCenter = mapBorders.getCenter();
                                final Double lat = mapCenter.getLatitude();
                                final Double lon = mapCenter.getLongitude();

                                AsyncHttpClient client = new AsyncHttpClient();
                                DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
                                // A density of 2.0 gives 2.0 × 160 = 320, which is above 300 and
                                // so selects the high-definition path.
                                int dpi = (int) (metrics.density * DisplayMetrics.DENSITY_DEFAULT);
                                String baseURL;
                                if (dpi > 300) {
                                    baseURL = getResources().getString(R.string.base_url) + "/tools/custom_bbox_highdef/android";
                                } else {
                                    baseURL = getResources().getString(R.string.base_url) + "/tools/custom_bbox/android";
                                }
                                SharedPreferences settings2 = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                SharedPreferences.Editor editor = settings2.edit();
                                final String mapType;
                                if (settings2.getString("pref_mapProvider", "kartverket").equals("kartverket")) {
                                    mapType = "kartverket";
                                } else {
                                    mapType = "osm";
                                }

                                // The deepest zoom requested is 15, or 17 when the map is zoomed
                                // past 13; at zoom 14 the server gets 17.
                                int baseMaxZoom = 15;
                                if (mapView.getZoomLevel() > 13) {
                                    baseMaxZoom = 17;
                                }

                                final int maxZoomLevel = baseMaxZoom;
                                // The path carries west, south, east and north edges, the max zoom
                                // and the provider name "kartverket" or "osm".
                                String url = baseURL + "/" + minLon + "/" + minLat + "/" + maxLon + "/" + maxLat + "/" + Integer.toString(baseMaxZoom) + "/" + mapType;
                                client.get(url, new AsyncHttpResponseHandler() {

                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                        // An answer without "mapid" leaves it empty, and the row
                                        // is still stored with an empty id.
                                        String mapid = "";
                                        try {
                                            JSONObject mapIdJSON = new JSONObject(new String(response, "UTF-8"));
                                            mapid = mapIdJSON.getString("mapid");
                                        } catch (JSONException e) {
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }


                                        Calendar rightNow = Calendar.getInstance();
                                        int dayOfMonth = rightNow.get(Calendar.DAY_OF_MONTH);
                                        int year = rightNow.get(Calendar.YEAR);
                                        int month = rightNow.get(Calendar.MONTH);
                                        String stringMonth = "";

                                        String[] months = getResources().getStringArray(R.array.months);
                                        for (int i = 0; i <= months.length; i++) {
                                            if (month == i) {
                                                stringMonth = months[i];
                                            }
                                        }


                                        new Select().from(Area.class).orderBy("name").execute();
                                        // New custom areas get the last custom areaid plus 1, or
                                        // 100000 when there are none, so their ids stay apart from
                                        // areas numbered below that.
                                        Area lastInsertedArea = new Select().from(Area.class).where("isCustomMap = ?", 1).orderBy("areaid DESC").executeSingle();
                                        // increment areaCounter if needed, default is 100000

                                        int areaCounter;
                                        if (lastInsertedArea != null) {
                                            areaCounter = lastInsertedArea.areaid + 1;
                                        } else {
                                            areaCounter = 100000;
                                        }

                                        Area DBarea = new Area(areaCounter, customAreaName, mapid, lat, lon, 0, minLat, minLon, maxLat, maxLon, "");

                                        // The date text is the day of month, the month name taken
                                        // from R.array.months by its zero-based index, and the
                                        // year.
                                        String dateString = Integer.toString(dayOfMonth) + ". " + stringMonth + " " + Integer.toString(year);
                                        DBarea.date = dateString;
                                        DBarea.isCustomMap = true;
                                        DBarea.zoomlevel = mapView.getZoomLevel();
                                        DBarea.maxZoomlevel = maxZoomLevel;
                                        // Marks the area as still being prepared, so it is stored
                                        // before its files are ready.
                                        DBarea.isPreparing = true;

                                        DBarea.save();
                                        // The push subscription on the area's filename opens
                                        // OfflineContentActivity when a notification arrives.
                                        PushService.subscribe(getActivity(), DBarea.filename, OfflineContentActivity.class);
                                        Log.d("Lagre kart - ", " SUBSCRIBED " + DBarea.filename);
                                        Toast.makeText(getActivity(), R.string.prepare_custom_map_msg, Toast.LENGTH_LONG).show();
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, java.lang.Throwable e) {
                                        Toast.makeText(getActivity(), R.string.no_internet_saving_map, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                dialog.cancel();
                            }
                        })
                        .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                        .input("", "",

                                new MaterialDialog.InputCallback() {
                                    @Override
                                    public void onInput(MaterialDialog dialog, CharSequence input) {

                                    }
                                }).show();
            } else {
                ((MainActivity) getActivity()).showPurchaseDialog();
            }
        } else {
            Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Each branch runs inside its own try block, so a cancelled activity returning null data
        // is dropped without a crash.
        if (requestCode == SHOW_ROUNDTRIP) {
            try {
                // A roundTripId of 0 means no trip was chosen. When a route is already shown, a
                // dialog asks before replacing it; otherwise a new RouteCalculator shows the trip
                // and the state becomes SHOWINGROUTE.
                final long roundTripId = data.getLongExtra("roundTripId", 0);
                if (roundTripId != 0) {
                    if (routeState == ROUTESTATE.SHOWINGROUTE) {
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.replace_route_title)
                                .content(R.string.replace_route_text)
                                .positiveText(R.string.yes)
                                .negativeText(R.string.cancel)
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override

                                    public void onPositive(MaterialDialog dialog) {
                                        routeCalculator.removeRoute();
                                        directionFab.setVisibility(View.GONE);
                                        routeCalculator.initRoundTrip(roundTripId);
                                        routeCalculator.update();

                                    }

                                    @Override
                                    public void onNegative(MaterialDialog dialog) {
                                        directionFab.setVisibility(View.GONE);
                                    }
                                })
                                .show();
                    } else {
                        routeState = ROUTESTATE.SHOWINGROUTE;
                        directionFab.setVisibility(View.GONE);
                        routeCalculator = new RouteCalculator(getActivity(), mLayout, locationFab, mapView);
                        routeCalculator.initRoundTrip(roundTripId);
                        routeCalculator.show();
                    }
                }
            } catch (final Exception e) {
            }
        } else if (requestCode == SHOW_MAP_AREA) {
            if (isMiniPopUpViewShowing) {
            }
            try {
                double lat = data.getDoubleExtra("lat", 60);
                double lon = data.getDoubleExtra("lon", 10);
                int zoom = data.getIntExtra("zoom", 10);
                // A non-zero osmid also loads that feature into the place panel; the map is
                // centred on the result either way.
                int osmId = data.getIntExtra("osmid", 0);
                if (osmId != 0) {

                    String url = backendUrl + "/zalnodorSearch/osmFeature/" + Integer.toString(osmId);
                    requestPOI(url, lat, lon);
                }
                // The search flag turns off following and keeps the following onResume from
                // restoring the saved view.
                setPosition(lat, lon, zoom, true);
                setPosition(lat, lon, zoom, true);
            } catch (final Exception e) {
            }
        } else if (requestCode == GET_PLAN_ROUTE_FROM_FIELD) {
            try {
                double lat = data.getDoubleExtra("lat", 60);
                double lon = data.getDoubleExtra("lon", 10);
                int zoom = data.getIntExtra("zoom", 10);
                String name = data.getStringExtra("name");
                final boolean yourPosition = data.getBooleanExtra("your_position", false);
                // Choosing the device position sets only the flag; other choices store the
                // coordinates and show the name in both start fields.
                if (yourPosition) {
                    startRouteAtYourPosition = true;
                    routePlanRoundtripFromField.setText("Din posisjon");
                    routePlanFromField.setText("Din posisjon");
                } else {
                    startRouteAtYourPosition = false;
                    routePlanFromLat = lat;
                    routePlanFromLon = lon;
                    routePlanRoundtripFromField.setText(name);
                    routePlanFromField.setText(name);
                }
                routePlanFromField.setTextColor(Color.argb(255, 255, 255, 255));
                routePlanRoundtripFromField.setTextColor(Color.argb(255, 255, 255, 255));
            } catch (final Exception e) {
            }
        } else if (requestCode == GET_PLAN_ROUTE_TO_FIELD) {
            try {
                double lat = data.getDoubleExtra("lat", 60);
                double lon = data.getDoubleExtra("lon", 10);
                int zoom = data.getIntExtra("zoom", 10);
                String name = data.getStringExtra("name");
                final boolean yourPosition = data.getBooleanExtra("your_position", false);
                // The same rule for the end: the device position sets the flag, and other places
                // store coordinates and name.
                if (yourPosition) {
                    endRouteAtYourPosition = true;
                    routePlanToField.setText("Din posisjon");
                } else {
                    endRouteAtYourPosition = false;
                    routePlanToField.setText(name);
                    routePlanToLat = lat;
                    routePlanToLon = lon;
                }
                routePlanToField.setTextColor(Color.argb(255, 255, 255, 255));
            } catch (final Exception e) {
            }
        } else if (requestCode == SHOW_PURCHASE_DIALOG) {
            // The downloadable maps screen can ask for the purchase dialog through its result.
            if (data != null) {
                boolean showPurchaseDialog = data.getBooleanExtra("show_purchase_dialog", false);
                if (showPurchaseDialog == true) {
                    ((MainActivity) getActivity()).showPurchaseDialog();

                }
            }
        } else if (requestCode == SHOW_OFFLINE_TRIP) {
            try {
                // No tripId means an offline area was picked, so the map centres on it at zoom 13.
                // A tripId shows that offline trip, asking first when a route is already shown.
                String tripid = data.getStringExtra("tripId");
                if (tripid == null) {
                    try {

                        String areaid = data.getStringExtra("areaid");
                        Area area = new Select().from(Area.class).where("areaid = ?", Integer.parseInt(areaid)).executeSingle();

                        setPosition(area.lat, area.lon, 13, true);
                        setPosition(area.lat, area.lon, 13, true);
                    } catch (NullPointerException eu) {
                        eu.printStackTrace();
                    }
                } else {
                    if (routeState == ROUTESTATE.SHOWINGROUTE) {
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.replace_route_title)
                                .content(R.string.replace_route_text)
                                .positiveText(R.string.yes)
                                .negativeText(R.string.cancel)
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override

                                    public void onPositive(MaterialDialog dialog) {
                                        routeCalculator.removeRoute();
                                        directionFab.setVisibility(View.GONE);
                                        routeCalculator.initOfflineTrip(Long.valueOf(tripid));
                                        routeCalculator.update();

                                    }

                                    @Override
                                    public void onNegative(MaterialDialog dialog) {
                                        directionFab.setVisibility(View.GONE);
                                    }
                                })
                                .show();
                    } else {
                        routeState = ROUTESTATE.SHOWINGROUTE;
                        directionFab.setVisibility(View.GONE);
                        routeCalculator = new RouteCalculator(getActivity(), mLayout, locationFab, mapView);
                        routeCalculator.initOfflineTrip(Long.valueOf(tripid));
                        routeCalculator.show();
                    }

                }

            } catch (final Exception e) {
            }
        }
    }

    /**
     * The chosen entry is matched by its label text, so the entries of share_trip_array must stay
     * "Del sted" and "Del tur" for either action to run.
     */
    private void shareDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.WhiteBackgroundAlert);
        builder.setTitle(R.string.share_trip_header);
        builder.setItems(R.array.share_trip_array, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                final String[] shareTripOptions = getResources().getStringArray(R.array.share_trip_array);
                if (shareTripOptions[which].equals("Del sted")) {
                    sharePlaceDialog();
                } else if (shareTripOptions[which].equals("Del tur")) {
                    // Starting a trip share shows its two controls and hides the share action
                    // until stopShareTrip restores it.
                    shareTripAddPlace.setVisibility(View.VISIBLE);
                    shareTripStop.setVisibility(View.VISIBLE);
                    MenuItem shareButton = menu.findItem(R.id.action_share);
                    shareButton.setVisible(false);
                    ActivityCompat.invalidateOptionsMenu(getActivity());
                    getActivity().invalidateOptionsMenu();
                }
                shareTripAlert.cancel();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        shareTripAlert = builder.create();
        shareTripAlert.show();
    }

    public void closeShareDialog() {
        sharePlaceAlert.cancel();
    }

    /**
     * Keeps the dialog in sharePlaceAlert so closeShareDialog can cancel it from outside.
     */
    public void sharePlaceDialog() {
        AlertDialog.Builder sharePlaceBuilder = new AlertDialog.Builder(getActivity(), R.style.WhiteBackgroundAlert);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        sharePlaceRootView = inflater.inflate(R.layout.fragment_share_place, null);
        sharePlaceBuilder.setView(sharePlaceRootView);
        sharePlaceAlert = sharePlaceBuilder.create();
        sharePlaceAlert.show();
    }

    private void showLegendDialog() {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.legend_title)
                .customView(R.layout.legend_dialog, true)
                .positiveText(R.string.close)
                .build()
                .show();
    }

    /**
     * Starts the upload screen with both image paths and the place name and id stored when sharing
     * was offered.
     */
    public void passOnChosenImage(ChosenImage image) {

        String thumbnailPath = new File(image.getFileThumbnail()).toString();
        String imagePath = new File(image.getFilePathOriginal()).toString();

        Intent intent = new Intent(getActivity(), UploadImageActivity.class);

        intent.putExtra("thumbnailPath", thumbnailPath);
        intent.putExtra("imagePath", imagePath);
        intent.putExtra("name", shareImageName);
        intent.putExtra("osmid", shareImageOSMid);
        startActivity(intent);
    }

    /**
     * Undoes the trip share setup: the controls are hidden and the share action comes back.
     */
    public void stopShareTrip() {
        shareTripStop.setVisibility(View.GONE);
        shareTripAddPlace.setVisibility(View.GONE);
        MenuItem shareButton = menu.findItem(R.id.action_share);
        shareButton.setVisible(true);
        getActivity().invalidateOptionsMenu();
    }

    /**
     * The flag is committed synchronously, so checks right after this call already see it.
     */
    private void saveLocationEnabled() {
        SharedPreferences settingsTracking = getActivity().getSharedPreferences(PREFS_NAME_TRACKING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editorTracking = settingsTracking.edit();
        editorTracking.putBoolean("trackingEnabled", true);
        editorTracking.commit();
    }

    private void saveLocationDisabled() {
        SharedPreferences settingsTracking = getActivity().getSharedPreferences(PREFS_NAME_TRACKING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editorTracking = settingsTracking.edit();
        editorTracking.putBoolean("trackingEnabled", false);
        editorTracking.commit();
    }

    /**
     * A missing flag counts as following off.
     */
    private boolean getLocationEnabled() {
        SharedPreferences settingsTracking = getActivity().getSharedPreferences(PREFS_NAME_TRACKING, Context.MODE_PRIVATE);
        return settingsTracking.getBoolean("trackingEnabled", false);
    }
}
