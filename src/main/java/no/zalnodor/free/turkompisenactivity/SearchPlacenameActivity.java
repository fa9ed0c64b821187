/*
 * Shows place-name search results in a list and opens the map at the place the user taps. The
 * activity only hosts PlaceholderFragment. When its view is created, the fragment reads the query
 * from an ACTION_SEARCH intent and builds a request URL from the search_url resource. While an
 * offline map is marked active in the "OfflineMapInfo" preferences, it adds that map's bounds to
 * the URL. JsonAsyncTask fetches and parses the JSON off the main thread, and onPostExecute fills
 * menuCursor with one row per place, or a single no-result row. onListItemClick reads coordinates
 * and zoom back from that same cursor, so it depends on the search having finished.
 */
package no.zalnodor.free.turkompisenactivity;

import android.app.ListFragment;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import no.zalnodor.free.turkompisenactivity.util.MercatorTransform;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchPlacenameActivity extends ActionBarActivity {

	/**
	 * Keys of the extras put on the MainActivity intent in onListItemClick.
	 */
	public final static String SEARCH_COORDINATES_LON = "no.zalnodor.zalnodor.SEARCH_COORDINATES_LON";
    public final static String SEARCH_COORDINATES_LAT = "no.zalnodor.zalnodor.SEARCH_COORDINATES_LAT";
    public final static String SEARCH_ZOOM = "no.zalnodor.zalnodor.SEARCH_ZOOM";
    public final static String IS_SEARCH_INTENT = "no.zalnodor.zalnodor.IS_SEARCH_INTENT";
    /**
     * Preferences file read for the "isActive" flag and the offline map's bounding coordinates.
     */
    public final static String PREFS_NAME_OFFLINE_MAP="OfflineMapInfo";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_placename);

        // The toolbar becomes the action bar only when the layout has a view with this id.
        Toolbar toolbar = (Toolbar) findViewById(R.id.round_trip_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Søkeresultat");

		// On recreation the fragment manager restores the fragment, so it is added only the first
		// time.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.fragment_container, new PlaceholderFragment())
					.commit();
		}
	}

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_search_placename, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends ListFragment {
		Context context=getActivity();
        /**
         * Built in onPostExecute and read in onListItemClick; it stays null until the first search
         * finishes.
         */
        MatrixCursor menuCursor;
        SimpleCursorAdapter mAdapter;

		public PlaceholderFragment() {
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(
					R.layout.fragment_search_placename, container, false);
			// Because the search runs from onCreateView, each time the view is recreated the
			// search is sent again.
			handleIntent(getActivity().getIntent());
			return rootView;
		}

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            menuCursor.moveToPosition(position);
            // Columns 4, 5 and 6 are lon, lat and zoom, stored as strings; MatrixCursor parses
            // them when read as numbers.
            double lon = menuCursor.getDouble(4);
            double lat = menuCursor.getDouble(5);
            int zoom = menuCursor.getInt(6);

            // A zoom of -1 marks the no-result row, so tapping it opens nothing.
            if(zoom!=-1) {
                intent.putExtra(IS_SEARCH_INTENT, true);
                intent.putExtra(SEARCH_COORDINATES_LON, lon);
                intent.putExtra(SEARCH_COORDINATES_LAT, lat);
                intent.putExtra(SEARCH_ZOOM, zoom);
                startActivity(intent);
            }
        }

        private void handleIntent(Intent intent) {
            // Only ACTION_SEARCH intents start a search; otherwise the list stays empty.
            if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                String query = intent.getStringExtra(SearchManager.QUERY);
                try {
                    doSearch(query);
                 } catch (JSONException e) {
                    e.printStackTrace();
                 }
            }
        }

        private void doSearch(String queryStr) throws JSONException {
            String query=null;

            try {
                // Trimmed, then percent-encoded as UTF-8 so that spaces and letters such as "ø"
                // can go in the query string.
                query = URLEncoder.encode(queryStr.trim(), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }


            SharedPreferences offlineMapDetails = getActivity().getSharedPreferences(PREFS_NAME_OFFLINE_MAP, Context.MODE_PRIVATE);
            // When the flag is absent it reads as false, and the search is not bounded.
            boolean isOfflineMap =offlineMapDetails.getBoolean("isActive", false);

            String lurl;

            if(isOfflineMap) {
                new MercatorTransform();

                // Each bound defaults to 0 when absent. The maximum and minimum latitude go into
                // nordUR and nordLL, and the longitudes into ostUR and ostLL.
                float maxLat = offlineMapDetails.getFloat("maxLat", 0);
                float minLat = offlineMapDetails.getFloat("minLat", 0);
                float maxLon = offlineMapDetails.getFloat("maxLon", 0);
                float minLon = offlineMapDetails.getFloat("minLon", 0);
                lurl = getString(R.string.search_url)+"?query="+query+"&nordUR="+Float.toString(maxLat)+"&nordLL="+Float.toString(minLat)+"&ostUR="+Float.toString(maxLon)+"&ostLL="+Float.toString(minLon);
                Log.d("Søk - ", lurl);
            }
            else {
                lurl = getString(R.string.search_url)+"?query="+query;
            }

            JsonAsyncTask jsonAsyncTask = new JsonAsyncTask();
            // The request runs on a background thread, and the result reaches onPostExecute on the
            // main thread.
            jsonAsyncTask.execute(lurl);
        }

        public class JsonAsyncTask extends AsyncTask<String, String, JSONObject> {


            InputStream inputStream = null;
            String result = "";
            JSONArray jsonArray = null;

            @Override
            protected JSONObject doInBackground(String... urls) {
                String url = urls[0];
                String jresult = "";

                JSONObject jsonObject = null;
                // A network failure is logged and leaves jresult empty. The JSONObject constructor
                // then throws on the empty text, so the task returns null.
                try {
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpGet httpGet = new HttpGet(url);
                    HttpResponse response = httpclient.execute(httpGet);
                    jresult = EntityUtils.toString(response.getEntity(), "utf-8");
                    httpclient.getConnectionManager().shutdown();
                }
                catch(UnsupportedEncodingException e1) {
                    Log.e("UnsupportedEncodingException", e1.toString());
                    e1.printStackTrace();
                }
                catch(ClientProtocolException e2) {
                    Log.e("ClientProtocolException", e2.toString());
                    e2.printStackTrace();
                }
                catch(IllegalStateException e3) {
                    Log.e("IllegalStateException", e3.toString());
                    e3.printStackTrace();
                }
                catch(IOException e4) {
                    Log.e("IOException", e4.toString());
                    e4.printStackTrace();
                }
                try {
                    jsonObject = new JSONObject(jresult);
                }
                catch(Exception e) {

                }

                return jsonObject;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                // Once the fragment is detached, getActivity() is null and the result is dropped.
                if (getActivity() == null) return;
                // -----build a Cursor containing menu data-----
                String[] menuCols = { "_id", "icon", "name", "description", "lon", "lat", "zoom"};
                // The first four columns are paired by index with these view ids; lon, lat and
                // zoom are kept only for onListItemClick.
                int[] to = { 0, R.id.icon, R.id.title, R.id.description };

                //  MatrixCursor takes column names ...
                menuCursor = new MatrixCursor(menuCols);
                // Android can manage its cursors if you let it
                getActivity().startManagingCursor(menuCursor);
                try {
                    JSONObject entry;
                    // A null or malformed response throws here or in the loop. The catch then
                    // adds one no-result row if no row was added before.
                    JSONObject sokRes = (JSONObject) jsonObject.get("sokRes");

                    JSONArray stedsnavn = (JSONArray) sokRes.get("stedsnavn");
                    for(int i = 0; i<stedsnavn.length(); ++i) {

                        entry = stedsnavn.getJSONObject(i);
                        // The cast expects string values. Any value of another type throws into
                        // the catch below, which keeps the rows already added.
                        String lat = (String)entry.get("nord");
                        String lon = (String)entry.get("aust");
                        // toString accepts the zoom whether the JSON holds it as a number or as a
                        // string.
                        String zoom = entry.get("zoom").toString();

                        String kommunenavn = (String)entry.get("kommunenavn");
                        String fylkesnavn = (String)entry.get("fylkesnavn");

                        // For example, navnetype "By", kommunenavn "Oslo" and fylkesnavn "Oslo"
                        // give " (By i Oslo, Oslo)".
                        String description = " (" +entry.get("navnetype")+ " i " +kommunenavn+", " + fylkesnavn + ")";

                        String name = (String)entry.get("stedsnavn");

                        // The loop index serves as the _id column the list adapter needs.
                        menuCursor.addRow( new Object[] { i, R.drawable.ic_action_place, name, description, lon, lat, zoom } );
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                    SharedPreferences offlineMapDetails = getActivity().getSharedPreferences(PREFS_NAME_OFFLINE_MAP, Context.MODE_PRIVATE);
                    boolean isOfflineMap =offlineMapDetails.getBoolean("isActive", false);

                    // The no-result row is added only when no place row was added before the
                    // failure. Its "-1" values make onListItemClick ignore a tap on it.
                    if(menuCursor.getCount() == 0) {
                        // The message differs depending on whether the search was limited to the
                        // offline map's bounds.
                        if(isOfflineMap)
                            menuCursor.addRow( new Object[] { 0, R.drawable.ic_action_cancel, "", getString(R.string.search_offline_no_result), "-1", "-1", "-1" } );
                        else
                            menuCursor.addRow( new Object[] { 0, R.drawable.ic_action_cancel, "", getString(R.string.search_no_result), "-1", "-1", "-1" } );
                    }

                }

                // -----CursorAdapter is the bridge from Cursor to ListView-----
                final SimpleCursorAdapter menuItems =
                        new SimpleCursorAdapter(getActivity(), R.layout.search_result, menuCursor, menuCols, to);
                // -----let the user see something-----
                setListAdapter(menuItems);
            }
        }
    }
}
