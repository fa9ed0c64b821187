/*
 * Shows the areas flagged in the database as having a downloaded Turkart or Skikart map, as
 * DownloadableMap rows with search by name and a delete-all action. updateListView runs the query
 * and builds the adapter. Custom areas get a preview image URL built from their bounding box, and
 * the others use their stored image URL. The search callbacks keep filterSearch in step with the
 * list on screen, because onItemClick re-runs the same query to map a tapped position back to an
 * Area. It then saves that area's id to shared preferences and starts MBTileMapActivity. onAttach
 * requires the host activity to implement onOfflineMapsFragmentInteraction.
 */
package no.zalnodor.free.turkompisenactivity.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import no.zalnodor.free.turkompisenactivity.MBTileMapActivity;
import no.zalnodor.free.turkompisenactivity.R;
import no.zalnodor.free.turkompisenactivity.adapter.DownloadableMapAdapter;
import no.zalnodor.free.turkompisenactivity.db.Area;
import no.zalnodor.free.turkompisenactivity.util.DownloadableMap;

/**
 * A fragment listing the downloaded offline maps.
 */
public class OfflineMapsFragment extends Fragment implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * The same preferences file and "areaid" key that OfflineAreasFragment writes the chosen area
     * to.
     */
    public static final String PREFS_NAME = "offlineAreaPrefs";
    public static final String PREFS_NAME_TRACKING = "UpdateAreaDate";

    private View view;
    private LinearLayout linlaHeaderProgress;
    private ProgressBar progressBar;
    private boolean filtered;
    /**
     * Last search text. It starts empty, which onItemClick turns into "%%" matching every name, so
     * before any search the click lookup returns the same rows as the unfiltered list.
     */
    private String filterSearch = "";
    private TextView infoText;

    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach and cleared in onDetach; onItemClick acts only while it is non-null, that
     * is, while the fragment is attached.
     */
    private onOfflineMapsFragmentInteraction mListener;

    /**
     * The fragment's ListView/GridView.
     */
    private AbsListView mListView;

    /**
     * The Adapter which will be used to populate the ListView/GridView with
     * Views.
     */
    private ListAdapter mAdapter;

    private SearchView mSearchView;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment OfflineMapsFragment.
     */
    public static OfflineMapsFragment newInstance(String param1, String param2) {
        OfflineMapsFragment fragment = new OfflineMapsFragment();
        // The two strings travel in the arguments Bundle, so they are available again after the
        // framework re-creates the fragment; onCreate reads them back.
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public OfflineMapsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built with the empty constructor, in which
        // case both params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_offlinemaps, container, false);

        // The header holds a spinner and an info text. updateListView hides it or reuses it as the
        // empty-state message, so these three views must be found before updateListView runs.
        linlaHeaderProgress = (LinearLayout) view.findViewById(R.id.round_trip_linla);
        linlaHeaderProgress.setVisibility(View.VISIBLE);
        progressBar = (ProgressBar) linlaHeaderProgress.findViewById(R.id.round_trip_progressbar);
        infoText = (TextView) linlaHeaderProgress.findViewById(R.id.round_trip_info_text);

        // First fill, with no name filter.
        updateListView(view, null);
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Reloads with the new text and remembers it, because onItemClick must rebuild the same
        // filtered list to resolve a position.
        updateListView(view, newText);
        filtered = true;
        filterSearch = newText;
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onClose() {
        // Reloads the full list. Returning false keeps the SearchView's default close behaviour.
        updateListView(view, null);
        filtered = false;
        return false;
    }

    /**
     * Rebuilds the list from the database, ordered by name. Boolean columns are stored as
     * integers, so the flag tests compare with 1. With a search such as "tur", the name must also
     * match "%tur%". onItemClick repeats this exact query, so changes must be made in both places.
     */
    public void updateListView(View rootView, String search) {

        // Hides the loading header first; the empty branch below shows it again with only the info
        // text.
        linlaHeaderProgress.setVisibility(View.GONE);
        mListView = (AbsListView) view.findViewById(R.id.download_maps_list);

        List<Area> areas;

        if (search != null) {
            areas = new Select()
                    .from(Area.class)
                    .where("(downloadedTurkart = ? or downloadedSkikart = ?) and name like ?", 1, 1, "%" + search + "%")
                    .orderBy("name")
                    .execute();
        } else {
            areas = new Select()
                    .from(Area.class)
                    .where("(downloadedTurkart = ? or downloadedSkikart = ?)", 1, 1)
                    .orderBy("name")
                    .execute();
        }

        // Each area becomes one DownloadableMap in query order, so list position i corresponds to
        // areas.get(i).
        if (areas.size() > 0) {
            List<DownloadableMap> downloadableMapData = new ArrayList<DownloadableMap>(areas.size());
            for (int i = 0; i < areas.size(); i++) {
                Area area = areas.get(i);
                if (areas.get(i).isCustomMap) {
                    // Custom areas have no stored image, so a GeoJSON rectangle is built from the
                    // bounding box in lon,lat order. The ring visits (minLon,minLat),
                    // (minLon,maxLat), (maxLon,maxLat) and (maxLon,minLat), then returns to the
                    // first corner to close the polygon. The text is then stripped of all
                    // whitespace, e.g. "{\n \"type\"" becomes "{\"type\"", URL-encoded, and placed
                    // in a 600x400@2x static map image URL framed automatically.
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
                    // Serialize it
                    geojson = geojson.replaceAll("\\s+", "");

                    // Create the static map image url with the area outline
                    String mapURL = "http://api.tiles.mapbox.com/v4/example.mapid/geojson(" + URLEncoder.encode(geojson) + ")/auto/600x400@2x.png?access_token=YOUR_MAPBOX_ACCESS_TOKEN";

                    // Is custom map
                    downloadableMapData.add(new DownloadableMap(areas.get(i).getId(), areas.get(i).name, mapURL, true, areas.get(i).description, true));
                } else {
                    // Non-custom areas use their first stored image URL; the last constructor
                    // argument matches isCustomMap, false here.
                    downloadableMapData.add(new DownloadableMap(areas.get(i).getId(), areas.get(i).name, areas.get(i).imageOneUrl, true, areas.get(i).description, false));
                }
            }

            // A new adapter replaces the previous one on every call, and this fragment handles row
            // clicks.
            mAdapter = new DownloadableMapAdapter(getActivity(), R.layout.offline_map_row, downloadableMapData, true);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(this);
            mListView.setVisibility(View.VISIBLE);
        } else {
            // No rows, with or without a filter: the list is hidden and the header shows
            // no_offline_maps without the spinner.
            mListView.setVisibility(View.GONE);
            linlaHeaderProgress.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            infoText.setText(R.string.no_offline_maps);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_offline_maps, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search_downloadable);

        mSearchView = (SearchView) getActivity().findViewById(R.id.action_search_downloadable);
        mSearchView = (SearchView) searchItem.getActionView();

        mSearchView.setIconifiedByDefault(true);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setSubmitButtonEnabled(false);
        mSearchView.setQueryHint("Søk etter område");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selection = true;

        switch (item.getItemId()) {
            // Delete-all first asks for confirmation; nothing is removed until the positive button
            // is pressed.
            case R.id.action_delete_all:
                deleteAllOfflineMaps();
                break;
            default:
                selection = super.onOptionsItemSelected(item);
                break;
        }
        return selection;
    }

    private void deleteAllOfflineMaps() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.WhiteBackgroundAlert);
        builder.setTitle(R.string.delete_all_map_title);
        builder.setMessage(R.string.delete_all_map_text);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Covers every Area, not only downloaded ones. deleteArea removes only files whose
                // flag is set, so an area without downloads just has its flags and isViewed saved
                // as false.
                List<Area> areas = new Select().from(Area.class).orderBy("name").execute();
                for (int i = 0; i < areas.size(); i++) {
                    Area area = areas.get(i);
                    deleteArea(area);
                }
                // deleteArea does not refresh the list here, so a single reload runs after the
                // loop.
                updateListView(view, null);
                Toast.makeText(getActivity(), R.string.delete_all_map_confirm, Toast.LENGTH_SHORT).show();
            }
        });

        AlertDialog deleteAlert = builder.create();
        deleteAlert.show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails when the host activity does not implement the interface, and the
            // rethrown exception names that activity in its message.
            mListener = (onOfflineMapsFragmentInteraction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Open the selected offline map
        if (null != mListener) {
            List<Area> allAreas;

            // Repeats updateListView's query with the current filterSearch, so the position
            // indexes the same name-ordered rows that were shown.
            if (filterSearch != null) {
                allAreas = new Select()
                        .from(Area.class)
                        .where("(downloadedTurkart = ? or downloadedSkikart = ?) and name like ?", 1, 1, "%" + filterSearch + "%")
                        .orderBy("name")
                        .execute();
            } else {
                allAreas = new Select()
                        .from(Area.class)
                        .where("(downloadedTurkart = ? or downloadedSkikart = ?)", 1, 1)
                        .orderBy("name")
                        .execute();
            }

            // Precondition: the Area table has not changed since the list was drawn, otherwise the
            // position can point at a different area.
            Area area = allAreas.get(position);

            // Saves the area's areaid field, not its database row id, under "areaid". commit is
            // synchronous, so the value is written before MBTileMapActivity starts.
            SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
            SharedPreferences.Editor areaPref = settings.edit();
            areaPref.putInt("areaid", area.areaid);
            areaPref.commit();

            Intent intent = new Intent(getActivity(), MBTileMapActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Same file-and-flag reset as in OfflineAreasFragment, but without the event log or a list
     * reload; callers refresh afterwards. Paths are the external mbtiles folder plus filename with
     * the suffix _ski.mbtiles or _tur.mbtiles.
     */
    public void deleteArea(Area area) {
        // Delete files from storage
        if (area.downloadedSkikart && isFileExists(getActivity().getExternalFilesDir("mbtiles") + "/" + area.filename + "_ski.mbtiles")) {
            deleteFile(getActivity().getExternalFilesDir("mbtiles") + "/" + area.filename + "_ski.mbtiles");
        }
        if (area.downloadedTurkart && isFileExists(getActivity().getExternalFilesDir("mbtiles") + "/" + area.filename + "_tur.mbtiles")) {
            deleteFile(getActivity().getExternalFilesDir("mbtiles") + "/" + area.filename + "_tur.mbtiles");
        }
        // Update in db
        area.isViewed = false;
        // Clearing both flags and saving takes the area out of the downloaded query used by
        // updateListView and onItemClick.
        area.downloadedTurkart = false;
        area.downloadedSkikart = false;
        area.save();
    }

    private boolean isFileExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    private boolean deleteFile(String path) {
        File file = new File(path);
        return file.delete();
    }

    /**
     * If the list's empty view is a TextView, sets the text it shows.
     */
    public void setEmptyText(CharSequence emptyText) {
        // mListView is assigned in updateListView, so this method needs onCreateView to have run
        // first.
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
    public interface onOfflineMapsFragmentInteraction {
        /**
         * The host activity must implement this, as onAttach enforces; it receives a list
         * position.
         */
        public void onOfflineMapsFragmentInteraction(int position);
    }

}
