package no.zalnodor.free.turkompisenactivity;

import android.app.Fragment;

import no.zalnodor.free.turkompisenactivity.fragment.OfflineMapFragment;

/**
 * Shows a downloaded offline map. OfflineMapsFragment stores the area under "areaid" in the
 * "offlineAreaPrefs" preferences before it starts this activity, and OfflineMapFragment reads it
 * from there. It is a MainActivity that opens on the offline map instead of the online one, so
 * OfflineMapFragment's cast of its activity to MainActivity holds here too.
 */
public class MBTileMapActivity extends MainActivity {

    @Override
    protected Fragment createStartFragment() {
        return OfflineMapFragment.newInstance();
    }
}
