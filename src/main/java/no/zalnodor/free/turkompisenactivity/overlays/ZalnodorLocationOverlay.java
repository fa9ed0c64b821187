/*
 * Draws the device position on an osmdroid map as a bitmap marker that keeps a constant on-screen
 * size. It can add an accuracy circle and can swap the dot for a rotated bearing arrow. lastfix
 * holds the latest Location, and mMyLocation holds the same position in E6 integers for
 * projection. isMyLocationEnabled chooses between the active drawing path and the inactive
 * grey-dot path. enable only switches on when a fix exists, and updateLocation(Location) with null
 * switches off. mMapView is captured on the first draw, and enable, disable and the coordinate
 * updateLocation use it to request redraws; before that draw, they skip the redraw request.
 */
package no.zalnodor.free.turkompisenactivity.overlays;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.preference.PreferenceManager;

import no.zalnodor.free.turkompisenactivity.R;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.SimpleLocationOverlay;

public class ZalnodorLocationOverlay extends SimpleLocationOverlay {

    protected final Paint mPaint = new Paint();
    protected final Paint mCirclePaint = new Paint();
    /**
     * All three bitmaps are decoded once per instance from drawable resources.
     */
    protected Bitmap GPS_DOT_ACTIVE;
    protected Bitmap GPS_DOT_INACTIVE;
    protected Bitmap GPS_DOT_BEARING;
    /**
     * The rotation centres are the integer half of each size minus 0.5; for example, widths of 20
     * or 21 px both give 9.5.
     */
    protected float DIRECTION_ARROW_CENTER_X;
    protected float DIRECTION_ARROW_CENTER_Y;
    protected float GPS_DOT_X;
    protected float GPS_DOT_Y;
    Context mainActivity;

    private final Matrix directionRotater = new Matrix();
    /**
     * Keeps the last coordinates in E6 form, even after lastfix is cleared.
     */
    private final GeoPoint mMyLocation = new GeoPoint(0, 0);
    private final Point mMapCoords = new Point();
    private boolean isMyLocationEnabled = false;
    protected MapView mMapView;

    // for scaling dot
    private final float[] mMatrixValues = new float[9];
    private final Matrix mMatrix = new Matrix();
    /**
     * NaN means no azimuth has been set; draw then rotates the dot by 0 and never shows the arrow.
     */
    private float mAzimuth = Float.NaN;

    private Location lastfix;

    /**
     * With no fix, enable has no effect until an updateLocation call supplies one.
     */
    public ZalnodorLocationOverlay(Context ctx) {
        super(ctx);
        this.mainActivity = ctx;
        this.GPS_DOT_ACTIVE = BitmapFactory.decodeResource(ctx.getResources(),
                R.drawable.gps_dot);
        this.GPS_DOT_INACTIVE = BitmapFactory.decodeResource(ctx.getResources(),
                R.drawable.gps_dot_inactive);
        this.GPS_DOT_BEARING = BitmapFactory.decodeResource(ctx.getResources(),
                R.drawable.gps_bearing);
        this.DIRECTION_ARROW_CENTER_X = GPS_DOT_BEARING.getWidth() / 2 - 0.5f;
        this.DIRECTION_ARROW_CENTER_Y = GPS_DOT_BEARING.getHeight() / 2 - 0.5f;
        this.GPS_DOT_X = GPS_DOT_ACTIVE.getWidth() / 2 - 0.5f;
        this.GPS_DOT_Y = GPS_DOT_ACTIVE.getHeight() / 2 - 0.5f;

    }

    public ZalnodorLocationOverlay(Context ctx, Location lastfix) {
        super(ctx);
        this.mainActivity = ctx;
        this.GPS_DOT_ACTIVE = BitmapFactory.decodeResource(ctx.getResources(),
                R.drawable.gps_dot);
        this.GPS_DOT_INACTIVE = BitmapFactory.decodeResource(ctx.getResources(),
                R.drawable.gps_dot_inactive);
        this.GPS_DOT_BEARING = BitmapFactory.decodeResource(ctx.getResources(),
                R.drawable.gps_bearing);
        this.DIRECTION_ARROW_CENTER_X = GPS_DOT_BEARING.getWidth() / 2 - 0.5f;
        this.DIRECTION_ARROW_CENTER_Y = GPS_DOT_BEARING.getHeight() / 2 - 0.5f;
        this.GPS_DOT_X = GPS_DOT_ACTIVE.getWidth() / 2 - 0.5f;
        this.GPS_DOT_Y = GPS_DOT_ACTIVE.getHeight() / 2 - 0.5f;
        this.lastfix = lastfix;

        // Latitude is truncated to E6 integers; for example, 59.91234567 becomes 59912345.
        if (lastfix != null)
            mMyLocation.setCoordsE6((int) (lastfix.getLatitude() * 1E6),
                    (int) (lastfix.getLongitude() * 1E6));
    }

    public void enable() {
        if (lastfix != null) {
            isMyLocationEnabled = true;
            if (mMapView != null)
                mMapView.invalidate();
        }
    }

    /**
     * Also resets map rotation to 0, which leaves the map unrotated once tracking stops.
     */
    public void disable() {
        isMyLocationEnabled = false;
        if (mMapView != null) {
            mMapView.setMapOrientation(0.0f);
            mMapView.invalidate();
        }
    }

    /**
     * A null location clears lastfix but keeps the previous coordinates in mMyLocation. It also
     * disables the overlay, since the enabled draw path needs a fix (see enable).
     */
    public void updateLocation(Location location) {
        lastfix = location;
        if (lastfix != null)
            mMyLocation.setCoordsE6((int) (lastfix.getLatitude() * 1E6),
                    (int) (lastfix.getLongitude() * 1E6));
        else
            isMyLocationEnabled = false;
    }

    public void setAzimuth(float azimuth) {
        mAzimuth = azimuth;
    }

    /**
     * Takes longitude first. It builds a Location with an empty provider name and uses
     * postInvalidate, which Android allows from any thread. It does not change
     * isMyLocationEnabled.
     */
    public void updateLocation(double lon, double lat, float accuracy) {
        mMyLocation.setCoordsE6((int) (lat * 1E6), (int) (lon * 1E6));

        final Location location = new Location("");
        location.setAccuracy(accuracy);
        location.setLatitude(lat);
        location.setLongitude(lon);
        lastfix = location;
        if (mMapView != null)
            mMapView.postInvalidate();
    }

    @Override
    public void draw(final Canvas canvas, final MapView mapView,
                     final boolean shadow) {
        /*
         * draw My Location when tracking is activated
         */
        if (isMyLocationEnabled) {
            // Stored so enable, disable and updateLocation can invalidate the map later.
            this.mMapView = mapView;

            // read the current canvas scale
            canvas.getMatrix(mMatrix);
            mMatrix.getValues(mMatrixValues);

            final Projection pj = mapView.getProjection();
            pj.toPixels(mMyLocation, mMapCoords);

            // Divides accuracy in metres by metres per pixel at this latitude and zoom; for
            // example, 50 m at 2 m/px gives a 25 px radius.
            final float radius = lastfix.getAccuracy()
                    / (float) TileSystem.GroundResolution(
                    lastfix.getLatitude(), mapView.getZoomLevel());

            // The circle is drawn only when radius divided by the inherited mScale exceeds 25:
            // first a faint fill, then a stronger outline.
            if (radius / mScale > 25) {
                mCirclePaint.setColor(Color.BLUE);
                mCirclePaint.setStyle(Paint.Style.FILL);
                mCirclePaint.setAlpha(10);
                canvas.drawCircle(mMapCoords.x, mMapCoords.y, radius,
                        mCirclePaint);

                mCirclePaint.setColor(Color.BLUE);
                mCirclePaint.setStrokeWidth(2.0f);
                mCirclePaint.setAlpha(50);
                mCirclePaint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(mMapCoords.x, mMapCoords.y, radius,
                        mCirclePaint);

            }

            // The preference is read on every frame, so changing pref_show_bearing takes effect on
            // the next redraw.
            SharedPreferences myPreference = PreferenceManager
                    .getDefaultSharedPreferences(this.mainActivity);

            if (Float.isNaN(mAzimuth)
                    || myPreference.getBoolean("pref_show_bearing", false) == false) {
                // The steps run in a fixed order. The dot rotates about its own centre, shifts so
                // that centre sits at the origin, is scaled by the inverse of the canvas scale,
                // and then moves to the location pixel. Scaling before the centre shift would
                // scale the offset too.
                directionRotater.setRotate(Float.isNaN(mAzimuth) ? 0 : mAzimuth, GPS_DOT_X, GPS_DOT_Y);
                // center the bitmap on the location
                directionRotater.postTranslate(-GPS_DOT_X, -GPS_DOT_Y);
                // scale it to the current zoom level
                directionRotater.postScale(1 / mMatrixValues[Matrix.MSCALE_X],
                        1 / mMatrixValues[Matrix.MSCALE_Y]);
                directionRotater.postTranslate(mMapCoords.x, mMapCoords.y);
                canvas.drawBitmap(GPS_DOT_ACTIVE, directionRotater, mPaint);

            } else {
                directionRotater.setRotate(mAzimuth, DIRECTION_ARROW_CENTER_X,
                        DIRECTION_ARROW_CENTER_Y);
                // center the bitmap on the location
                directionRotater.postTranslate(-DIRECTION_ARROW_CENTER_X,
                        -DIRECTION_ARROW_CENTER_Y);
                // scale it to the current zoom level
                directionRotater.postScale(1 / mMatrixValues[Matrix.MSCALE_X],
                        1 / mMatrixValues[Matrix.MSCALE_Y]);
                directionRotater.postTranslate(mMapCoords.x, mMapCoords.y);
                canvas.drawBitmap(GPS_DOT_BEARING, directionRotater, mPaint);
            }

        }
        /*
         * draw position when tracking is not activated
         */
        else {

            this.mMapView = mapView;

            // Without any fix, the inactive branch draws nothing; the accuracy radius computed
            // below is not drawn in this branch.
            if (lastfix != null) {
                // read the current canvas scale
                canvas.getMatrix(mMatrix);
                mMatrix.getValues(mMatrixValues);

                final Projection pj = mapView.getProjection();
                pj.toPixels(mMyLocation, mMapCoords);

                final float radius = lastfix.getAccuracy()
                        / (float) TileSystem.GroundResolution(
                        lastfix.getLatitude(), mapView.getZoomLevel());

                directionRotater.setRotate(Float.isNaN(mAzimuth) ? 0 : mAzimuth, GPS_DOT_X, GPS_DOT_Y);
                // center the bitmap on the location
                directionRotater.postTranslate(-GPS_DOT_X, -GPS_DOT_Y);
                // scale it to the current zoom level
                directionRotater.postScale(1 / mMatrixValues[Matrix.MSCALE_X],
                        1 / mMatrixValues[Matrix.MSCALE_Y]);
                directionRotater.postTranslate(mMapCoords.x, mMapCoords.y);
                canvas.drawBitmap(GPS_DOT_INACTIVE, directionRotater, mPaint);
            }

        }
    }

}
