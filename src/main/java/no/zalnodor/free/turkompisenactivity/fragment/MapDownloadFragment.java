/*
 * Shows the details of one stored Area, whose id comes in through the arguments Bundle, and lets
 * the user start or cancel its map download or, in offline-map mode, hand the area back to the
 * calling activity. The area is queried again from the ActiveAndroid table in each lifecycle step
 * and action. Download state lives in the MapDownloader singleton. The isDownloading flag, the
 * floating button's icon and its progress ring mirror that state and are refreshed by a receiver
 * for "no.zalnodor.DOWNLOADMAP" broadcasts, registered in onCreateView and unregistered in
 * onDestroyView.
 */
package no.zalnodor.free.turkompisenactivity.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.Palette;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.flurry.android.FlurryAgent;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.github.jorgecastilloprz.FABProgressCircle;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.zalnodor.free.turkompisenactivity.DownloadableMapsActivity;
import no.zalnodor.free.turkompisenactivity.R;
import no.zalnodor.free.turkompisenactivity.db.Area;
import no.zalnodor.free.turkompisenactivity.util.Connectivity;
import no.zalnodor.free.turkompisenactivity.util.MapDownloader;

/**
 * A simple {@link Fragment} subclass.
 * Activities that create an instance of this fragment must implement the
 * {@link no.zalnodor.free.turkompisenactivity.fragment.MapDownloadFragment.OnFragmentInteractionListener}
 * interface to handle interaction events.
 * Use the {@link MapDownloadFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MapDownloadFragment extends Fragment {
    /**
     * Replaced with a new instance on every onCreateView, so it always refers to the receiver
     * registered for the current view.
     */
    public MapDownloadReceiver mapDownloadReceiver;
    /**
     * Map type codes passed to MapDownloader.initDownloadFile; turkart matches position 0 in the
     * type choice list and skikart matches position 1.
     */
    private static final int MAPTYPE_TURKART = 1;
    private static final int MAPTYPE_SKIKART = 2;

    /**
     * Name of the private SharedPreferences file whose "pro" boolean lifts the download-token
     * limit in initDownload.
     */
    public static final String INAPP_SUBSCRIPTION = "InAppSubscription";

    private static final String ARG_AREAID = "areaid";

    /**
     * Stays 0 when no arguments were supplied, and every later query then looks up areaid 0.
     */
    private int areaId;
    private FABProgressCircle fabProgress;
    private FloatingActionButton fab;
    private boolean isOfflineMap = false;
    /**
     * Decides what a button tap does. startDownload, onStart and the receiver set it to true;
     * cancelDownload and the receiver set it to false.
     */
    private boolean isDownloading = false;

    private OnFragmentInteractionListener mListener;
    private View view;

    /**
     * Holds the most recently built dialog, either the cancel confirmation or the map type choice.
     */
    private AlertDialog downloadDialog;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param areaid Parameter 1.
     * @return A new instance of fragment MapDownloadFragment.
     */
    public static MapDownloadFragment newInstance(int areaid) {
        // The id goes into the arguments Bundle rather than a field, so onCreate can read it back
        // when the system recreates the fragment.
        MapDownloadFragment fragment = new MapDownloadFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_AREAID, areaid);

        fragment.setArguments(args);
        return fragment;
    }

    public MapDownloadFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments areaId keeps its default of 0.
        if (getArguments() != null) {
            this.areaId = getArguments().getInt(ARG_AREAID);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs after onCreateView, so fab and fabProgress are already bound here. When a
        // download is already running, the icon and flag are set at once, while showing the ring
        // is posted 500 ms later on the main thread's looper.
        Area area = new Select().from(Area.class).where("areaid = ?", this.areaId).executeSingle();
        MapDownloader mapDownloader = MapDownloader.getInstance();
        if (mapDownloader.isAreaDownloading(area)) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fabProgress.show();
                }
            }, 500);
            fab.setIcon(R.drawable.ic_clear_white_36dp);
            isDownloading = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_map_download, container, false);


        // This area is also captured by the button's click listener, so a tap downloads the area
        // that was loaded when the view was built.
        final Area area = new Select().from(Area.class).where("areaid = ?", this.areaId).executeSingle();

        ((ActionBarActivity) getActivity()).getSupportActionBar().setElevation(0.0f);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.argb(0,0,0,0)));
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(area.name);

        final LinearLayout header = (LinearLayout) view.findViewById(R.id.header);
        final TextView title = (TextView) view.findViewById(R.id.title);
        final TextView description = (TextView) view.findViewById(R.id.description);
        final ImageView image = (ImageView) view.findViewById(R.id.imageView);

        // Asks the backend's convert endpoint for a JPEG at quality 50, scaled to the screen
        // width, e.g. "&width=1080" on a 1080-pixel-wide display.
        String url = getString(R.string.backend_url) + "/convert/?url=" + area.imageOneUrl + "&width=" + getScreenWidth() + "&format=jpg&quality=50";
        Picasso.with(getActivity())
            .load(url)
            .fit()
            .centerCrop()
            .into(image, new ImageLoadedCallback() {
                // Called after Picasso has set the drawable. It takes the dark vibrant swatch of
                // the bitmap and tints the header and both texts; when there is no such swatch,
                // the layout's colours stay as they are.
                @Override
                public void onSuccess() {
                    Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
                    Palette p = Palette.generate(bitmap);
                    Palette.Swatch swatch = p.getDarkVibrantSwatch();
                    if (swatch != null) {
                        header.setBackgroundColor(swatch.getRgb());
                        title.setTextColor(swatch.getTitleTextColor());
                        description.setTextColor(swatch.getTitleTextColor());

                    }
                }
        });

        description.setText(area.description);
        title.setText(area.name);

        // Each view registers its own receiver; onDestroyView unregisters it.
        mapDownloadReceiver = new MapDownloadReceiver();
        // Registered on the activity, so onReceive runs on the main thread and can touch the
        // button views directly.
        getActivity().registerReceiver(mapDownloadReceiver, new IntentFilter("no.zalnodor.DOWNLOADMAP"));


        fab = (FloatingActionButton) view.findViewById(R.id.download_fab);
        fabProgress = (FABProgressCircle)  view.findViewById(R.id.download_fab_progress);
        // Only the icon changes here; what a tap does in offline mode is decided in initDownload.
        if (this.isOfflineMap) {
            fab.setIcon(R.drawable.ic_open_in_new_white_48dp);
        }
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap during a download asks whether to cancel; otherwise it starts the download
                // flow for the captured area.
                if (isDownloading) {
                    initCancelDownload();
                } else {
                    initDownload(area);
                }
            }
        });

        ImageView mapImage = (ImageView) view.findViewById(R.id.mapImage);

        // A GeoJSON Feature whose polygon runs through the four corners of the area's bounding box
        // in lon,lat order and ends by repeating the first corner to close the ring. It is styled
        // with a blue 4-pixel stroke and 0.1 fill opacity.
        String geojson = "{\n" +
                "      \"type\": \"Feature\",\n" +
                "      \"properties\": {\"fill-opacity\": 0.1, \"stroke-width\": 4, \"stroke\": \"#2196F3\"},\n" +
                "      \"geometry\": {\n" +
                "        \"type\": \"Polygon\",\n" +
                "        \"coordinates\": [\n" +
                "          [\n" +
                "            [\n" +
                "              " + area.minLon + ",\n" +
                "              " + area.minLat + "\n" +
                "            ],\n" +
                "            [\n" +
                "              " + area.minLon + ",\n" +
                "              " + area.maxLat + "\n" +
                "            ],\n" +
                "            [\n" +
                "              " + area.maxLon + ",\n" +
                "              " + area.maxLat + "\n" +
                "            ],\n" +
                "            [\n" +
                "              " + area.maxLon + ",\n" +
                "              " + area.minLat + "\n" +
                "            ],\n" +
                "            [\n" +
                "              " + area.minLon + ",\n" +
                "              " + area.minLat + "\n" +
                "            ]\n" +
                "          ]\n" +
                "        ]\n" +
                "      }}";
        // Removes every whitespace run, which shortens the encoded URL. No string value in the
        // JSON contains spaces, so the meaning is unchanged.
        geojson = geojson.replaceAll("\\s+", "");
        // The encoded overlay is placed in the path of a Mapbox static image request, with "auto"
        // fitting the view to the polygon, at 600x400 and double density.
        String mapURL = "http://api.tiles.mapbox.com/v4/YOUR_MAPBOX_MAP_ID/geojson(" + URLEncoder.encode(geojson) + ")/auto/600x400@2x.png?access_token=YOUR_MAPBOX_ACCESS_TOKEN";
        Picasso.with(getActivity())
                .load(mapURL)
                .fit()
                .centerCrop()
                .into(mapImage);

        return view;
    }

    private void initCancelDownload() {
        // Only the positive button cancels; the negative button just dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.WhiteBackgroundAlert);
        builder.setTitle(R.string.cancel_download_dialog_title)
                .setMessage(R.string.cancel_download_dialog_text)
                .setPositiveButton(R.string.cancel_download_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        cancelDownload();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
        // Create the AlertDialog
        this.downloadDialog = builder.create();

        this.downloadDialog.show();
    }

    /**
     * Resets the button and flag right after asking MapDownloader to cancel, without waiting for a
     * broadcast.
     */
    private void cancelDownload() {
        MapDownloader mapDownloader = MapDownloader.getInstance();
        final Area area = new Select().from(Area.class).where("areaid = ?", this.areaId).executeSingle();
        mapDownloader.cancel(area, getActivity());

        fabProgress.hide();
        fab.setIcon(R.drawable.ic_file_download_white_36dp);
        isDownloading = false;
    }

    private void initDownload(final Area area) {
        SharedPreferences settings = getActivity().getSharedPreferences(INAPP_SUBSCRIPTION, Context.MODE_PRIVATE);
        // Defaults to false when the flag was never stored.
        final boolean isPro = settings.getBoolean("pro", false);


        // In offline-map mode no download happens: the area id is returned as a String extra
        // "areaid" with RESULT_OK and the activity finishes.
        if (this.isOfflineMap) {
            // Return the selected area to the calling activity
            Intent returnIntent = new Intent();
            returnIntent.putExtra("areaid", String.valueOf(area.areaid));
            getActivity().setResult(Activity.RESULT_OK, returnIntent);
            getActivity().finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.WhiteBackgroundAlert);
            builder.setTitle(R.string.download_dialog_title)
                    .setPositiveButton(R.string.download_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The list starts with position 0 checked, so confirming without
                            // touching it selects turkart. Position 1 selects skikart, and only
                            // one of the two can be true.
                            int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

                            final boolean turkart, skikart;
                            turkart = selectedPosition == 0;
                            skikart = selectedPosition == 1;

                            List<Area> downloadedTurkartAreas = new Select().from(Area.class).where("downloadedTurkart = ?", 1).orderBy("name").execute();
                            List<Area> downloadedSkikartAreas = new Select().from(Area.class).where("downloadedSkikart = ?", 1).orderBy("name").execute();

                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            // Defaults to 1 when no count was stored, so a first download passes
                            // the gate below. Nothing in this method lowers the count.
                            int currentDownloadTokens = sharedPref.getInt("downloadTokens", 1);

                            Map<String, String> tokenParams = new HashMap<String, String>();
                            tokenParams.put("currentDownloadTokens", Integer.toString(currentDownloadTokens));
                            // The analytics event is logged on every confirm, before the gate
                            // below, carrying the current token count as a string.
                            FlurryAgent.logEvent("DOWNLOAD_MAP", tokenParams);

                            // Non-pro users with zero or fewer tokens get the host's purchase
                            // dialog instead of a download. For example, isPro false with 0 tokens
                            // goes to the purchase dialog, while 1 token continues. Pro users
                            // always pass.
                            if (!isPro && currentDownloadTokens <= 0) {
                                ((DownloadableMapsActivity) getActivity()).showPurchaseDialog();
                            } else {

                                SharedPreferences myPreference =
                                        PreferenceManager.getDefaultSharedPreferences(getActivity());
                                // The Wi-Fi-only preference defaults to false.
                                boolean wifiOnly = myPreference.getBoolean("pref_download_connectionType", false);

                                // With Wi-Fi-only off, the chosen type starts immediately on any
                                // connection.
                                if (!wifiOnly) {
                                    MapDownloader mapDownloader = MapDownloader.getInstance();
                                    if (skikart) {
                                        startDownload(area, MAPTYPE_SKIKART);
                                    }
                                    if (turkart) {
                                        startDownload(area, MAPTYPE_TURKART);
                                    }
                                } else if (myPreference.getBoolean("pref_download_connectionType", true) && Connectivity.isConnectedWifi(getActivity())) {
                                    // Reached when Wi-Fi-only is on and Connectivity reports a
                                    // Wi-Fi connection.
                                    MapDownloader mapDownloader = MapDownloader.getInstance();
                                    if (skikart) {
                                        startDownload(area, MAPTYPE_SKIKART);
                                    }
                                    if (turkart) {
                                        startDownload(area, MAPTYPE_TURKART);
                                    }
                                } else {
                                    // Wi-Fi-only is on but there is no Wi-Fi: the user is warned
                                    // and can still start the download with "yes".
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.WhiteBackgroundAlert);
                                    builder.setMessage(R.string.download_warning_no_wifi);
                                    builder.setTitle(R.string.download_warning_no_wifi_title);
                                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });

                                    final boolean wantSkikart = skikart;
                                    final boolean wantTurkart = turkart;
                                    // Starts the type chosen in the outer dialog; the negative
                                    // button does nothing.
                                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            MapDownloader mapDownloader = MapDownloader.getInstance();
                                            if (wantSkikart) {
                                                startDownload(area, MAPTYPE_SKIKART);
                                            }
                                            if (wantTurkart) {
                                                startDownload(area, MAPTYPE_TURKART);
                                            }
                                        }
                                    });

                                    builder.create().show();

                                }
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    })
                    .setSingleChoiceItems(R.array.download_maptype_array, 0, new DialogInterface.OnClickListener() {
                        // Tapping an item only moves the check mark; the confirm handler reads the
                        // checked position from the list view.
                        @Override
                        public void onClick(DialogInterface dialog, int item) {

                        }
                    });



            // Create the AlertDialog
            this.downloadDialog = builder.create();

            this.downloadDialog.show();
        }
    }

    /**
     * Sets the flag before starting so that a tap during the download offers cancellation, then
     * shows the ring and the cancel icon.
     */
    private void startDownload(Area area, int maptype) {
        isDownloading = true;
        MapDownloader mapDownloader = MapDownloader.getInstance();
        mapDownloader.initDownloadFile(area, maptype, getActivity());

        fabProgress.show();
        fab.setIcon(R.drawable.ic_clear_white_36dp);
    }

    /**
     * Forwards the URI to the host only while it is attached; after onDetach this does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnFragmentInteractionListener; otherwise attaching
        // throws a ClassCastException naming the activity.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the receiver registered in onCreateView for this view.
        getActivity().unregisterReceiver(mapDownloadReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener stops onButtonPressed from calling into an activity the fragment
        // no longer belongs to.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * The intent's contents are ignored. Each broadcast queries the area again and asks
     * MapDownloader whether it is downloading, then sets the ring, icon and flag to match, so any
     * number of broadcasts leaves the same result.
     */
    public class MapDownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final MapDownloader mapDownloader = MapDownloader.getInstance();
            final Area area = new Select().from(Area.class).where("areaid = ?", areaId).executeSingle();

            if (mapDownloader.isAreaDownloading(area)) {
                fabProgress.show();
                fab.setIcon(R.drawable.ic_clear_white_36dp);
                isDownloading = true;
            } else {
                fabProgress.hide();
                fab.setIcon(R.drawable.ic_file_download_white_36dp);
                isDownloading = false;
            }
        }
    }
    /**
     * Called by the host. It must be called before onCreateView to change the icon, and before a
     * tap to change what the tap does.
     */
    public void setIsOfflineMap(boolean isOfflineMap) {
        this.isOfflineMap = isOfflineMap;
    }

    /**
     * A callback whose methods do nothing, used as a base so the image load in onCreateView only
     * needs to override onSuccess; a failed load leaves the header untinted.
     */
    private class ImageLoadedCallback implements Callback {
        public ImageLoadedCallback() {
        }

        @Override
        public void onSuccess() {

        }

        @Override
        public void onError() {
        }
    }

    /**
     * Returns the default display's width in pixels, which is passed in the image URL so the
     * backend scales the header image to the screen.
     */
    private int getScreenWidth() {
        Display  display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }
}
