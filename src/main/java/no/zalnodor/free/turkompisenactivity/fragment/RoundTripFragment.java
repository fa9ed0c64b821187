/*
 * Fetches circular routes around a fixed position from the backend, stores each one in the
 * RoundTripsTemp table and lists them. The position comes from the arguments read in onCreate.
 * onCreateView loads routes for distance 5 right away. updateRoutes reloads with new settings
 * after a one-second pause that restarts on each call. getRoutes cancels the previous tagged
 * request, and its OkHttp callback parses the JSON on a background thread, replaces the table's
 * rows and passes each UI change through runOnUiThread. A click looks up the clicked row in the
 * table and hands its id to the host activity.
 */
package no.zalnodor.free.turkompisenactivity.fragment;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import no.zalnodor.free.turkompisenactivity.R;
import no.zalnodor.free.turkompisenactivity.adapter.RoundTripAdapter;
import no.zalnodor.free.turkompisenactivity.db.Area;
import no.zalnodor.free.turkompisenactivity.db.RoundTripsTemp;
import no.zalnodor.free.turkompisenactivity.util.ActivityTypes;
import no.zalnodor.free.turkompisenactivity.util.PeopleTypes;
import no.zalnodor.free.turkompisenactivity.util.RoundTrip;
import no.zalnodor.free.turkompisenactivity.util.RouteProfileCalculator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ----------------------------------------------------------------------
 * Displays a list of round trip activities.
 * ----------------------------------------------------------------------
 */
public class RoundTripFragment extends ListFragment implements AbsListView.OnItemClickListener {

    private static final String ARG_LAT = "lat";
    private static final String ARG_LON = "lon";
    /**
     * Shared by every getRoutes call so that cancel("circularRoute") can reach a request started
     * by an earlier call.
     */
    private final OkHttpClient client = new OkHttpClient();
    private OnFragmentInteractionListener mListener;
    List<Area> offlineAreas = new ArrayList<>();
    /**
     * The fragment's ListView/GridView.
     */
    private AbsListView mListView;
    /**
     * The Adapter which will be used to populate the ListView/GridView with
     * Views.
     */
    private ListAdapter mAdapter;
    /**
     * Search centre; stays 0.0 when the fragment is built without arguments, since onCreate only
     * reads them when they are present.
     */
    private double lat;
    private double lon;
    /**
     * Replaced rather than reused on each updateRoutes, because a java.util.Timer that has been
     * cancelled throws IllegalStateException on schedule.
     */
    private Timer timer = new Timer();
    /**
     * Wait in milliseconds before a debounced updateRoutes actually requests routes.
     */
    private final long DELAY = 1000;
    private View view;
    private ProgressBar progressBar;
    private LinearLayout linlaHeaderProgress;
    private TextView infoText;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param lat Latitude.
     * @param lon Longitude.
     *
     * @return A new instance of fragment RoundTripFragment.
     */
    public static RoundTripFragment newInstance(double lat, double lon) {
        // Lat and lon travel in the arguments Bundle, which the framework keeps when it recreates
        // the fragment, unlike plain fields.
        RoundTripFragment fragment = new RoundTripFragment();
        Bundle args = new Bundle();
        args.putDouble(ARG_LAT, lat);
        args.putDouble(ARG_LON, lon);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g., upon screen orientation changes).
     */
    public RoundTripFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            lat = getArguments().getDouble(ARG_LAT);
            lon = getArguments().getDouble(ARG_LON);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The progress header starts visible, and the list is only shown once a response holds
        // routes.
        view = inflater.inflate(R.layout.fragment_roundtrip, container, false);
        linlaHeaderProgress = (LinearLayout) view.findViewById(R.id.round_trip_linla);
        linlaHeaderProgress.setVisibility(View.VISIBLE);
        progressBar = (ProgressBar) linlaHeaderProgress.findViewById(R.id.round_trip_progressbar);
        infoText = (TextView) linlaHeaderProgress.findViewById(R.id.round_trip_info_text);

        mListView = (AbsListView) view.findViewById(android.R.id.list);
        // onCreateView already runs on the UI thread, so runOnUiThread runs this Runnable at once
        // and the first request is queued before the view is returned.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getRoutes(5, ActivityTypes.HIKING, PeopleTypes.NORMAL);
            }
        });
        return view;
    }

    /**
     * Shows the chosen settings in a toast, hides the list behind the progress header at once,
     * then waits DELAY before loading. Calls within a second replace each other: calls at 0 ms and
     * 400 ms leave one request, sent at about 1400 ms with the second call's values.
     */
    public void updateRoutes(final int distance, final ActivityTypes activitytype, final PeopleTypes peopleType) {
        Toast.makeText(getActivity(), activitytype.toString() + " " + peopleType.toString() + "  " + Integer.toString(distance), Toast.LENGTH_SHORT).show();
        linlaHeaderProgress.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
        // Cancelling drops the pending task of an earlier call, which is what makes only the last
        // settings in a burst count.
        timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
                           @Override
                           public void run() {
                               // The user may have left the screen during the wait.
                               if (getActivity() == null) return;
                               getActivity().runOnUiThread(new Runnable() {
                                   @Override
                                   public void run() {
                                       getRoutes(distance, activitytype, peopleType);
                                   }
                               });
                           }
                       },
                DELAY
        );
    }

    /**
     * For lat 59.9, lon 10.75 and distance 5 the request goes to backend_url +
     * "/stifinneren/circularRoute/59.9/10.75/5/".
     */
    private void getRoutes(int distance, ActivityTypes activitytype, PeopleTypes peopleType) {
        String url = getActivity().getResources().getString(R.string.backend_url);
        String url_2 = "" + url;
        url = url + "/stifinneren/circularRoute/" + Double.toString(lat) + "/" + Double.toString(lon) + "/" + Integer.toString(distance) + "/";

        // Request round tours:
        Request request = new Request.Builder()
                .tag("circularRoute")
                .url(url)
                .build();
        // Cancels any in-flight request with the same tag before the new one is queued, so at most
        // one route request from this fragment is pending at a time.
        this.client.cancel("circularRoute");
        Call call = this.client.newCall(request);
        final RoundTripFragment fragment = this;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A call cancelled for newer settings also ends here; the newer call shows its own
                // result.
                if (getActivity() == null || call.isCanceled()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Leaves the progress header visible but with its bar hidden, so only the
                        // no-internet text shows and the list stays gone.
                        infoText.setText(R.string.no_internet);
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Runs on an OkHttp worker thread; a null activity means the fragment has been
                // detached and there is no UI left to update.
                if (getActivity() == null) return;
                if (!response.isSuccessful()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
                // The header is hidden for every response, successful or not;
                // informUserAboutNoRouteFound shows it again if no routes come out.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        linlaHeaderProgress.setVisibility(View.GONE);
                    }
                });
                try {
                    // A body that is not a JSON array, or one that fails to read, ends in the
                    // no-route message through the catches below.
                    JSONArray data = new JSONArray(response.body().string());
                    if (data.length() > 0) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //Endrer en del ting i view (fikse fra onFailure og onResponse):
                                mListView.setVisibility(View.VISIBLE);
                            }
                        });


                        // Emptied before any insert so that the table holds only this response's
                        // routes, which onItemClick depends on when it maps a list position to a
                        // row.
                        new Delete().from(RoundTripsTemp.class).execute();  //Emptys table

                        // One trip for each array element except the last, which is never read: a
                        // response of 4 elements yields 3 rows, and a response of 1 element yields
                        // an empty list with the list view shown.
                        RoundTrip[] roundTripData = new RoundTrip[data.length() - 1];
                        for (int i = 0; (i < data.length() - 1); i++) {
                            JSONObject route = data.getJSONObject(i);

                            // Each element must carry distance, route_geometry, startPoint as
                            // [lat, lon], from_place_name, elev_geometry, boundingBox and a time
                            // object with hours and min. A missing key throws JSONException and
                            // turns the whole response into the no-route message, while rows saved
                            // so far stay in the table.
                            double distance = route.getDouble("distance");
                            String routeGeometry = route.getString("route_geometry");
                            JSONArray startPoint = route.getJSONArray("startPoint");
                            double startLat = startPoint.getDouble(0);
                            double startLon = startPoint.getDouble(1);
                            String startPointName = route.getString("from_place_name");
                            JSONArray routeElevation = (JSONArray) route.get("elev_geometry");
                            JSONObject jsonBoundingBox = (JSONObject) route.get("boundingBox");
                            double maxLat = (Double) jsonBoundingBox.get("maxLat");
                            double maxLon = (Double) jsonBoundingBox.get("maxLon");
                            double minLat = (Double) jsonBoundingBox.get("minLat");
                            double minLon = (Double) jsonBoundingBox.get("minLon");

                            JSONObject time = route.getJSONObject("time");
                            int hours = time.getInt("hours");
                            int minutes = time.getInt("min");

                            //Used to get height up and down:
                            RouteProfileCalculator routeProfileCalculator = new RouteProfileCalculator(routeElevation.toString(), distance);
                            // Height gain and loss are worked out from the elevation array and the
                            // route distance, then cut toward zero by the int casts, so 312.8
                            // becomes 312.
                            int heightUp = (int) routeProfileCalculator.getHeightUp();
                            int heightDown = (int) routeProfileCalculator.getHeightDown();


                            //Saves the route to database:
                            RoundTripsTemp trip = new RoundTripsTemp();
                            trip.routeGeom = routeGeometry;
                            trip.startPointName = startPointName;
                            trip.routeProfile = routeElevation.toString();
                            trip.maxLat = maxLat;
                            trip.minLat = minLat;
                            trip.maxLon = maxLon;
                            trip.minLon = minLon;
                            trip.startLat = startLat;
                            trip.startLon = startLon;
                            trip.distance = distance;
                            trip.hours = hours;
                            trip.minutes = minutes;

                            // save assigns the row id that the list item carries, so it has to
                            // come before the RoundTrip is built.
                            trip.save();


                            roundTripData[i] = new RoundTrip(trip.getId(), distance, heightUp, heightDown, routeGeometry, startLat, startLon, startPointName, routeElevation.toString(), maxLat, minLat, maxLon, minLon, hours, minutes);

                        }

                        // The adapter is built on the worker thread and only attached to the list
                        // on the UI thread.
                        mAdapter = new RoundTripAdapter(getActivity(), R.layout.roundtrip_row, roundTripData);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mListView.setAdapter(mAdapter);
                            }
                        });

                        // The captured fragment reference is needed because this, inside the
                        // Callback, refers to the Callback.
                        mListView.setOnItemClickListener(fragment);
                    } else {
                        informUserAboutNoRouteFound();
                    }

                } catch (IOException e) {
                    informUserAboutNoRouteFound();
                } catch (JSONException e) {
                    informUserAboutNoRouteFound();
                }

            }

        });

    }

    /**
     * The host activity must implement OnFragmentInteractionListener; otherwise attaching throws a
     * ClassCastException naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the listener cleared, onItemClick ignores clicks after detach.
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads all RoundTripsTemp rows and takes the one at the clicked position, so the list
        // order must match the order in which the Select returns rows. The host receives that
        // row's id, not the list position.
        if (null != mListener) {

            //Find the round trip that has been clicked:
            List<RoundTripsTemp> roundTrips = new Select().from(RoundTripsTemp.class).execute();
            RoundTripsTemp trip = roundTrips.get(position);

            mListener.onFragmentInteraction(trip.getId());
        }

    }

    /**
     * The default content for this Fragment has a TextView that is shown when the list is empty. If you would like to change the text, call this method to supply the text it should use.
     *
     * @param emptyText
     */
    @Override
    public void setEmptyText(CharSequence emptyText) {
        // Needs mListView from onCreateView, and only changes text when an empty view of type
        // TextView has been attached to the list.
        View emptyView = mListView.getEmptyView();

        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(emptyText);
        }
    }

    public void informUserAboutNoRouteFound() {
        // Called on OkHttp's background thread, after the header was hidden for the response.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows only the message in the header, with the bar hidden, and makes the header
                // visible again even though the response handler had hidden it.
                infoText.setText("Fant dessverre ingen turer. " + "\n\nPrøv å endre lengde eller \ntype tur ovenfor. ");
                progressBar.setVisibility(View.GONE);
                linlaHeaderProgress.setVisibility(View.VISIBLE);
                // The list may still hold the previous adapter while the table has been emptied.
                mListView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * This interface must be implemented by activities that contain this fragment to allow an interaction in this fragment to be communicated to the activity and potentially other fragments contained in that activity.
     * <p/>
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the RoundTripsTemp row id of the clicked trip, which the host can load from the
         * table.
         */
        public void onFragmentInteraction(long roundtripsTempId);
    }

    private enum ACTIVITYTYPE {
        HIKING, SKIING
    }

}
