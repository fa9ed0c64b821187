/*
 * Searches place names and addresses through the backend's geocode endpoint and lists the hits.
 * Beside them it shows a card with the ten most recently chosen places, kept in the LoggedSearches
 * table, and an optional card for the user's own position. search queues the request, and its
 * OkHttp callback switches cards on the UI thread and passes the JSON to updateView, which parses
 * the hits and installs a new adapter. Both lists share one click handler, which tells them apart
 * by the tag on the logged list, writes or refreshes the chosen place in LoggedSearches and
 * reports it to the host activity. The showYourPosition and showLoggedSearches flags, set while
 * the fragment and its view are created, decide which cards come back whenever the result card is
 * hidden.
 */
package no.zalnodor.free.turkompisenactivity.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import no.zalnodor.free.turkompisenactivity.R;
import no.zalnodor.free.turkompisenactivity.adapter.PlaceNameAdapter;
import no.zalnodor.free.turkompisenactivity.db.LoggedSearches;
import no.zalnodor.free.turkompisenactivity.util.PlaceName;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ----------------------------------------------------------------------
 * Displays a list of place names (search result).
 * ----------------------------------------------------------------------
 */
public class SearchPlaceNameFragment extends Fragment implements AbsListView.OnItemClickListener {

    private final OkHttpClient client = new OkHttpClient();
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";   
    private String mParam1;
    private String mParam2;    
    /**
     * Whether this search fills the start or the end of a route; both are read from the arguments
     * in onCreate.
     */
    private boolean route_search_from = false;
    private boolean route_search_to = false;
    /**
     * Set only in onCreate and read each time the cards are restored.
     */
    private boolean showYourPosition = false;
    private boolean showLoggedSearches = false;
    /**
     * Tag put on the logged list so onItemClick can tell it apart from the result list. setTag
     * boxes the value to an Integer, which is why the check compares with Integer.valueOf.
     */
    private static final int LOGGED_SEARCH_CARD = 1;

     
    private CardView search_card;
    private CardView search_log_card;
    private CardView your_position_card;
    private View view;
    private ProgressBar progressBar;
    
    private OnSearchFragmentInteractionListener mListener;
    
    private AbsListView mListView;
    private ListAdapter mAdapter;
    
    private AbsListView loggedList;
    private ListAdapter loggedAdapter;
    
    /**
     * Positions in the result list index this list directly, because the adapter is built from the
     * same list; it is replaced on each fully parsed response.
     */
    private List<PlaceName> placeNames;
    /**
     * Plays the same role for the logged list and is refilled each time onCreateView runs.
     */
    private List<PlaceName> loggedPlaceNames;  

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * 
     * 
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SearchPlaceNameFragment.
     */
    public static SearchPlaceNameFragment newInstance(String param1, String param2) {
        // Stores only these two strings; the route_search_* booleans read in onCreate are not set
        // here, so they stay false unless placed in the arguments by other code.
        SearchPlaceNameFragment fragment = new SearchPlaceNameFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g., upon screen orientation changes).
     */
    public SearchPlaceNameFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            route_search_from = getArguments().getBoolean("route_search_from", false);
            route_search_to = getArguments().getBoolean("route_search_to", false);
            // Offers the own-position card only when the opposite end of the route does not
            // already use it. Searching for the start while the destination already has the user's
            // position leaves showYourPosition false, and without either route flag the card is
            // never offered.
            if (route_search_from && !getArguments().getBoolean("route_search_to_has_your_position", false)) {
                showYourPosition = true;
            }            
            if (route_search_to && !getArguments().getBoolean("route_search_from_has_your_position", false)) {
                showYourPosition = true;
            }
            
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_searchplacename, container, false);        
        mListView = (AbsListView) view.findViewById(android.R.id.list);
        
        //Finds the list of logged searchs:
        CardView loggedSearchCard = (CardView) view.findViewById(R.id.search_log_card);
        loggedList = (AbsListView) loggedSearchCard.findViewById(R.id.logged_searches_list);
        loggedList.setTag(LOGGED_SEARCH_CARD); //Sets the tag so that the itemOnClick can see the differnce

        search_card = (CardView) view.findViewById(R.id.card_view);

        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        
        search_log_card = (CardView) view.findViewById(R.id.search_log_card);
        
        your_position_card = (CardView) view.findViewById(R.id.your_position_card);
        your_position_card.setOnClickListener(new View.OnClickListener() {  
            @Override
            public void onClick(View v) {
                // The own-position choice sends zero coordinates, zoom 10, an empty name and
                // isYourPosition true, so the host must go by the flag and not by the coordinates.
                mListener.onSearchFragmentInteraction(0.0, 0.0, 10, "", true, 0, "");
            }
        });
        if (showYourPosition) {
            your_position_card.setVisibility(View.VISIBLE);
        }

        // The logged card is shown, and remembered as shown, only when at least one search has
        // been stored; the flag lets later failed searches bring it back.
        List<LoggedSearches> loggedSearches = new Select().from(LoggedSearches.class).execute();
        if (loggedSearches.size() > 0) {
            showLoggedSearches = true;
            search_log_card.setVisibility(View.VISIBLE);
        }

        // Runs on the UI thread here, so its runOnUiThread call sets the logged adapter at once.
        updateLoggedSearches();




        return view;
    }
    
    /**
     * Hides the result card and brings back the cards the flags allow, the same state the
     * callbacks restore after a failed search.
     */
    public void showNoSearch() {
        search_card.setVisibility(View.GONE);              

        if (showYourPosition) {
            your_position_card.setVisibility(View.VISIBLE);
        }
        if (showLoggedSearches) {
            search_log_card.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any exception from search is caught here and not passed on.
     */
    public void newSearch(String query) {
        try {
            search(query);
        } catch (Exception e) {
        }
    }

    public void search(String query) throws Exception {
        // The bar stays until onFailure, updateView or the parse-failure path hides it.
        progressBar.setVisibility(View.VISIBLE);
        // Uri.encode escapes the query for the path, so "Oslo S" becomes "Oslo%20S". Each call
        // queues a new request, and earlier ones are not cancelled.
        String url = getString(R.string.backend_url) + "/search/geocode/" + Uri.encode(query);

        Request request = new Request.Builder()
                .url(url)
                .build();

        Call call = this.client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // The fragment may already be detached when the callback arrives on the OkHttp
                // thread, and then nothing is updated.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        search_card.setVisibility(View.GONE);
                        if (showYourPosition) {
                            your_position_card.setVisibility(View.VISIBLE);
                        }
                        if (showLoggedSearches) {
                            search_log_card.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (getActivity() == null) return;
                if (!response.isSuccessful()) {  //Hide search_card if the search responded with an error.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            search_card.setVisibility(View.GONE); 
                            if (showYourPosition) {
                                your_position_card.setVisibility(View.VISIBLE);
                            }
                            if (showLoggedSearches) {
                                search_log_card.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } else {
                    // On success only the result card shows, even before parsing starts, and the
                    // own-position and logged cards are hidden whatever the flags say.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            search_card.setVisibility(View.VISIBLE);    //Shows the search_card again.
                            your_position_card.setVisibility(View.GONE);
                            search_log_card.setVisibility(View.GONE);
                        }
                    });
                }
                try {
                    // A body that is not a JSON object, or one cut off, is printed and only hides
                    // the progress bar.
                    JSONObject json = new JSONObject(response.body().string());
                    // updateView runs here on the OkHttp thread, so only its UI calls are moved to
                    // the main thread.
                    updateView(json);

                } catch (Exception e) {
                    e.printStackTrace();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Expects the hits under hits.hits, each with _id, _type and a _source object holding
     * location, zoom, kommune and fylke. Entries of type "ssr" are read as place names and every
     * other type as an address. A missing key or a wrong cast ends parsing for the whole response.
     */
    private void updateView(JSONObject json) {
        try {

            JSONObject mainJson = (JSONObject) json.get("hits");
            JSONArray hits = (JSONArray) mainJson.get("hits");

            // Built separately and assigned to placeNames only after every hit has parsed, so a
            // parse error never leaves a half-filled list.
            List<PlaceName> hitNames = new ArrayList<PlaceName>(hits.length());

            for (int i = 0; i < hits.length(); i++) {
                JSONObject sted = hits.getJSONObject(i);

                JSONObject _source = (JSONObject) sted.get("_source");


                JSONObject location = (JSONObject) _source.get("location");
                double lat = location.getDouble("lat");
                double lon = location.getDouble("lon");
                int zoom = _source.getInt("zoom");
                // getInt also accepts a numeric string, so an _id sent as text still parses; a
                // non-numeric id throws and ends parsing.
                int osmId = sted.getInt("_id");

                String kommune = (String) _source.get("kommune");
                String navnetype;
                String name;

                String resultType = sted.getString("_type");

                if (resultType.equals("ssr")) {
                    //This is a place name result:
                    navnetype = (String) _source.get("type");
                    name = (String) _source.get("name");
                } else {
                    //This is an address result:
                    osmId = 0;
                    // For addresses the id becomes 0, the type is empty and the name is the street
                    // plus the house number, so "Storgata" and "12B" give "Storgata 12B".
                    navnetype = "";

                    //gets street-name and house number:
                    name = _source.getString("streetName") + " " + _source.getString("fullHouseNumber");
                }

                String fylke = (String) _source.get("fylke");

                hitNames.add(new PlaceName(name, kommune, fylke, navnetype, lat, lon, zoom, osmId, resultType));
            }

            // If parsing throws, placeNames and mAdapter keep their earlier values, so the list
            // below keeps showing the previous results, or nothing on the first search.
            placeNames = hitNames;
            mAdapter = new PlaceNameAdapter(getActivity(), R.layout.search_result, placeNames);

        } catch (Exception e) {
            e.printStackTrace();
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hidden with the list, whether or not every hit parsed.
                progressBar.setVisibility(View.GONE);
                mListView.setAdapter(mAdapter);
            }
        });

        // Shares its handler with the logged list; this list carries no tag, so its clicks take
        // the result branch in onItemClick.
        mListView.setOnItemClickListener(this);
    }


    /**
     * Reads all stored searches newest first by unixTime and keeps at most the first ten, so 14
     * stored rows give the 10 most recent. Only onCreateView calls it, so timestamps refreshed by
     * clicks reorder this list the next time the view is created.
     */
    private void updateLoggedSearches() {

        List<LoggedSearches> loggedSearches = new Select().from(LoggedSearches.class).orderBy("unixTime DESC").execute();
        loggedPlaceNames = new ArrayList<PlaceName>(loggedSearches.size());

        //Only the last 10 logged searches should appear in the list:
        int maxNum = loggedSearches.size();
        if (maxNum > 10) {
            maxNum = 10;
        }

        for (int i = 0; i < maxNum; i++) {
            double lat = loggedSearches.get(i).lat;
            double lon = loggedSearches.get(i).lon;
            int zoom = loggedSearches.get(i).zoom;
            String kommune = loggedSearches.get(i).kommune;
            String navnetype = loggedSearches.get(i).type;
            String fylke = loggedSearches.get(i).fylke;
            String name = loggedSearches.get(i).name;
            int osmId = loggedSearches.get(i).osmId;

            // Stored searches have no result type, so they reach the host with an empty one.
            loggedPlaceNames.add(new PlaceName(name, kommune, fylke, navnetype, lat, lon, zoom, osmId, ""));
        }

        loggedAdapter = new PlaceNameAdapter(getActivity(), R.layout.search_result, loggedPlaceNames);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {    
                loggedList.setAdapter(loggedAdapter);
            }
        });

        // The tag set in onCreateView is what sends clicks from this list down the logged branch.
        loggedList.setOnItemClickListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement OnSearchFragmentInteractionListener; otherwise attaching
            // throws a ClassCastException.
            mListener = (OnSearchFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, onItemClick ignores clicks through its null check.
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Both lists end here. The chosen place is written to or refreshed in LoggedSearches
        // before the host is told, with isYourPosition false.
        if (null != mListener) {

            String placeName = "";
            double lon = 0;
            double lat = 0;
            int zoom = 0;
            String fylke = "";
            String kommune = "";
            String type = "";
            int osmId = 0;
            String resultType = "";

            //Check if this is a click on the logged search list or the search results list:
            if (Integer.valueOf(LOGGED_SEARCH_CARD).equals(parent.getTag())) {
                //Gets the information about the click
                placeName = loggedPlaceNames.get(position).placeName;
                // The position indexes loggedPlaceNames because the logged adapter was built from
                // that list.
                lon = loggedPlaceNames.get(position).lon;
                lat = loggedPlaceNames.get(position).lat;
                zoom = loggedPlaceNames.get(position).zoom;
                fylke = loggedPlaceNames.get(position).fylke;
                kommune = loggedPlaceNames.get(position).kommune;
                type = loggedPlaceNames.get(position).type;
                osmId = loggedPlaceNames.get(position).osmId;
                resultType = "";

                //Finds the logged search in the database and updates the time:
                LoggedSearches loggedSearch = new Select().from(LoggedSearches.class).where("name=? and fylke=? and kommune=? and type=?", placeName, fylke, kommune, type).executeSingle();
                // The row is found by name, fylke, kommune and type, and the new timestamp moves
                // it to the top of the logged list when the list is next built.
                loggedSearch.unixTime = System.currentTimeMillis();
                //Finally, save
                loggedSearch.save();

            } else {
                //Gets the information about the click
                placeName = placeNames.get(position).placeName;
                lon = placeNames.get(position).lon;
                lat = placeNames.get(position).lat;
                zoom = placeNames.get(position).zoom;
                fylke = placeNames.get(position).fylke;
                kommune = placeNames.get(position).kommune;
                type = placeNames.get(position).type;
                osmId = placeNames.get(position).osmId;
                resultType = placeNames.get(position).resultType;

                //Check if it is in the database:
                List<LoggedSearches> loggedSearches = new Select().from(LoggedSearches.class).where("name=? and fylke=? and kommune=? and type=?", placeName, fylke, kommune, type).execute();

                // Name, fylke, kommune and type together act as the key, so a hit with the same
                // four values as a stored row only refreshes its time, and the stored coordinates,
                // zoom and id are kept.
                if (loggedSearches.size() == 0) {
                    long unixTime = System.currentTimeMillis();  //Timestamp in ms, current time
                    //Save the place to the database
                    LoggedSearches search = new LoggedSearches();
                    search.name = placeName;
                    search.lon = lon;
                    search.lat = lat;
                    search.zoom = zoom;
                    search.fylke = fylke;
                    search.kommune = kommune;
                    search.type = type;
                    search.unixTime = unixTime;
                    search.osmId = osmId;

                    search.save();
                } else {
                    //The place is already in the database. Therefore, update the time:
                    LoggedSearches loggedSearch = new Select().from(LoggedSearches.class).where("name=? and fylke=? and kommune=? and type=?", placeName, fylke, kommune, type).executeSingle();
                    loggedSearch.unixTime = System.currentTimeMillis();
                    //Finally, save
                    loggedSearch.save();
                }
            }

            // Coordinates, zoom and id go to the host as read from the clicked list entry, not
            // from the database row.
            mListener.onSearchFragmentInteraction(lat, lon, zoom, placeName, false, osmId, resultType);
        }

    }

    public void setEmptyText(CharSequence emptyText) {
        // Needs mListView from onCreateView, and only changes text when an empty view of type
        // TextView is attached.
        View emptyView = mListView.getEmptyView();

        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(emptyText);
        }
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnSearchFragmentInteractionListener {
        /**
         * isYourPosition is true only for the own-position card, whose call carries zero
         * coordinates; otherwise every value comes from the clicked entry.
         */
        public void onSearchFragmentInteraction(double lat, double lon, int zoom, String placeName, boolean isYourPosition, int osmId, String resultType);
    }

}
