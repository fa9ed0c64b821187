/*
 * Shows one RoundTrip per row with its climb, a formatted distance and a map image loaded by
 * Picasso, and wires three buttons on each row. Open returns the trip's id to the calling activity
 * as its result and finishes that activity. Download asks in a dialog and, on confirm, copies the
 * trip's route, bounds, start and timing into a new Trips row saved with ActiveAndroid. Rows are
 * recycled through a RoundTripHolder tag, and the listeners are set again on every getView call.
 * Each newly inflated row shows its progress bar until its image callback hides it.
 */
package no.zalnodor.free.turkompisenactivity.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.util.List;
import java.util.Random;

import no.zalnodor.free.turkompisenactivity.R;
import no.zalnodor.free.turkompisenactivity.db.Trips;
import no.zalnodor.free.turkompisenactivity.util.RoundTrip;

public class RoundTripAdapter extends ArrayAdapter<RoundTrip> {
	int layoutResId;
	Context context;
	RoundTrip[] data = null;
	ProgressBar progressBar = null;

	public RoundTripAdapter(Context context, int layoutResourceId, RoundTrip[] data) {
		super(context, layoutResourceId, data);
		this.layoutResId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// data is indexed directly, so position must be below the length of the array given to the
		// base adapter.
		final RoundTrip roundTrip = data[position];
		RoundTripHolder holder = null;

		if (convertView == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			convertView = inflater.inflate(layoutResId, parent, false);

			// Only a newly inflated row has its bar looked up and made visible here; the field is
			// overwritten by each inflation.
			progressBar = (ProgressBar) convertView.findViewById(R.id.map_progressbar);
			progressBar.setVisibility(View.VISIBLE);

			holder = new RoundTripHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.roundTripImage);
			holder.textHeightUp = (TextView) convertView.findViewById(R.id.roundTripHeightUp);
			holder.textDistance = (TextView) convertView.findViewById(R.id.roundTripDistance);
			holder.downloadRoute = (ImageButton) convertView.findViewById(R.id.download);
			holder.favoriteRoute = (ImageButton) convertView.findViewById(R.id.favorite);
			holder.openRoute = (ImageButton) convertView.findViewById(R.id.open);

			convertView.setTag(holder);
		} else {
			holder = (RoundTripHolder) convertView.getTag();
		}

		// Listeners are replaced on every bind because each anonymous listener captures the final
		// roundTrip of the call that created it; without this a recycled row would act on the trip
		// it showed before.
		holder.favoriteRoute.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(context, "Favorite", Toast.LENGTH_SHORT).show();
			}
		});

		holder.openRoute.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The id goes back in the extra roundTripId with RESULT_OK, and finishing the
				// activity delivers it to whatever started it for a result.
				Intent returnIntent = new Intent();
				returnIntent.putExtra("roundTripId", roundTrip.id);
				((Activity) context).setResult(Activity.RESULT_OK, returnIntent);
				((Activity) context).finish();
			}
		});

		holder.downloadRoute.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog view is inflated with no parent and kept final so that onPositive can
				// read its checkbox when the button is pressed.
				final View view = ((Activity) context).getLayoutInflater().inflate(R.layout.download_route_dialog, null);

				new MaterialDialog.Builder(context)
				.title(R.string.dialog_title)
				.customView(view, true)
				.negativeText(R.string.cancel)
				.positiveText(R.string.download_button)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						List<Trips> trips = new Select().from(Trips.class).execute();
						int listId = trips.size();

						// Each confirmed download saves a new row, so confirming twice for the
						// same trip stores two Trips.
						Trips trip = new Trips();
						// randInt(0, 99999) gives a random value from 0 to 99999 inclusive.
						trip.areaid = randInt(0, 99999);
						trip.routeGeom = roundTrip.routeGeometry;
						trip.startPointName = roundTrip.startPointName;
						// Sets the same flag value that the three-argument Trips constructor sets.
						trip.isRoundTrip = true;
						trip.routeProfile = roundTrip.elevation;
						trip.maxLat = roundTrip.maxLat;
						trip.minLat = roundTrip.minLat;
						trip.maxLon = roundTrip.maxLon;
						trip.minLon = roundTrip.minLon;
						trip.startLat = roundTrip.startLat;
						trip.startLon = roundTrip.startLon;
						trip.distance = roundTrip.distance;
						trip.hours = roundTrip.hours;
						trip.minutes = roundTrip.minutes;
						
						trip.save();
						CheckBox includeMap = (CheckBox) view.findViewById(R.id.include_map);
						if (includeMap.isChecked()) {
							
						}
						
						Toast.makeText(context, "Turen er lagret for offline bruk", Toast.LENGTH_SHORT).show();
					}
				}).build().show();
			}
		});

		// heightUp is printed as a whole number with an m suffix, so 320 shows "320 m".
		holder.textHeightUp.setText(Integer.toString(roundTrip.heightUp) + " m");

		String distanceString = "";
		// From 1000 up the value is divided by 1000 and rounded half-up to one decimal, so 2000
		// shows "2.0 km"; below 1000 it goes through Double.toString, so 850 shows "850.0 m".
		if (roundTrip.distance >= 1000) {
			Double truncatedDistance = new BigDecimal(roundTrip.distance / 1000).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
			distanceString = Double.toString(truncatedDistance) + " km";
		} else {
			distanceString = Double.toString(roundTrip.distance) + " m";
		}
		holder.textDistance.setText(distanceString);

		// fit and centerCrop scale the image to the ImageView's measured size and crop the
		// overflow; the bar is looked up again from this row view, so a recycled row passes its
		// own bar.
		Picasso.with(context)
		.load(roundTrip.imageURL)
		.fit()
		.centerCrop()
		.into(holder.image, new ImageLoadedCallback((ProgressBar) convertView.findViewById(R.id.map_progressbar)) {
			// This refers to the bar of this row view, stored in the callback when it was built, so
			// neither a later inflation nor a reused view redirects it. On error the bar stays
			// visible.
			@Override
			public void onSuccess() {
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
			}
		});

		return convertView;
	}

	/**
	 * Callback base that only keeps one row's progress bar; both handlers are empty, so only what
	 * a subclass overrides has any effect.
	 */
	private class ImageLoadedCallback implements Callback {
		ProgressBar progressBar;

		public ImageLoadedCallback(ProgressBar progBar) {
			progressBar = progBar;
		}

		@Override
		public void onSuccess() {
		}

		@Override
		public void onError() {
		}
	}

	/**
	 * Cached child views of one row, stored as its tag.
	 */
	static class RoundTripHolder {
		ImageView image;
		ImageButton downloadRoute;
		ImageButton favoriteRoute;
		ImageButton openRoute;
		TextView textHeightUp;
		TextView textDistance;
	}

	/**
	 * Builds a new Random on each call; min 0 and max 99999 give a bound of 100000 and results
	 * from 0 to 99999, while min greater than max, or a span that overflows int, makes the bound
	 * non-positive and nextInt throws IllegalArgumentException.
	 */
	public static int randInt(int min, int max) {

		Random rand = new Random();

		// nextInt is normally exclusive of the top value,
		// so add 1 to make it inclusive
		int randomNum = rand.nextInt((max - min) + 1) + min;

		return randomNum;
	}


}
