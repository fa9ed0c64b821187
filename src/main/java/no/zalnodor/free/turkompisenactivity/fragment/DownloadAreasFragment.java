/*
 * Shows the downloadable map areas held in the local ActiveAndroid Area table, refreshes that
 * table from a remote JSON feed, and lets the user pick which map types of an area to download.
 * onCreateView draws the cached list at once and fetches again only when the table is empty or the
 * last stored fetch is over half an hour old. updateAreas inserts or updates each area by areaid
 * inside one transaction, then redraws through updateListView. The search view narrows the list by
 * name. A row click opens a dialog whose checkboxes choose the map types, and its positive button
 * passes them to the activity's MapDownloader after token and Wi-Fi checks.
 */
package no.zalnodor.free.turkompisenactivity.fragment;

import android.app.DownloadManager;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.flurry.android.FlurryAgent;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.zalnodor.free.turkompisenactivity.MainActivity;
import no.zalnodor.free.turkompisenactivity.R;
import no.zalnodor.free.turkompisenactivity.db.Area;
import no.zalnodor.free.turkompisenactivity.util.Connectivity;
import no.zalnodor.free.turkompisenactivity.util.MapDownloader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own SearchView query listener so each typed character refilters the list, and its
 * onClose also redraws the full list.
 */
public class DownloadAreasFragment extends ListFragment implements SearchView.OnQueryTextListener,SearchView.OnCloseListener {

    /**
     * Name of the preferences file whose "updateDate" key holds the epoch millis of the last
     * stored fetch; onCreateView reads it and updateAreas writes it.
     */
    public static final String PREFS_NAME_TRACKING = "UpdateAreaDate";
    /**
     * Map type codes handed to MapDownloader.initDownloadFile, one call per checked box in the
     * download dialog.
     */
    private final static int MAPTYPE_TURKART = 1;
    private final static int MAPTYPE_SKIKART = 2;
    /**
     * Name of the preferences file whose "pro" boolean lets the dialog skip the download token
     * check.
     */
    public static final String INAPP_SUBSCRIPTION = "InAppSubscription";

    /**
     * Set in onCreateOptionsMenu, so it stays null until the options menu has been built.
     */
    public SearchView mSearchView;

    ArrayAdapter<Area> mAdapter;

    private long downloadId;
    private DownloadManager downloadManager;

    /**
     * Kept so the search callbacks, which get no view argument, can redraw the list inside the
     * inflated layout.
     */
    View rootView;

    // The areas in the order updateListView shows them, so a clicked position is its area.
    private List<Area> areas;

    public static DownloadAreasFragment newInstance() {
        return new DownloadAreasFragment();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Draws the list from the database first, so the user sees cached data while a refresh runs in
     * the background.
     */
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_download_areas, container, false);
        // Loads every Area row, custom maps included, only to learn whether the table is empty.
        List<Area> allAreas = new Select().from(Area.class).execute();
        SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME_TRACKING, Context.MODE_PRIVATE);
        long updateDate = settings.getLong("updateDate",0);
        // 1000*60*30 = 1,800,000 ms; with no stored stamp updateDate is 0, so the difference is
        // the whole current time and a fetch always starts.
        int deltaTime = 1000*60*30; //updates every halfhour.
        if(allAreas.size() > 0)
        {
            updateListView(rootView,null);
            if(System.currentTimeMillis()-updateDate > deltaTime)
            {
                updateAreas(rootView);
            }
        }
        else
        {
            // With an empty table there is nothing to draw yet; the list first appears when the
            // response handler calls updateListView.
            updateAreas(rootView);
            Toast toast = Toast.makeText(getActivity(), "Henter tilgjengelige områder...", Toast.LENGTH_LONG);
            toast.show();
        }

        // Without this call onCreateOptionsMenu is never invoked and the search view is not
        // installed.
        setHasOptionsMenu(true);
        return rootView;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_downloadable_areas, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search_downloadable);

        mSearchView = (SearchView) getActivity().findViewById(R.id.action_search_downloadable);
        // The action view of the menu item is the SearchView that the listener and hint below are
        // applied to.
        mSearchView = (SearchView) searchItem.getActionView();
        mSearchView.setIconifiedByDefault(true);
        mSearchView.setOnQueryTextListener(this);
        // No submit button is needed because the list is filtered on every text change.
        mSearchView.setSubmitButtonEnabled(false);
        mSearchView.setQueryHint("Søk etter område");
    }


    @Override
    public boolean onQueryTextChange(String newText) {
        // An empty query becomes the pattern "%%", which matches every name, so clearing the text
        // shows the full list again.
        updateListView(rootView, newText);
        return true;
    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the SearchView's default submit handling in place; filtering has
        // already happened in onQueryTextChange.
        return false;
    }


    @Override
    public boolean onClose() {
        // Returning false lets the SearchView keep its default behaviour of clearing and
        // collapsing after the list is reset.
        updateListView(rootView,null);
        return false;
    }



    /**
     * Sends an asynchronous GET to the areas_url resource; all database and preference work
     * happens in the response callbacks, not in this method.
     */
    public void updateAreas(final View rootView)
    {
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(getString(R.string.areas_url), new AsyncHttpResponseHandler() {



            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
            {
                // The fragment may have been detached before the response arrives; without an
                // activity there is no context for the toast.
                if (getActivity() == null) return;
                Toast toast = Toast.makeText(getActivity(), "Fikk ikke oppdatert områdene.", Toast.LENGTH_LONG);
                toast.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response)
            {
                // Same guard as in onFailure: the parsing below needs getActivity() for display
                // metrics and preferences.
                if (getActivity() == null) return;
                try
                {

                    // The body must be a JSON object with an "areas" array; numeric fields arrive
                    // as strings and are parsed below, so a malformed number throws
                    // NumberFormatException.
                    JSONObject offlineAreas= new JSONObject(new String(response,"UTF-8"));
                    JSONArray areas = (JSONArray) offlineAreas.get("areas");

                    // All rows of one response are written in one transaction; if any entry
                    // throws, the finally block ends it without setTransactionSuccessful and every
                    // row written in this pass is rolled back.
                    ActiveAndroid.beginTransaction();
                    try
                    {
                        for(int i=0;i<areas.length();i++)
                        {
                            JSONObject area = areas.getJSONObject(i);
                            int areaid = Integer.parseInt(area.getString("areaid"));
                            String filename = area.getString("filename");
                            String name = (String) area.get("name");
                            double lon = Double.parseDouble(area.getString("lon"));
                            double lat = Double.parseDouble(area.getString("lat"));
                            double minLon = Double.parseDouble(area.getString("minLon"));
                            double minLat = Double.parseDouble(area.getString("minLat"));
                            double maxLon = Double.parseDouble(area.getString("maxLon"));
                            double maxLat = Double.parseDouble(area.getString("maxLat"));
                            String description = area.getString("description");
                            String updated = area.getString("updated");

                            // GET INFORMATION FROM SCREEN
                            DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
                            // density is a scale factor relative to 160 dpi: density 2.0 gives
                            // 320, above 300, so "size_highdef" is used; density 1.5 gives 240, so
                            // "size" is used.
                            int dpi = (int) (DisplayMetrics.DENSITY_DEFAULT * metrics.density);
                            int size;
                            if(dpi<=300)
                                size = Integer.parseInt(area.getString("size"));
                            else
                                size = Integer.parseInt(area.getString("size_highdef"));

                            // Looks up the row by areaid; an existing row gets only its size, date
                            // and description refreshed, so its name, file, bounds and download
                            // flags stay as they were.
                            Area dbArea = new Select().from(Area.class).where("areaid = ?", areaid).executeSingle();
                            if(dbArea!=null) //existing item
                            {
                                dbArea.size = size;
                                dbArea.date = updated;
                                dbArea.description = description;
                                dbArea.save();
                            }
                            else //new data
                            {
                                // Areas not yet in the table are inserted with every field from
                                // the feed.
                                Area newDBArea = new Area(areaid,name,filename,lat,lon,size,minLat,minLon,maxLat,maxLon,"");
                                newDBArea.date = updated;
                                newDBArea.description = description;
                                newDBArea.save();

                            }

                        }

                        ActiveAndroid.setTransactionSuccessful();
                    }
                    finally
                    {
                        ActiveAndroid.endTransaction();
                    }

                    // The stamp is written only once a fetch is stored, so the half-hour window
                    // counts from the last successful update.
                    SharedPreferences settingsTracking = getActivity().getSharedPreferences(PREFS_NAME_TRACKING, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editorTracking = settingsTracking.edit();
                    editorTracking.putLong("updateDate", System.currentTimeMillis());
                    editorTracking.commit();
                }
                catch (JSONException | NumberFormatException e)
                {
                    e.printStackTrace();
                    Toast toast = Toast.makeText(getActivity(), "Fikk ikke oppdatert områdene.", Toast.LENGTH_LONG);
                    toast.show();
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                // Runs after both a successful parse and a caught JSON, number or encoding error, so
                // the list always shows whatever the table holds.
                updateListView(rootView,null);


            }
        });
    }

    /**
     * Requeries the table on each call and replaces both the adapter and the areas field, so row
     * positions and areas stay in step; only rows with isCustomMap = 0 are listed, sorted by name.
     */
    public void updateListView(View rootView, String search)
    {
        String[] from=new String[] {"name","date","filesize"};
        int[] to=new int[] {R.id.name,R.id.date,R.id.filesize};

        ListView lv = (ListView) rootView.findViewById(android.R.id.list);
        // Called on every redraw, so the list view stays registered for context menus after each
        // refresh.
        registerForContextMenu(lv);

        List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();

        if(search!=null)
        {
            // The search text is bound as a LIKE pattern: "ber" becomes "%ber%" and matches any
            // name containing it; SQLite LIKE ignores ASCII case, and a typed % or _ acts as a
            // wildcard.
            areas = new Select().from(Area.class).where("isCustomMap = ? and name like ?",0,"%"+search+"%").orderBy("name").execute();
        }
        else
            areas = new Select().from(Area.class).where("isCustomMap = ?",0).orderBy("name").execute();

        int s = areas.size();
        // Each map uses the keys listed in from, so SimpleAdapter puts the name, date and size
        // texts into the matching views of areas_row.
        for(int i=0;i<areas.size();i++)
        {
            System.out.println(areas.get(i).name);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("name", areas.get(i).name);
            map.put("date", "Oppdatert sist: "+areas.get(i).date);
            // The stored size is shown as a whole number of megabytes, for example 120 becomes
            // "120 mb".
            map.put("filesize", Integer.toString(areas.get(i).size)+" mb");
            fillMaps.add(map);
        }

        SimpleAdapter adapter = new SimpleAdapter(getActivity(), fillMaps, R.layout.areas_row, from, to);
        lv.setAdapter(adapter);

    }



    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {

        final Area area = areas.get(position);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.WhiteBackgroundAlert);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View rootView = inflater.inflate(R.layout.download_dialog,null);

        ImageView view = (ImageView) rootView.findViewById(R.id.map);


        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        int dpi = (int) (DisplayMetrics.DENSITY_DEFAULT * metrics.density);

        if (dpi>200)
        {
        }

        final CheckBox checkBoxTurkart = (CheckBox) rootView.findViewById(R.id.checkBox_turkart);
        final CheckBox checkBoxSkikart = (CheckBox) rootView.findViewById(R.id.checkBox_skikart);
        // The label treats each map type as half the area's size: with size 120, both boxes
        // checked gives 120, one gives 60, none gives 0; integer division turns 125 into 62.
        checkBoxTurkart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView size = (TextView) rootView.findViewById(R.id.size);
                if(checkBoxSkikart.isChecked() && ((CheckBox) v).isChecked())
                    size.setText("Området er på "+area.size+" mb");
                else if(checkBoxSkikart.isChecked() && !((CheckBox) v).isChecked())
                    size.setText("Området er på "+area.size/2+" mb");
                else if(!checkBoxSkikart.isChecked() && ((CheckBox) v).isChecked())
                    size.setText("Området er på "+area.size/2+" mb");
                else if(!checkBoxSkikart.isChecked() && !((CheckBox) v).isChecked())
                    size.setText("Området er på 0 mb");
            }
        });

        // Mirror of the other listener with the roles of the two boxes swapped, so both clicks
        // lead to the same label.
        checkBoxSkikart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView size = (TextView) rootView.findViewById(R.id.size);
                if(checkBoxTurkart.isChecked() && ((CheckBox) v).isChecked())
                    size.setText("Området er på "+area.size+" mb");
                else if(checkBoxTurkart.isChecked() && !((CheckBox) v).isChecked())
                    size.setText("Området er på "+area.size/2+" mb");
                else if(!checkBoxTurkart.isChecked() && ((CheckBox) v).isChecked())
                    size.setText("Området er på "+area.size/2+" mb");
                else if(!checkBoxTurkart.isChecked() && !((CheckBox) v).isChecked())
                    size.setText("Området er på 0 mb");
            }
        });

        TextView header = (TextView) rootView.findViewById(R.id.header);
        header.setText(area.name);
        TextView description = (TextView) rootView.findViewById(R.id.description);
        description.setText(area.description);
        TextView size = (TextView) rootView.findViewById(R.id.size);
        // This initial label shows the full size; it is halved below when a box is cleared, and
        // changes again when a box is clicked.
        size.setText("Området er på "+area.size+" mb");
        // Add the buttons

        String positiveButton = "";

        // When both types are on the device the button updates them; otherwise the box of the one
        // type already downloaded is cleared so only the missing type is preselected.
        if(area.downloadedTurkart&&area.downloadedSkikart)
            positiveButton = "Oppdater";
        else
        {
            if(area.downloadedTurkart)
                checkBoxTurkart.setChecked(false);
            else if(area.downloadedSkikart)
                checkBoxSkikart.setChecked(false);
            // With one type already present, the preselected download is the other half, so the
            // label is halved; for size 120 it reads 60.
            if(area.downloadedTurkart || area.downloadedSkikart)
                size.setText("Området er på "+area.size/2+" mb");
            positiveButton = "Last ned";
        }
        // isPro is read once when the dialog is built and captured by the button handler below.
        SharedPreferences settings = getActivity().getSharedPreferences(INAPP_SUBSCRIPTION, 0);
        boolean isPro = settings.getBoolean("pro", false);

        if(!isPro && !(area.downloadedTurkart&&area.downloadedSkikart))
        {
            List<Area> downloadedTurkartAreas = new Select().from(Area.class).where("downloadedTurkart = ?", 1).orderBy("name").execute();
            List<Area> downloadedSkikartAreas = new Select().from(Area.class).where("downloadedSkikart = ?", 1).orderBy("name").execute();
        }
        builder
                .setView(rootView)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        List<Area> downloadedTurkartAreas = new Select().from(Area.class).where("downloadedTurkart = ?", 1).orderBy("name").execute();
                        List<Area> downloadedSkikartAreas = new Select().from(Area.class).where("downloadedSkikart = ?", 1).orderBy("name").execute();

                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(DownloadAreasFragment.this.getActivity());

                        // The default of 1 applies when no token count has been stored, so a user
                        // who is not pro can still download.
                        int currentDownloadTokens = settings.getInt("downloadTokens",1);
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("currentDownloadTokens", Integer.toString(currentDownloadTokens));
                        // Logs an analytics event carrying the token count at the moment of the
                        // click.
                        FlurryAgent.logEvent("DOWNLOAD_MAP",params);

                        // A user who is not pro and has no tokens left gets the purchase dialog,
                        // and nothing is downloaded.
                        if(!isPro && currentDownloadTokens<=0)
                        {
                            ((MainActivity) DownloadAreasFragment.this.getActivity()).showPurchaseDialog();
                        }
                        else
                        {
                            SharedPreferences myPreference = PreferenceManager.getDefaultSharedPreferences(DownloadAreasFragment.this.getActivity());
                            // When the Wi-Fi-only preference is off (its default), downloads start
                            // over any connection.
                            boolean download_wlan_toggle = myPreference.getBoolean("pref_download_connectionType", false);
                            if (!download_wlan_toggle) {
                                MapDownloader mapDownloader = ((MainActivity) getActivity()).getMapDownloader();
                                // Each checked box queues one download, ski map before hiking map;
                                // with neither box checked nothing is queued.
                                if(checkBoxSkikart.isChecked())
                                    mapDownloader.initDownloadFile(area , MAPTYPE_SKIKART,DownloadAreasFragment.this.getActivity());
                                if(checkBoxTurkart.isChecked())
                                    mapDownloader.initDownloadFile(area , MAPTYPE_TURKART,DownloadAreasFragment.this.getActivity());
                            }
                            else {
                                // With the Wi-Fi-only preference on, the download starts at once
                                // only on a Wi-Fi connection; otherwise the user is asked first.
                                if (myPreference.getBoolean("pref_download_connectionType", true) && Connectivity.isConnectedWifi(DownloadAreasFragment.this.getActivity())) {
                                    MapDownloader mapDownloader = ((MainActivity) getActivity()).getMapDownloader();
                                    if(checkBoxSkikart.isChecked())
                                        mapDownloader.initDownloadFile(area , MAPTYPE_SKIKART,DownloadAreasFragment.this.getActivity());
                                    if(checkBoxTurkart.isChecked())
                                        mapDownloader.initDownloadFile(area , MAPTYPE_TURKART,DownloadAreasFragment.this.getActivity());
                                } else
                                {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(DownloadAreasFragment.this.getActivity(),R.style.WhiteBackgroundAlert);
                                    builder.setMessage(R.string.download_warning_no_wifi);
                                    builder.setTitle(R.string.download_warning_no_wifi_title);
                                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                                    // Confirming queues the same downloads as the Wi-Fi path,
                                    // using the checkbox states at the moment of this click.
                                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            MapDownloader mapDownloader = ((MainActivity) getActivity()).getMapDownloader();
                                            if(checkBoxSkikart.isChecked())
                                                mapDownloader.initDownloadFile(area , MAPTYPE_SKIKART,DownloadAreasFragment.this.getActivity());
                                            if(checkBoxTurkart.isChecked())
                                                mapDownloader.initDownloadFile(area , MAPTYPE_TURKART,DownloadAreasFragment.this.getActivity());
                                        }
                                    });
                                    builder.create().show();
                                }
                            }
                        }

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        // Create the AlertDialog
        builder.create();
        // show() builds the dialog from the builder and displays it.
        builder.show();


    }


    /**
     * True only when external storage is mounted read-write; MEDIA_MOUNTED_READ_ONLY counts as
     * absent.
     */
    public static boolean isSdPresent() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Multiplies as long before dividing so large volumes do not overflow int: 1,000,000 blocks of
     * 4096 bytes is 4,096,000,000 bytes, which divided by 1,048,576 gives 3906 MB after integer
     * truncation.
     */
    public static long getAvailableSpaceInMB()
    {
        long availableSpace = -1L;
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        availableSpace = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        return availableSpace/(1024L*1024);
    }

    /**
     * Writable only in the MEDIA_MOUNTED state; every other state returns false.
     */
    public boolean isExternalStorageWritable()
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            return true;
        }
        return false;
    }
    /**
     * Also accepts read-only mounts, since reading needs no write access.
     */
    public boolean isExternalStorageReadable()
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            return true;
        }
        return false;
    }


    /**
     * fileName is used as a path as given, relative to the process working directory when it is
     * not absolute.
     */
    private boolean isFileExists(String fileName)
    {
        File file = new File(fileName);
        return file.exists();
    }
    /**
     * Returns false when nothing was deleted, such as when the file does not exist.
     */
    private boolean deleteFile(String fileName)
    {
        File file = new File(fileName);
        return file.delete();
    }
}
