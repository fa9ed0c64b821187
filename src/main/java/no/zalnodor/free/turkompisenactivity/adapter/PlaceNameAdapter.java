/*
 * Fills each list row with one PlaceName: its name as title, a line built from its type or result
 * kind plus kommune and fylke, and an icon chosen by type. getView inflates the row layout only
 * when no recycled view is given. It caches the three child views in a PlaceNameHolder stored as
 * the view's tag. On every call it rewrites all three, so a reused row keeps nothing from its
 * previous item. The constructor hands the same list to the base adapter and keeps it for direct
 * reads by position.
 */
package no.zalnodor.free.turkompisenactivity.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import no.zalnodor.free.turkompisenactivity.R;
import no.zalnodor.free.turkompisenactivity.util.PlaceName;

public class PlaceNameAdapter extends ArrayAdapter<PlaceName> {
	int layoutResId;
	Context context;
	List<PlaceName> data = null;

	public PlaceNameAdapter(Context context, int layoutResourceId, List<PlaceName> data) {
		super(context, layoutResourceId, data);
		this.layoutResId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PlaceNameHolder holder = null;
		
		// The item is read from the constructor's list instead of through getItem, so position
		// must be below that list's size.
		PlaceName placeName = data.get(position);
		if (convertView == null) {
			// The context must be an Activity because it is cast here to get the inflater; any
			// other Context throws ClassCastException when the first row is inflated.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			// Passing parent with false gives the row layout params from the list but leaves
			// attaching the row to the ListView itself.
			convertView = inflater.inflate(layoutResId, parent, false);

			holder = new PlaceNameHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.description = (TextView) convertView.findViewById(R.id.description);
			holder.image = (ImageView) convertView.findViewById(R.id.icon);

			// The holder saved as the tag lets later calls on this view skip the three
			// findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (PlaceNameHolder) convertView.getTag();
		}

		holder.title.setText(placeName.placeName);
		// resultType must not be null here, or equals throws; for an address only kommune and
		// fylke vary, otherwise type leads, so type Foss, kommune A and fylke B give "Foss i A,
		// B".
		if (placeName.resultType.equals("address")) {
			holder.description.setText("Vei i " + placeName.kommune + ", " + placeName.fylke);
		} else {
			holder.description.setText(placeName.type + " i " + placeName.kommune + ", " + placeName.fylke);
		}
		
		// Types are matched exactly, with case counting. A type not in this chain shows no image,
		// also in a reused row.
		if (placeName.type.equals("By")) {
			holder.image.setImageResource(R.drawable.city_gray);
		} else if (placeName.type.equals("Tettsted") || placeName.type.equals("Tettbebyggelse")) {
			holder.image.setImageResource(R.drawable.suburb_gray);
		} else if (placeName.type.equals("Skole")) {
			holder.image.setImageResource(R.drawable.school_gray);
		} else if (placeName.type.equals("Flyplass")) {
			holder.image.setImageResource(R.drawable.airport_gray);
		} else if (placeName.type.equals("Serveringssted")) {
			holder.image.setImageResource(R.drawable.cafe_gray);
		} else if (placeName.type.equals("Foss")) {
			holder.image.setImageResource(R.drawable.waterfall_gray);
		} else if (placeName.type.equals("Bru")) {
			holder.image.setImageResource(R.drawable.bridge_gray);
		} else if (placeName.type.equals("Kirke")) {
			holder.image.setImageResource(R.drawable.church_gray);
		} else if (placeName.type.equals("Fjell")) {
			holder.image.setImageResource(R.drawable.mountain_gray);
		} else if (placeName.type.equals("Barnehage")) {
			holder.image.setImageResource(R.drawable.kindergarden_gray);
		} else if (placeName.type.equals("Myr")) {
			holder.image.setImageResource(R.drawable.wetland_gray);
		} else if (placeName.type.equals("Skogområde") || placeName.type.equals("Skogholt")) {
			holder.image.setImageResource(R.drawable.forest_gray);
		} else if (placeName.type.equals("Vann") || placeName.type.equals("Tjern") || placeName.type.equals("Innsjø") || placeName.type.equals("Pytt")) {
			holder.image.setImageResource(R.drawable.lake_gray);
		} else if (placeName.type.equals("Betjent hytte") || placeName.type.equals("Selvbetjent hytte") || placeName.type.equals("Ubetjent hytte") || placeName.type.equals("Koie") || placeName.type.equals("Utleiehytte")) {
			holder.image.setImageResource(R.drawable.cabin_gray);
		} else {
			holder.image.setImageDrawable(null);
		}
		
		return convertView;
	}

	/**
	 * Holds the three child views of one inflated row, attached as that row's tag.
	 */
	static class PlaceNameHolder {
		ImageView image;
		TextView title;
		TextView description;
	}

}
