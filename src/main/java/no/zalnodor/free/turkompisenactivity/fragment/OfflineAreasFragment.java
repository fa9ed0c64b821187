/*
 * Lists the areas whose Turkart or Skikart map is flagged as downloaded in the database, filters
 * them by name, opens one, or deletes its files. updateListView is the one place that queries Area
 * rows. It rebuilds the SimpleAdapter rows and the offlineAreas list in the same order, so the
 * click, context menu and row-colouring code can use a list position as an index into
 * offlineAreas. Typing in the search view re-runs updateListView with the text, and deleting an
 * area clears its flags and reloads the unfiltered list. Opening an area saves its id to shared
 * preferences, then shows the offline map fragment, or offers a new download when neither tile
 * file is on disk.
 */
package no.zalnodor.free.turkompisenactivity.fragment;

import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import no.zalnodor.free.turkompisenactivity.MainActivity;
import no.zalnodor.free.turkompisenactivity.R;
import no.zalnodor.free.turkompisenactivity.db.Area;
import no.zalnodor.free.turkompisenactivity.util.MapDownloader;

public class OfflineAreasFragment extends ListFragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener{

    public static final String INAPP_SUBSCRIPTION = "InAppSubscription";
    public static final String PREFS_NAME = "offlineAreaPrefs";
    /**
     * Map type codes passed to MapDownloader.initDownloadFile when the maps of an area are
     * requested again.
     */
    private static final int MAPTYPE_TURKART = 1;
    private static final int MAPTYPE_SKIKART = 2;

    private View rootView;
    ArrayAdapter<Area> mAdapter;
    /**
     * Areas currently shown, in row order. updateListView rebuilds it, and the other methods index
     * it by list position.
     */
    List<Area> offlineAreas = new ArrayList<Area>();
    public SearchView mSearchView;

    public OfflineAreasFragment() {
        // Required empty public constructor
    }

    public static OfflineAreasFragment newInstance() {
        return new OfflineAreasFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because the search callbacks and deleteArea later rebuild the list
        // through it.
        rootView = inflater.inflate(R.layout.fragment_download_areas, container, false);
        ListView lv = (ListView) rootView.findViewById(android.R.id.list);
        // Registering the list lets a long press open area_context_menu, which
        // onContextItemSelected handles.
        registerForContextMenu(lv);
        updateListView(rootView, null);
        setHasOptionsMenu(true);

        // A separate query over all areas, used only to decide on the empty-state dialog;
        // updateListView above has already filled the list. The dialog appears when no row has
        // either download flag set, which includes an empty table.
        List<Area> areas = new Select().from(Area.class).execute();
        boolean noOfflineAreas = true;
        for (int i=0; i < areas.size(); i++) {
            if(areas.get(i).downloadedTurkart || areas.get(i).downloadedSkikart) {
                noOfflineAreas = false;
            }
        }

        if (noOfflineAreas) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.WhiteBackgroundAlert);
            builder.setTitle("Ingen områder");
            builder.setIcon(R.drawable.location);
            builder.setMessage("Du har ikke lastet ned noen offline kart ennå. Du kan gjøre det under \"Nedlastinger\" i menyen eller \"Lagre kart\" fra hovedkartet. ")
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        // OK only dismisses the dialog.
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }


        return rootView;
    }


    /**
     * Rebuilds the list from the database, ordered by name. A non-null search is wrapped as a LIKE
     * pattern, so "fjell" becomes "%fjell%" and matches any name containing it; null returns every
     * area.
     */
    public void updateListView(View rootView, String search) {
        String[] from = new String[] {"name","date","filesize"};
        int[] to = new int[] {R.id.name,R.id.date,R.id.filesize};

        ListView lv = (ListView) rootView.findViewById(android.R.id.list);
        List<HashMap<String,String>> fillMaps = new ArrayList<HashMap<String, String>>();

        List<Area> areas;
        if (search != null) {
            areas = new Select()
                    .from(Area.class)
                    .where("name like ?", "%" + search + "%")
                    .orderBy("name")
                    .execute();
        } else {
            areas = new Select().from(Area.class).orderBy("name").execute();
        }

        // offlineAreas and fillMaps must grow in step. Each kept area is appended to both in the
        // same iteration, so adapter row i always shows offlineAreas.get(i).
        offlineAreas.clear();
        for (int i=0; i < areas.size(); i++) {
            // Vise bare områder med nedlastet kart
            if(areas.get(i).downloadedTurkart || areas.get(i).downloadedSkikart) {
                offlineAreas.add(areas.get(i));

                HashMap<String,String> map = new HashMap<String, String>();
                map.put("name", areas.get(i).name);
                map.put("date", "Oppdatert sist: " + areas.get(i).date);
                // Size is shown as text in whole megabytes, e.g. size 120 gives "120 mb".
                map.put("filesize", Integer.toString(areas.get(i).size)+" mb");
                fillMaps.add(map);
            }
        }

        // Anonymous subclass used only to recolour rows; the parent getView binds the text from
        // fillMaps.
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), fillMaps, R.layout.areas_downloaded_row, from, to) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                // Uses the offlineAreas/fillMaps alignment to find the Area behind this row; areas
                // with isViewed false get a red name and date.
                Area area = offlineAreas.get(position);

                // Highlight downloaded areas that have not been viewed yet
                if (!area.isViewed && (area.downloadedTurkart || area.downloadedSkikart)) {
                    TextView tv = (TextView)row.findViewById(R.id.name);
                    tv.setTextColor(Color.RED);
                    TextView date = (TextView)row.findViewById(R.id.date);
                    date.setTextColor(Color.RED);
                }
                return row;
            }
        };
        lv.setAdapter(adapter);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.area_context_menu, menu);
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean selection = true;
        // The menu info carries the long-pressed row position, which indexes offlineAreas.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.delete_area:
                Area area = offlineAreas.get(info.position);
                // deleteArea also reloads the list, so the toast reads the name from the Area
                // object already in hand.
                deleteArea(area);
                Toast.makeText(getActivity(), area.name + " er slettet", Toast.LENGTH_LONG).show();
                break;
            default:
                // Items not handled here fall through to the default fragment handling.
                selection = super.onContextItemSelected(item);
                break;
        }
        return selection;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_offline_areas, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search_downloadable);

        mSearchView = (SearchView) getActivity().findViewById(R.id.action_search_downloadable);
        // The search item's action view is the SearchView the user types in; setting this fragment
        // as its listener routes text changes to onQueryTextChange.
        mSearchView = (SearchView) searchItem.getActionView();

        mSearchView.setIconifiedByDefault(true);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setSubmitButtonEnabled(false);
        mSearchView.setQueryHint("Søk etter område");
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every change reloads the list, including clearing the text; an empty string gives the
        // pattern "%%", which matches every name.
        updateListView(rootView, newText);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView, since filtering already happens on each
        // change.
        return false;
    }

    @Override
    public boolean onClose() {
        updateListView(rootView, null);
        // Returning false keeps the SearchView's default close behaviour after the unfiltered
        // reload.
        return false;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        final Area area = offlineAreas.get(position);

        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard that the search view may have opened, before a dialog or the map
        // fragment appears.
        imm.hideSoftInputFromWindow(l.getWindowToken(), 0);

        // Stores the chosen area's areaid under "areaid" in offlineAreaPrefs. commit writes
        // synchronously, so the value is saved before the branch below runs.
        SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor areaPref = settings.edit();
        areaPref.putInt("areaid", area.areaid);
        areaPref.commit();

        // Checks the files on disk, not the database flags. For filename "oslo" it looks for
        // oslo_ski.mbtiles and oslo_tur.mbtiles in the app's external mbtiles folder, and offers a
        // download only when both are missing.
        if(!isFileExists(getActivity().getExternalFilesDir("mbtiles") + "/" + area.filename + "_ski.mbtiles") && !isFileExists(getActivity().getExternalFilesDir("mbtiles") + "/" + area.filename + "_tur.mbtiles") ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.WhiteBackgroundAlert);
            builder.setMessage(R.string.area_is_gone)
                    .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Download file
                            MapDownloader mapDownloader = ((MainActivity)getActivity()).getMapDownloader();
                            // Both map types are requested, whichever flags the area had.
                            mapDownloader.initDownloadFile(area, MAPTYPE_TURKART, getActivity());
                            mapDownloader.initDownloadFile(area, MAPTYPE_SKIKART, getActivity());
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // Otherwise the offline map fragment replaces this one in R.id.container. No back
            // stack entry is added, so Back does not pop this transaction.
            OfflineMapFragment offlineMapFragment = OfflineMapFragment.newInstance();
            getActivity().getFragmentManager().beginTransaction()
                    .replace(R.id.container, offlineMapFragment, "offlineMapFragment")
                    .commit();
        }
    }

    /**
     * Removes an area's tile files and clears its state. A file is deleted only when its matching
     * flag is set and the file exists, and the result of delete is not checked. isViewed is
     * cleared along with both flags, and save persists all three. The reload that follows uses no
     * filter, so any active search text stops applying.
     */
    public void deleteArea(Area area) {
        FlurryAgent.logEvent("DELETE_AREA");
        // Delete files from storage
        if(area.downloadedSkikart && isFileExists(getActivity().getExternalFilesDir("mbtiles") + "/" + area.filename + "_ski.mbtiles")) {
            deleteFile(getActivity().getExternalFilesDir("mbtiles") + "/" + area.filename + "_ski.mbtiles");
        }
        if(area.downloadedTurkart && isFileExists(getActivity().getExternalFilesDir("mbtiles") + "/" + area.filename + "_tur.mbtiles")) {
            deleteFile(getActivity().getExternalFilesDir("mbtiles") + "/" + area.filename + "_tur.mbtiles");
        }
        // Update in db
        area.isViewed = false;
        area.downloadedTurkart = false;
        area.downloadedSkikart = false;
        area.save();

        updateListView(rootView, null);
    }

    /**
     * Both file helpers take full paths built from getExternalFilesDir("mbtiles") plus the area's
     * file name and suffix.
     */
    private boolean isFileExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    private boolean deleteFile(String path) {
        File file = new File(path);
        return file.delete();
    }

}
