/*
 * Shows a downloaded offline area on an osmdroid MapView. Tiles come from one of two per-area
 * MBTiles files whose names end in "_tur.mbtiles" and "_ski.mbtiles", with scale bar, coordinate,
 * location and drag overlays stacked on top. onCreateView reads the area id from shared
 * preferences, loads that Area row, limits scrolling to its bounds and puts the remembered tile
 * layer at overlay index 0, which the map type sheet later replaces in place. Whether tracking is
 * on lives in one shared preference flag that the fab, the broadcast receiver, onResume, onPause
 * and onDestroy all read or write. A bound LocationService supplies the current fix, and the same
 * service, once started, sends the location broadcasts. onPause writes center, zoom and map type
 * back to the Area row, and onResume re-centers from that row after 300 ms unless a search
 * position was just set.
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
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.cocosw.bottomsheet.BottomSheet;
import com.getbase.floatingactionbutton.FloatingActionButton;

import java.io.File;

import no.zalnodor.free.turkompisenactivity.MainActivity;
import no.zalnodor.free.turkompisenactivity.R;
import no.zalnodor.free.turkompisenactivity.db.Area;
import no.zalnodor.free.turkompisenactivity.overlays.MapOverlay;
import no.zalnodor.free.turkompisenactivity.overlays.ZalnodorCoordinateOverlay;
import no.zalnodor.free.turkompisenactivity.overlays.ZalnodorLocationOverlay;
import no.zalnodor.free.turkompisenactivity.overlays.ZalnodorScaleBarOverlay;
import no.zalnodor.free.turkompisenactivity.util.Connectivity;
import no.zalnodor.free.turkompisenactivity.util.MapDownloader;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MBTilesFileArchive;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * Fragment that displays when offline mode is chosen.
 * Shows a map view with a given area. The class displays and handles inflation of
 * the maps, menu items and map overlays.
 */
public class OfflineMapFragment extends Fragment implements LocationListener {
    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";


    /**
     * Preferences file holding the "areaid" of the area to show. Both onCreateView and
     * zoomToSavedCenter read it, with a default of 0.
     */
    public static final String PREFS_NAME = "offlineAreaPrefs";
    /**
     * Preferences file that onCreateView fills with the area's bounds, narrowed to floats, under
     * the keys maxLat, minLat, maxLon and minLon.
     */
    public static final String PREFS_NAME_OFFLINE_MAP = "OfflineMapInfo";
    /**
     * Preferences file whose "pro" flag is read when a choice is made in the map type sheet.
     */
    public static final String INAPP_SUBSCRIPTION = "InAppSubscription";
    /**
     * Preferences file whose "offlineTrackingEnabled" flag is the only record of whether tracking
     * is on. It is written through saveLocationEnabled and saveLocationDisabled and read through
     * getLocationEnabled.
     */
    public static final String PREFS_NAME_TRACKING_OFFLINE = "LocationTrackingOffline";
    /**
     * Area row loaded in onCreateView and loaded again in zoomToSavedCenter. onPause writes
     * center, zoom and map type back into it, and the broadcast receiver uses its bounds.
     */
    private Area offlineArea;
    /**
     * Tile source shared by both MBTiles providers: zoom 12 up to the area's maxZoomlevel, 256 px
     * tiles, ".png". The MapView zoom limits in onCreateView use the same range.
     */
    private XYTileSource MBTILESRENDER;
    private ResourceProxy mResourceProxy;
    private SimpleRegisterReceiver simpleReceiver;
    /**
     * Holds MAPTYPE_TURKART or MAPTYPE_SKIKART for the tile layer at overlay index 0, and onPause
     * saves it to the Area. It stays 0 if the stored map type is neither 1 nor 2.
     */
    private int currentMaptype;
    private MapTileProviderArray mProvider;
    /**
     * Each provider is built together with its TilesOverlay. That happens in onCreateView when the
     * file is already downloaded, or later in the map type sheet when the layer is first chosen.
     */
    private MapTileProviderArray mProviderTur;
    private MapTileProviderArray mProviderSki;
    private ITileSource skiTileSource;
    private ITileSource turTileSource;
    private MapView mapView;
    private ZalnodorLocationOverlay zalnodorLocationOverlay;
    private MapOverlay moveOverlay; // Overlay for tracking center in map.
    /**
     * Intent used to start and stop LocationService so that it sends location broadcasts. onStart
     * binds through its own separate intent.
     */
    private Intent GPSIntent;
    private Intent locationIntent;
    private FloatingActionButton locationFab;
    private SensorManager sensorManager;
    private Sensor sensor;
    private AlertDialog mapTypeAlert;
    private AlertDialog shareTripAlert;
    /**
     * Set and cleared by the mConnection callbacks and cleared again in onStop. It ensures
     * unbindService is only called after a connection was made.
     */
    boolean mBound = false;

    /**
     * These values are stored in Area.currentMaptype. chosenMapType holds the same choice minus
     * one: 0 for turkart, 1 for skikart.
     */
    private static final int MAPTYPE_TURKART = 1;
    private static final int MAPTYPE_SKIKART = 2;
    /**
     * Zero-based form of currentMaptype. Every place that sets both sets this to currentMaptype
     * minus 1.
     */
    private int chosenMapType=0;
    String[] url ={"http://i.dont.care.org/"};
    private ItemizedOverlay<OverlayItem> myLocationOverlay;
    /**
     * Stays null until the matching MBTiles file has been opened. The map type sheet checks for
     * null to decide whether the layer must be built before it is shown.
     */
    private TilesOverlay turkart = null;
    private TilesOverlay skikart = null;

    /**
     * Service instance obtained in onServiceConnected and also handed to moveOverlay. The fab
     * handler calls it to read location state and switch tracking.
     */
    LocationService mService;

    //--- Variable to remember if app comes from search or not. Used to restore center of map from
    //--- shared preference or from given position from search
    private boolean isPositionFromSearch = false;

    /**
     * Binding callbacks. On connect, the LocalBinder yields the service instance, which is stored
     * here and passed on to moveOverlay.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to LocationService, cast the IBinder and get the LocationService instance
            LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
            mService = binder.getService();
            // onCreateView runs before onStart, where the binding is requested, so moveOverlay
            // already exists when this callback fires.
            moveOverlay.setService(mService);
            mBound = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; mService keeps its last reference.
            mBound = false;
        }
    };


    /**
     * Returns a new instance of this fragment.
     */
    public static OfflineMapFragment newInstance() {

        // Takes no arguments. Which area is shown comes from the PREFS_NAME preferences, not from
        // fragment arguments.
        return new OfflineMapFragment();
    }

    /**
     * The framework needs a public no-argument constructor to re-create the fragment.
     */
    public OfflineMapFragment() {

    }

    /**
     * Method for inflation of views and variables.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The steps below run in order: tile size, sensor, area row and bounds, tile providers,
        // initial tile layer, tracking reset, zoom limits, saved center, then overlays and the
        // fab.
        View rootView = inflater.inflate(
                R.layout.fragment_offline_map, container, false);

        mapView = (MapView) rootView.findViewById(R.id.mapview);

        //--- Setting map TileSize to 512 px if running at higher density than 300 dpi
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        // density times DENSITY_DEFAULT (160) gives dpi. For example, density 2.0 gives 320, which
        // is over 300, so tiles are 512 px; density 1.5 gives 240, so tiles stay 256 px.
        // TileSystem.setTileSize is a static setting.
        int dpi = (int)(metrics.density * DisplayMetrics.DENSITY_DEFAULT);
        if (dpi > 300) {
            TileSystem.setTileSize(512);
        } else {
            TileSystem.setTileSize(256);
        }

        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // This may be null on devices without an orientation sensor. onResume, onPause and
        // onDestroy check for null before registering or unregistering the listener.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

        // Service for GPS
        GPSIntent = new Intent(getActivity(), LocationService.class);

        // Sets the offline area object for further use
        SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Falls back to id 0 when no area was ever stored.
        int areaid = settings.getInt("areaid", 0);

        // The row for this id supplies the file name prefix, saved center and zoom, bounds,
        // maximum zoom and which layers are downloaded.
        offlineArea =  new Select().from(Area.class).where("areaid = ?", areaid).executeSingle();
        String areaFileName = offlineArea.filename;
        String name = offlineArea.name;
        Double lat = offlineArea.lat;
        Double lon = offlineArea.lon;
        int zoomlevel = offlineArea.zoomlevel;

        //Sets the maxZoomlevel
        MBTILESRENDER = new XYTileSource("mbtiles", ResourceProxy.string.offline_mode, 12, offlineArea.maxZoomlevel, 256, ".png", url);

        // Shared preferences to store the bounds of the covered area.
        SharedPreferences detailsOfflineMap = getActivity().getSharedPreferences(PREFS_NAME_OFFLINE_MAP, Context.MODE_PRIVATE);
        SharedPreferences.Editor offlineMapEditor = detailsOfflineMap.edit();
        offlineMapEditor.putFloat("maxLat", (float)offlineArea.maxLat);
        offlineMapEditor.putFloat("minLat", (float)offlineArea.minLat);
        offlineMapEditor.putFloat("maxLon", (float)offlineArea.maxLon);
        offlineMapEditor.putFloat("minLon", (float)offlineArea.minLon);
        // commit writes synchronously, so the bounds are stored before the view setup continues.
        offlineMapEditor.commit();

        // Setting the bounding box of the area
        BoundingBoxE6 boundingBox = new BoundingBoxE6(offlineArea.maxLat, offlineArea.maxLon, offlineArea.minLat, offlineArea.minLon);
        // BoundingBoxE6 takes north, east, south, west, which is why the order is maxLat, maxLon,
        // minLat, minLon. Panning is held inside this box.
        mapView.setScrollableAreaLimit(boundingBox);

        mResourceProxy = new DefaultResourceProxyImpl(getActivity().getApplicationContext());
        // Wraps the activity as the register receiver that the file archive providers require.
        simpleReceiver = new SimpleRegisterReceiver(getActivity());

        offlineArea.isViewed = true;    // Sets the area as viewed.
        // save persists the isViewed flag right away, not only when onPause saves the area.
        offlineArea.save();

        // Sets the ski map
        if (offlineArea.downloadedSkikart) {
            // Path is the app's external files dir, subfolder "mbtiles", file
            // "<filename>_ski.mbtiles". For example, filename "x" gives
            // ".../mbtiles/x_ski.mbtiles".
            File fileSki = new File(getActivity().getExternalFilesDir("mbtiles"), areaFileName + "_ski.mbtiles");
            IArchiveFile[] filesSki = new IArchiveFile[1];
            filesSki[0] = MBTilesFileArchive.getDatabaseFileArchive(fileSki);
            // The provider array has a single file archive module, so this layer's tiles come only
            // from this local file.
            MapTileModuleProviderBase moduleProviderSki = new MapTileFileArchiveProvider(simpleReceiver, MBTILESRENDER, filesSki);
            mProviderSki = new MapTileProviderArray(
                    MBTILESRENDER, null, new MapTileModuleProviderBase[]{moduleProviderSki});
            skikart = new TilesOverlay(mProviderSki, getActivity().getApplicationContext());
            // Lets the MapView redraw when the provider finishes loading a tile. Without it,
            // loaded tiles would appear only on the next unrelated redraw.
            mProviderSki.setTileRequestCompleteHandler(mapView.getTileRequestCompleteHandler());
        }
        // Sets the turkart map
        if (offlineArea.downloadedTurkart) {
            // Same construction as the ski layer, using "<filename>_tur.mbtiles".
            File fileTur = new File(getActivity().getExternalFilesDir("mbtiles"), areaFileName + "_tur.mbtiles");
            IArchiveFile[] filesTur = new IArchiveFile[1];
            filesTur[0] = MBTilesFileArchive.getDatabaseFileArchive(fileTur);
            MapTileModuleProviderBase moduleProviderTur = new MapTileFileArchiveProvider(simpleReceiver, MBTILESRENDER, filesTur);
            mProviderTur = new MapTileProviderArray(
                    MBTILESRENDER, null, new MapTileModuleProviderBase[]{moduleProviderTur});
            turkart = new TilesOverlay(mProviderTur, getActivity().getApplicationContext());
            mProviderTur.setTileRequestCompleteHandler(mapView.getTileRequestCompleteHandler());
        }


        // Sets the maptype when inflating. Will load the last viewed maptype if it exists.
        if (offlineArea.currentMaptype == MAPTYPE_TURKART) {
            // The layer goes in at index 0 so it is drawn beneath every overlay added later, and
            // the map type sheet replaces exactly that index. If the remembered type is turkart
            // but only skikart was downloaded, the ski layer is shown and the state switches to
            // skikart.
            if (turkart != null) {
                mapView.getOverlays().add(0, turkart);
                currentMaptype = MAPTYPE_TURKART;
                chosenMapType = 0;
            } else {
                mapView.getOverlays().add(0, skikart);
                currentMaptype = MAPTYPE_SKIKART;
                chosenMapType = 1;
            }
        } else if (offlineArea.currentMaptype == MAPTYPE_SKIKART) {
            // Mirror of the case above: a remembered skikart falls back to turkart when skikart
            // was not downloaded.
            if (skikart != null) {
                mapView.getOverlays().add(0, skikart);
                currentMaptype = MAPTYPE_SKIKART;
                chosenMapType = 1;
            } else {
                mapView.getOverlays().add(0, turkart);
                currentMaptype = MAPTYPE_TURKART;
                chosenMapType = 0;
            }
        }


        // Clears the tracking flag each time the view is created. The onResume that follows
        // therefore restarts nothing until the fab is pressed again.
        saveLocationDisabled();

        // Lets the map view show a context menu on long press.
        registerForContextMenu(mapView);        //Registers the context menu

        mapView.setMultiTouchControls(true);
        // The zoom range matches MBTILESRENDER's range of 12 to maxZoomlevel, so the view stays
        // within the levels the tile source declares.
        mapView.setMaxZoomLevel(offlineArea.maxZoomlevel);
        mapView.setMinZoomLevel(12);

        // Overlay to show location on map.
        zalnodorLocationOverlay = new ZalnodorLocationOverlay(getActivity().getApplicationContext());

        // If the app does not come from search => sets center of map from last session.
        if (!isPositionFromSearch) {
            Log.i("Setter nytt senter", "lat: " + Double.toString(lat) + "  lon: " + Double.toString(lon));
            setPosition(lat, lon, zoomlevel);
            setPosition(lat, lon, zoomlevel);
            Log.i("Setter nytt senter", "lat: " + Double.toString(lat) + "  lon: " + Double.toString(lon));
        }


        ZalnodorScaleBarOverlay zalnodorScaleBarOverlay = new ZalnodorScaleBarOverlay(getActivity().getApplicationContext());
        // Offset of 10 px from the map edges.
        zalnodorScaleBarOverlay.setScaleBarOffset(10, 10);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        // An alpha of 128 out of 255 gives a half-transparent white background.
        paint.setAlpha(128); // Transparency of scalebar.
        zalnodorScaleBarOverlay.setBackgroundPaint(paint);
        mapView.getOverlays().add(zalnodorScaleBarOverlay);
        //--- Shows the scale bar if it is enabled in preferences
        SharedPreferences myPreference = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The default is false, so the scale bar stays hidden until the preference is turned on.
        if (myPreference.getBoolean("pref_show_scalebar", false)) {
            zalnodorScaleBarOverlay.enableScaleBar();
        } else {
            zalnodorScaleBarOverlay.disableScaleBar();
        }

        //--- Overlay to show coordinates of center of map.
        ZalnodorCoordinateOverlay zalnodorCoordinateOverlay = new ZalnodorCoordinateOverlay(getActivity().getApplicationContext());
        // Uses the same 10 px offset and half-transparent white background as the scale bar.
        zalnodorCoordinateOverlay.setScaleBarOffset(10, 10);
        Paint coordinatePaint = new Paint();
        coordinatePaint.setColor(Color.WHITE);
        coordinatePaint.setAlpha(128); // Transparency of coordinate background.
        zalnodorCoordinateOverlay.setBackgroundPaint(coordinatePaint);
        mapView.getOverlays().add(zalnodorCoordinateOverlay);

        // Also defaults to false: the center coordinates are shown only when the preference is on.
        if (myPreference.getBoolean("pref_show_coordinates", false)) {
            zalnodorCoordinateOverlay.enableCoordinates();
        } else {
            zalnodorCoordinateOverlay.disableCoordinates();
        }
        //********************************************************
        // Add locationfab and sets onclicklistener to the fab
        //********************************************************
        locationFab = (FloatingActionButton) rootView.findViewById(R.id.location_fab);
        // Toggles tracking. The flag and the service's location state pick one of three branches:
        // start tracking, stop tracking, or show the location error dialog.
        locationFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The decision rests on the stored flag, not on whether the receiver is currently
                // registered.
                boolean isGPSOn = getLocationEnabled(); // Checks shared preferences if location is active

                // Start case: device location is on and tracking is off. Tracking starts only if
                // the service already holds a fix; otherwise the error dialog is shown.
                if (mService.isLocationEnabled() && (!isGPSOn)) {
                    Location location = mService.getLocation();

                    if (location != null) {

                        // The receiver listens for "no.zalnodor.locationbroadcast". The same
                        // action string is used in onResume, so keep both in step.
                        getActivity().startService(GPSIntent); // Starts the service with GPS
                        // Registration must pair with unregistration. onPause unregisters only
                        // when the flag is set, and unregistering a receiver that is not
                        // registered throws IllegalArgumentException.
                        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("no.zalnodor.locationbroadcast"));
                        mService.enableTracking();

                        //Lagre at lokasjon er aktivert
                        saveLocationEnabled();
                        locationFab.setIcon(R.drawable.ic_action_location_found_blue); // Sets fab to active tracking

                        // Draws the last known fix immediately rather than waiting for the first
                        // broadcast.
                        zalnodorLocationOverlay.updateLocation(location);
                        zalnodorLocationOverlay.enable();
                    } else {
                        //--- No location available. Show location error dialog
                        mService.showLocationErrorDialog(getActivity());
                    }

                } else if (isGPSOn) {
                    // Stop case: undoes the start branch. The receiver is unregistered, the
                    // started service stopped and tracking disabled in the bound service.
                    getActivity().unregisterReceiver(broadcastReceiver);
                    getActivity().stopService(GPSIntent);
                    mService.disableTracking();

                    // Clearing the flag keeps onPause from unregistering again and onResume from
                    // restarting the service.
                    saveLocationDisabled();

                    locationFab.setIcon(R.drawable.ic_action_location_found_dark);
                    zalnodorLocationOverlay.disable();
                } else {
                    //--- Location is off. Show location error dialog
                    mService.showLocationErrorDialog(getActivity());
                }
            }
        });

        //--- Setting the menu
        setHasOptionsMenu(true);

        // Tiles of offline maps are not scaled to dpi.
        mapView.setTilesScaledToDpi(false);

        // Added after the scale bar and coordinate overlays, so the position marker is drawn above
        // them.
        mapView.getOverlays().add(zalnodorLocationOverlay);  // Location overlay added to the mapview.
        moveOverlay = new MapOverlay(getActivity().getApplicationContext());    // Map Overlay used to send event of dragging
        moveOverlay.setButton(locationFab, getActivity(), broadcastReceiver, GPSIntent, zalnodorLocationOverlay); // Sending parameters to move overlay. Needed for further manipulation.
        // Added last, so it sits at the top of the overlay list.
        mapView.getOverlays().add(moveOverlay);



        return rootView;
    }


    //*************************************
    // Common feature for setting position of map view. Used to handle custom zoomlevel.
    //*************************************
    public void setPosition(double lat, double lon, int zoomlevel) {
        // Centers first and then zooms. Zooming keeps the center, so the point (lat, lon) stays in
        // the middle at the new level.
        GeoPoint g = new GeoPoint(lat, lon);
        mapView.getController().setCenter(g);
        mapView.getController().setZoom(zoomlevel);

    }


    //*************************************
    // Common feature for setting position of map view. Used to handle custom zoomlevel and coming
    // from search.
    //*************************************
    public void setPosition(double lat, double lon, int zoomlevel, boolean isFromSearch) {
        // If the method is called from searchfeature => set the isPositionFromSearch to true
        // Also disables the tracking for GPS
        if (isFromSearch) {
            // Turning tracking off matters because the broadcast receiver recenters on every fix
            // while the flag is set, which would move the map away from the searched point. The
            // receiver stays registered but ignores fixes once the flag is false.
            saveLocationDisabled();
            locationFab.setIcon(R.drawable.ic_action_location_found_dark);
            zalnodorLocationOverlay.disable();
        }
            IGeoPoint g = new GeoPoint(lat, lon);
            mapView.getController().setCenter(g);
            mapView.getController().setZoom(zoomlevel);
            // onResume reads this to skip its delayed re-center once, and then resets it to false.
            this.isPositionFromSearch = isFromSearch;

    }

    @Override
    public void onStart() {
        // The binding is made in onStart and released in onStop. BIND_AUTO_CREATE creates the
        // service if needed, and mService arrives later through onServiceConnected.
        super.onStart();

        // Bind to LocationService
        locationIntent = new Intent(getActivity(), LocationService.class);
        getActivity().bindService(locationIntent, mConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    public void onStop() {
        super.onStop();

        // Only unbinds after a connection was made. mBound is cleared so a second onStop does not
        // unbind twice.
        if (mBound) {
            getActivity().unbindService(mConnection);
            mBound = false;
        }
    }

    //********************************************
    // OnPause of fragment. Updates the area to set new center and zoomlevel. Removes GPS service.
    //********************************************
    @Override
    public void onPause() {
        // Saves center and zoom so zoomToSavedCenter and the next onCreateView can restore this
        // exact view.
        offlineArea.lon = mapView.getMapCenter().getLongitude();
        offlineArea.lat = mapView.getMapCenter().getLatitude();
        offlineArea.zoomlevel = mapView.getZoomLevel();
        // Updates the area to save the current maptype
        offlineArea.currentMaptype = currentMaptype;
        offlineArea.save(); // Updates area
        Log.i("Lagrer nytt senter", "lat: " + Double.toString(offlineArea.lat) + "  lat: " + Double.toString(offlineArea.lon));
        // If the fragment is paused, the location broadcast also needs to be stopped
        boolean isGPSOn = getLocationEnabled();
        // Mirrors the registration in onResume and in the fab handler. The flag stays set, so the
        // next onResume starts the service and the receiver again.
        if (isGPSOn) {
            getActivity().unregisterReceiver(broadcastReceiver);
            getActivity().stopService(GPSIntent);
        }
        // Stops compass updates while the fragment is not visible; onResume registers them again.
        if (sensor != null) sensorManager.unregisterListener(mySensorEventListener);

        super.onPause();
    }

    @Override
    public void onResume() {
        // Re-registers the compass, restarts location broadcasts if tracking was on, and
        // re-centers from the saved area unless a search position was just set.
        super.onResume();
        // Register mySensorEventListener for compass.
        if (sensor != null){
            // Registered in onResume and unregistered in onPause.
            sensorManager.registerListener(mySensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            Log.i("Compass MainActivity", "Registerered for ORIENTATION Sensor");

        }else{
            Log.e("Compass MainActivity", "Registerered for ORIENTATION Sensor");
        }

        //--- Checks whether location broadcast is enabled on resume.
        boolean isGPSOn = getLocationEnabled();
        // Counterpart of the unregistering in onPause. It also restores the active fab icon,
        // because the view may have been recreated with the default icon.
        if (isGPSOn) {
            getActivity().startService(GPSIntent);
            getActivity().registerReceiver(broadcastReceiver, new IntentFilter("no.zalnodor.locationbroadcast"));
            locationFab.setIcon(R.drawable.ic_action_location_found_blue); // Sets fab to active tracking
        }


        if (!isPositionFromSearch) {
            // Posts the re-center to the current thread's looper to run after 300 ms, reading
            // center and zoom from the Area row that onPause saved.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Update UI elements
                    zoomToSavedCenter();
                }
            }, 300);

        } else {
            // A search position suppresses only one re-center. Resetting the flag lets later
            // resumes restore the saved center again.
            isPositionFromSearch = false;
        }
    }


    //******************************
    // Method that unregisters listener on destroy
    //******************************
    @Override
    public void onDestroy(){
        // Same null guard as onPause, because the sensor may not exist.
        if (sensor != null) sensorManager.unregisterListener(mySensorEventListener);

        // Resets the stored tracking state.
        boolean isGPSOn = getLocationEnabled();
        // Clears the tracking flag so a later instance of this fragment starts with tracking off.
        if (isGPSOn) {
            saveLocationDisabled();
        }

        super.onDestroy();
    }


    @Override
    public void onSaveInstanceState(Bundle outstate){
        // Saves nothing extra. Center, zoom and map type persist in the Area row, and tracking
        // persists in shared preferences.
        super.onSaveInstanceState(outstate);
    }

    //******************************************************************
    // ******** ONCREATEOPTIONS MENU ********************
    //******************************************************************
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.fragment_offline_map, menu);
    }


    //******************************************************************
    // ******** ON OPTIONS ITEM SELECTED ********************
    // Method that handle the menu when using offline maps
    //******************************************************************
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the map type item is handled here; every other id falls through to the superclass
        // result.
        int id = item.getItemId();
        boolean ret = true;

         if (id == R.id.action_maptype){ // chose maptype
            createMapTypeDialog();
         } else{
            ret = super.onOptionsItemSelected(item);
        }
        return ret;

    }



    //**********************************************
    // ZoomToSavedCenter
    //**********************************************
    public void zoomToSavedCenter() {

        // Reloads the row for the current area id, replacing offlineArea with a fresh instance.
        // The center and zoom saved by onPause are then applied through setPosition.
        int areaid = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt("areaid", 0);
        offlineArea =  new Select().from(Area.class).where("areaid = ?", areaid).executeSingle();
        String filename = offlineArea.filename;
        String name = offlineArea.name;
        Double lat = offlineArea.lat;
        Double lon = offlineArea.lon;
        int zoomlevel = offlineArea.zoomlevel;

        setPosition(lat, lon, zoomlevel);
    }

    //******************************************************************
    // ******** CREATEMAPTYPEDIALOG ********************
    // Method that handles the maptype menu when using offline maps.
    //******************************************************************
    private void createMapTypeDialog() {

        // The sheet's items come from a menu resource, and which is the id of the chosen menu
        // item. That id selects the case below.
        new BottomSheet.Builder(getActivity())
                .sheet(R.menu.change_offline_map_layer)
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean isPro = getActivity().getSharedPreferences(INAPP_SUBSCRIPTION, 0).getBoolean("pro", false);
                        switch (which) {
                            case R.id.turkart_layer:
                                // The file may have been downloaded after onCreateView ran, so the
                                // layer is built here the first time it is needed.
                                if (offlineArea.downloadedTurkart) {
                                    if (turkart == null) {  // If the turkart hasn't been added
                                        File fileTur = new File(getActivity().getExternalFilesDir("mbtiles"), offlineArea.filename + "_tur.mbtiles");
                                        IArchiveFile[] filesTur = {MBTilesFileArchive.getDatabaseFileArchive(fileTur)};
                                        MapTileModuleProviderBase moduleProviderTur = new MapTileFileArchiveProvider(simpleReceiver, MBTILESRENDER, filesTur);
                                        mProviderTur = new MapTileProviderArray(MBTILESRENDER, null, new MapTileModuleProviderBase[]{moduleProviderTur});
                                        turkart = new TilesOverlay(mProviderTur, getActivity().getApplicationContext());
                                        mProviderTur.setTileRequestCompleteHandler(mapView.getTileRequestCompleteHandler());
                                    }
                                    currentMaptype = MAPTYPE_TURKART;
                                    chosenMapType = MAPTYPE_TURKART - 1;
                                    // Index 0 holds the current tile layer. Replacing it at the
                                    // same index keeps the map beneath the other overlays.
                                    mapView.getOverlays().remove(0); // removes the mbtiles overlay
                                    mapView.getOverlays().add(0, turkart);
                                    // Both calls request a redraw so the new layer shows without
                                    // waiting for the next touch.
                                    mapView.postInvalidate();
                                    mapView.invalidate();
                                } else { // Turkart not downloaded
                                    // The layer is not downloaded, so the user is offered a
                                    // download.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.WhiteBackgroundAlert);
                                    builder.setMessage(R.string.turkart_not_available)
                                            .setPositiveButton("Last ned", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // check if download only over wifi
                                                    SharedPreferences myPreference = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                                    // Not checked
                                                    if (!myPreference.getBoolean("pref_download_connectionType", false)) {

                                                        MapDownloader mapDownloader = MapDownloader.getInstance();

                                                        mapDownloader.initDownloadFile(offlineArea, MAPTYPE_TURKART, getActivity());
                                                    }
                                                    // Checked
                                                    else if (myPreference.getBoolean("pref_download_connectionType", true) && Connectivity.isConnectedWifi(getActivity())) {
                                                        MapDownloader mapDownloader = MapDownloader.getInstance();
                                                        mapDownloader.initDownloadFile(offlineArea, MAPTYPE_TURKART, getActivity());
                                                    }
                                                    // Receive warning before downloading when not using wifi
                                                    else {
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.WhiteBackgroundAlert);
                                                        builder.setMessage(R.string.download_warning_no_wifi);
                                                        builder.setTitle(R.string.download_warning_no_wifi_title);
                                                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int id) {
                                                            }
                                                        });
                                                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int id) {

                                                                // Getting the map downloader from the Main Activity
                                                                MapDownloader mapDownloader = ((MainActivity) getActivity()).getMapDownloader();
                                                                mapDownloader.initDownloadFile(offlineArea, MAPTYPE_TURKART, getActivity());
                                                            }
                                                        });
                                                        builder.create().show();

                                                    }
                                                }
                                            })
                                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Do nothing. Quit dialog
                                                }
                                            });

                                    builder.create().show();

                                }
                                break;
                            case R.id.skikart_layer:
                                if (offlineArea.downloadedSkikart) {
                                    if (skikart == null) {
                                        // Same lazy construction as the turkart case, using the
                                        // "_ski.mbtiles" file.
                                        File fileSki = new File(getActivity().getExternalFilesDir("mbtiles"), offlineArea.filename + "_ski.mbtiles");
                                        IArchiveFile[] filesSki = {MBTilesFileArchive.getDatabaseFileArchive(fileSki)};
                                        MapTileModuleProviderBase moduleProviderSki = new MapTileFileArchiveProvider(simpleReceiver, MBTILESRENDER, filesSki);
                                        mProviderSki = new MapTileProviderArray(MBTILESRENDER, null, new MapTileModuleProviderBase[]{moduleProviderSki});
                                        skikart = new TilesOverlay(mProviderSki, getActivity().getApplicationContext());
                                        mProviderSki.setTileRequestCompleteHandler(mapView.getTileRequestCompleteHandler());
                                    }
                                    currentMaptype = MAPTYPE_SKIKART;
                                    chosenMapType = MAPTYPE_SKIKART - 1;
                                    // Swaps the tile layer at index 0, as in the turkart case.
                                    mapView.getOverlays().remove(0);
                                    mapView.getOverlays().add(0, skikart);
                                    mapView.postInvalidate();
                                    mapView.invalidate();
                                } else {
                                    // Same download flow as the turkart case, but passes
                                    // MAPTYPE_SKIKART so the ski file is fetched.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.WhiteBackgroundAlert);
                                    builder.setMessage(R.string.skikart_not_available)
                                            .setPositiveButton("Last ned", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // check if download only over wifi
                                                    SharedPreferences myPreference = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                                    // Not checked
                                                    if (!myPreference.getBoolean("pref_download_connectionType", false)) {
                                                        MapDownloader mapDownloader = MapDownloader.getInstance();
                                                        mapDownloader.initDownloadFile(offlineArea, MAPTYPE_SKIKART, getActivity());
                                                    }
                                                    // Checked
                                                    else if (myPreference.getBoolean("pref_download_connectionType", true) && Connectivity.isConnectedWifi(getActivity())) {
                                                        MapDownloader mapDownloader = MapDownloader.getInstance();
                                                        mapDownloader.initDownloadFile(offlineArea, MAPTYPE_SKIKART, getActivity());
                                                    }
                                                    // Receive warning before downloading when not using wifi
                                                    else {
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.WhiteBackgroundAlert);
                                                        builder.setMessage(R.string.download_warning_no_wifi);
                                                        builder.setTitle(R.string.download_warning_no_wifi_title);
                                                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int id) {

                                                            }
                                                        });
                                                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int id) {

                                                                // Getting the map downloader from the Main Activity
                                                                MapDownloader mapDownloader = ((MainActivity) getActivity()).getMapDownloader();
                                                                mapDownloader.initDownloadFile(offlineArea, MAPTYPE_SKIKART, getActivity());
                                                            }
                                                        });
                                                        builder.create().show();


                                                    }
                                                }
                                            })
                                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Do nothing. Quit dialog
                                                }
                                            });

                                    builder.create().show();
                                }
                                break;
                        }
                    }
                }).show();
    }



    private void shareDialog() {
        // Items are matched by their displayed text, so only labels exactly equal to "Del sted" or
        // "Del tur" trigger a toast.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.WhiteBackgroundAlert);
        builder.setTitle(R.string.share_trip_header);
        builder.setItems(R.array.share_trip_array,  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String[] userChoices = getResources().getStringArray(R.array.share_trip_array); //list of choices
                if (userChoices[which].equals("Del sted")) {
                    Toast.makeText(getActivity(), "Del sted", Toast.LENGTH_SHORT).show();
                } else if (userChoices[which].equals("Del tur")) {
                    Toast.makeText(getActivity(), "Del tur", Toast.LENGTH_SHORT).show();
                }
                // shareTripAlert is assigned before show(), so it is set by the time a click
                // arrives. The dialog is closed after any item is chosen.
                shareTripAlert.cancel();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Do nothing. Quit dialog
            }
        });

        shareTripAlert = builder.create();
        shareTripAlert.show();
    }


    /**
     * The fragment gets no location fixes through these callbacks; fixes reach it through
     * broadcastReceiver.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }


    //********************************************************************************
    //                                 BROADCASTRECEIVERS
    //********************************************************************************

    //*************************************
    // BROADCASTRECEIVER FOR LOCATION
    //*************************************
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // Handles each location broadcast. While tracking is on, a fix with accuracy under 100
        // either recenters the map on it or, if it falls outside the area's bounds, switches
        // tracking off.
        @Override
        public void onReceive(Context context, Intent intent) {

            // If extras are missing, the fallbacks are lat 60.0, lon 10.0 and accuracy 0. An
            // accuracy of 0 passes the under-100 filter.
            double latitude = intent.getDoubleExtra("lat", 60.0);
            double longitude = intent.getDoubleExtra("lon",10.0);
            float accuracy = intent.getFloatExtra("accuracy",0);

            boolean isGPSOn = getLocationEnabled();
            if (isGPSOn) {
                if (accuracy < 100) {
                    // A fix outside the stored bounds turns tracking off entirely. For example,
                    // maxLat 61.0 with a latitude of 61.2 is rejected, because the map cannot
                    // scroll there and has no tiles for it.
                    if ((latitude > offlineArea.maxLat) || (latitude < offlineArea.minLat) || (longitude > offlineArea.maxLon) || (longitude < offlineArea.minLon)) {
                        Toast.makeText(getActivity(), R.string.gps_outside_bounds, Toast.LENGTH_LONG).show();
                        getActivity().unregisterReceiver(broadcastReceiver);
                        getActivity().stopService(GPSIntent);

                        // Location disabled because position is outside the offline area
                        saveLocationDisabled();

                        locationFab.setIcon(R.drawable.ic_action_location_found_dark);
                        zalnodorLocationOverlay.disable();
                    } else if (accuracy < 100) {
                        // Keeps the current zoom and moves the center to each accepted fix.
                        setPosition(latitude, longitude, mapView.getZoomLevel());
                        // This overload takes longitude before latitude.
                        zalnodorLocationOverlay.updateLocation(longitude, latitude, accuracy);
                        zalnodorLocationOverlay.enable();
                    }
                }
            }
        }
    };

    /**
     * Feeds the compass heading to the location overlay. For TYPE_ORIENTATION, values[0] is the
     * azimuth in degrees.
     */
    private SensorEventListener mySensorEventListener = new SensorEventListener(){
        @Override
        public void onSensorChanged(SensorEvent event) {

            if (event.values != null) {
                zalnodorLocationOverlay.setAzimuth(event.values[0]);
            }
        }
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    //**********************************************
    // SharedPreferences to store whether or not location is enabled on change of fragment.
    // To be able to set the mylocationoverlay
    //**********************************************

    private void saveLocationEnabled() {
        // commit writes synchronously, so the next getLocationEnabled call anywhere in the
        // fragment sees true.
        SharedPreferences settingsTracking = getActivity().getSharedPreferences(PREFS_NAME_TRACKING_OFFLINE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editorTracking = settingsTracking.edit();
        editorTracking.putBoolean("offlineTrackingEnabled", true);
        editorTracking.commit();
    }

    private void saveLocationDisabled() {
        // Written the same way as saveLocationEnabled, but stores false.
        SharedPreferences settingsTracking = getActivity().getSharedPreferences(PREFS_NAME_TRACKING_OFFLINE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editorTracking = settingsTracking.edit();
        editorTracking.putBoolean("offlineTrackingEnabled", false);
        editorTracking.commit();
    }

    private boolean getLocationEnabled() {
        SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME_TRACKING_OFFLINE, Context.MODE_PRIVATE);
        boolean test = settings.getBoolean("offlineTrackingEnabled", false);
        // Returns false when the flag has never been written.
        return settings.getBoolean("offlineTrackingEnabled", false);
    }
}
