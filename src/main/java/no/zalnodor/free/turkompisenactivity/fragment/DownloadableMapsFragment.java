package no.zalnodor.free.turkompisenactivity.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import no.zalnodor.free.turkompisenactivity.R;
import no.zalnodor.free.turkompisenactivity.adapter.DownloadableMapAdapter;
import no.zalnodor.free.turkompisenactivity.db.Area;
import no.zalnodor.free.turkompisenactivity.util.DownloadableMap;

/**
 * A fragment listing the areas that can be downloaded, custom maps left out.
 */
public class DownloadableMapsFragment extends Fragment implements AdapterView.OnItemClickListener {

    private OnDownloadableMapsFragmentInteraction mListener;

    /**
     * The fragment's ListView/GridView.
     */
    private AbsListView mListView;

    /**
     * The areas shown, in list order, so a click position maps to its area.
     */
    private List<Area> areas;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public DownloadableMapsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_downloadable_maps, container, false);

        mListView = (AbsListView) view.findViewById(R.id.downloadable_maps_list);
        mListView.setEmptyView(view.findViewById(R.id.downloadable_maps_empty));
        mListView.setOnItemClickListener(this);

        updateListView();

        return view;
    }

    public void updateListView() {
        // Booleans are stored as integers, so 0 binds "not a custom map".
        areas = new Select()
                .from(Area.class)
                .where("isCustomMap = ?", 0)
                .orderBy("name")
                .execute();

        List<DownloadableMap> downloadableMapData = new ArrayList<DownloadableMap>(areas.size());
        for (int i = 0; i < areas.size(); i++) {
            Area area = areas.get(i);
            downloadableMapData.add(new DownloadableMap(area.getId(), area.name, area.imageOneUrl, area.overviewMap, area.description, false));
        }

        // false: plain map cards, without the offline list's delete, open and "new" controls.
        mListView.setAdapter(new DownloadableMapAdapter(getActivity(), R.layout.fragment_downloadable_maps_row, downloadableMapData, false));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnDownloadableMapsFragmentInteraction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnDownloadableMapsFragmentInteraction");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Open the download page of the selected area
        if (null != mListener) {
            mListener.onDownloadableMapSelected(areas.get(position).areaid);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment; the activity opens the selected area's download page.
     */
    public interface OnDownloadableMapsFragmentInteraction {
        public void onDownloadableMapSelected(int areaid);
    }

}
