/*
 * Draws the map centre's latitude and longitude as a line of text near the top of an osmdroid map,
 * reusing the ScaleBarOverlay hooks for setup, drawing and unit handling. On each draw pass, draw
 * skips shadow and animation frames and zooms below minZoom. It calls rebuildBarPath only when the
 * zoom level or the whole-degree latitude has changed, and that method sizes the background
 * rectangle. draw then paints the optional background and hands off to drawCoordinateText. Setters
 * that change layout write -1 into lastZoomLevel, so the next draw rebuilds the rectangle.
 * adjustScaleBarLength and scaleBarLengthText convert metre lengths into metric, imperial or
 * nautical steps and labels.
 */
package no.zalnodor.free.turkompisenactivity.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.text.DecimalFormat;

import no.zalnodor.free.turkompisenactivity.R;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.ScaleBarOverlay;

public class ZalnodorCoordinateOverlay extends ScaleBarOverlay {

    /**
     * yOffset serves two purposes: it is the vertical shift of the drawn text block, and it is the
     * screen row where the distance probe points are sampled.
     */
    int xOffset = 10;
    int yOffset = 10;
    int minZoom = 0;
    UnitsOfMeasure unitsOfMeasure = UnitsOfMeasure.metric;
    boolean latitudeBar = true, longitudeBar = false;
    /**
     * The path used to draw the Latitude & Longitude bars on the screen.
     */
    protected final Path barPath = new Path();
    protected final Rect latitudeBarRect = new Rect(), longitudeBarRect = new Rect();
    private final ResourceProxy resourceProxy;
    private final Context context;
    private Paint barPaint, textPaint, bgPaint;
    /**
     * No real zoom level equals -1, so -1 means "stale" and makes the next draw call
     * rebuildBarPath.
     */
    private int lastZoomLevel = -1;
    /**
     * Holds latitude in E6 microdegrees (stored as a float), so draw can compare whole degrees by
     * dividing by 1E6.
     */
    private float lastLatitude = 0;
    private boolean centred = false;
    private boolean adjustLength = false;
    /**
     * Probe width in centimetres of screen; the default 2.54 is one inch.
     */
    private float maxLength;
    public float xdpi;
    public float ydpi;
    public int screenWidth;
    public int screenHeight;
    /**
     * A static scratch rectangle shared by every instance; each getTextBounds call overwrites it
     * before it is read.
     */
    private static final Rect sTextBoundsRect = new Rect();

    public ZalnodorCoordinateOverlay(final Context ctx,
                                        final ResourceProxy resourceProxy) {
        super(ctx);
        this.resourceProxy = resourceProxy;
        this.context = ctx;

        // Stroke and text size scale with display density; for example, density 2.0 gives a 4 px
        // bar stroke and 20 px text.
        final DisplayMetrics dm = ctx.getResources().getDisplayMetrics();

        this.barPaint = new Paint();
        this.barPaint.setColor(Color.BLACK);
        this.barPaint.setAntiAlias(true);
        this.barPaint.setStyle(Paint.Style.STROKE);
        this.barPaint.setAlpha(255);
        this.barPaint.setStrokeWidth(2 * dm.density);

        this.bgPaint = null;

        this.textPaint = new Paint();
        this.textPaint.setColor(Color.BLACK);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setAlpha(255);
        this.textPaint.setTextSize(10 * dm.density);

        this.xdpi = dm.xdpi;
        this.ydpi = dm.ydpi;
        this.screenWidth = dm.widthPixels;
        this.screenHeight = dm.heightPixels;

        String manufacturer = null;

        // Build.MANUFACTURER is read by reflection; any exception leaves manufacturer null, so
        // neither Motorola branch matches and the DisplayMetrics dpi values stay in use.
        try {
            manufacturer = (String) Build.class.getField("MANUFACTURER").get(
                    null);
        } catch (Exception e) {
        }

        if ("motorola".equals(manufacturer) && "DROIDX".equals(Build.MODEL)) {
            final WindowManager windowManager = (WindowManager) this.context
                    .getSystemService(Context.WINDOW_SERVICE);

            // A non-zero display orientation swaps which divisor is applied to screen width and
            // which to height.
            if (windowManager.getDefaultDisplay().getOrientation() > 0) {
                this.xdpi = (float) (this.screenWidth / 3.75);
                this.ydpi = (float) (this.screenHeight / 2.1);
            } else {
                this.xdpi = (float) (this.screenWidth / 2.1);
                this.ydpi = (float) (this.screenHeight / 3.75);
            }
        } else if ("motorola".equals(manufacturer) && "Droid".equals(Build.MODEL)) {
            this.xdpi = 264.0f;
            this.ydpi = 264.0f;
        }

        maxLength = 2.54f;
    }

    // ===========================================================
    // Constructors
    // ===========================================================

    public ZalnodorCoordinateOverlay(final Context pContext) {
        this(pContext, new DefaultResourceProxyImpl(pContext));
    }

    // ===========================================================
    // Getter & Setter
    // ===========================================================

    /**
     * Only draw beyond a certain zoom level.
     */
    @Override
    public void setMinZoom(final int pZoom) {
        this.minZoom = pZoom;
    }

    /**
     * Sets the offset from the screen edge, in pixels.
     */
    @Override
    public void setScaleBarOffset(final int pXOffset, final int pYOffset) {
        this.xOffset = pXOffset;
        this.yOffset = pYOffset;
    }

    @Override
    public void setLineWidth(final float pWidth) {
        barPaint.setStrokeWidth(pWidth);
    }

    @Override
    public void setTextSize(final float pSize) {
        textPaint.setTextSize(pSize);
    }

    public void setUnitsOfMeasure(
            final UnitsOfMeasure pUnitsOfMeasure) {
        this.unitsOfMeasure = pUnitsOfMeasure;
        // Resetting lastZoomLevel forces a rebuild on the next frame; the other layout setters
        // below do the same for the same reason.
        lastZoomLevel = -1;
    }

    @Override
    public void drawLatitudeScale(final boolean b) {
        this.latitudeBar = b;
        lastZoomLevel = -1;
    }

    @Override
    public void drawLongitudeScale(final boolean b) {
        this.longitudeBar = b;
        lastZoomLevel = -1;
    }

    @Override
    public void setCentred(final boolean b) {
        this.centred = b;
        lastZoomLevel = -1;
    }

    @Override
    public Paint getBarPaint() {
        return this.barPaint;
    }

    @Override
    public void setBarPaint(final Paint pBarPaint) {
        if (pBarPaint == null) {
            throw new IllegalArgumentException(
                    "pBarPaint argument cannot be null");
        }
        this.barPaint = pBarPaint;
        lastZoomLevel = -1;
    }

    @Override
    public Paint getTextPaint() {
        return this.textPaint;
    }

    @Override
    public void setTextPaint(final Paint pTextPaint) {
        if (pTextPaint == null) {
            throw new IllegalArgumentException(
                    "pTextPaint argument cannot be null");
        }
        this.textPaint = pTextPaint;
        lastZoomLevel = -1;
    }

    @Override
    public void setBackgroundPaint(final Paint bgPaint) {
        this.bgPaint = bgPaint;
        lastZoomLevel = -1;
    }

    @Override
    public void setEnableAdjustLength(final boolean pEnableAdjustLength) {
        adjustLength = pEnableAdjustLength;
        lastZoomLevel = -1;
    }


    @Override
    public void setMaxLength(final float pMaxLength) {
        maxLength = pMaxLength;
        lastZoomLevel = -1;
    }

    @Override
    protected void draw(final Canvas canvas, final MapView mapView,
                        final boolean shadow) {
        // Nothing is drawn on the shadow pass or while the map animates, so the text is not
        // redrawn mid-animation.
        if (shadow || mapView.isAnimating()) {
            return;
        }

        final int zoomLevel = mapView.getZoomLevel();
        if (zoomLevel < this.minZoom) {
            return;
        }

        final Projection projection = mapView.getProjection();
        if (projection == null) {
            return;
        }

        // The screen-centre point is only used to detect latitude changes; the displayed
        // coordinates come from the bounding box further down.
        final IGeoPoint center = projection.fromPixels(this.screenWidth / 2,
                this.screenHeight / 2, null);
        // Only whole degrees are compared: moving from 59.9° to 60.1° changes 59 to 60 and
        // triggers a rebuild, while 59.1° to 59.9° does not.
        if (zoomLevel != this.lastZoomLevel
                || (int) (center.getLatitudeE6() / 1E6) != (int) (this.lastLatitude / 1E6)) {
            this.lastZoomLevel = zoomLevel;
            this.lastLatitude = center.getLatitudeE6();
            rebuildBarPath(projection);
        }
        int latOffset = this.yOffset;
        // With centring and a longitude bar, the block moves up by half that bar's height.
        if (this.centred && this.longitudeBar)
            latOffset += -this.longitudeBarRect.height() / 2;
        canvas.save();
        // Applying the projection's inverted scale/rotate matrix lets the text be laid out in
        // screen pixels, unaffected by map rotation or scaling.
        canvas.concat(projection.getInvertedScaleRotateCanvasMatrix());
        // Centres the rectangle horizontally; for example, a 1080 px canvas and a 400 px rectangle
        // give a left edge at 340.
        canvas.translate(canvas.getWidth() / 2
                - this.latitudeBarRect.width() / 2, latOffset);
        // Without setBackgroundPaint the rectangle is left out, as in ScaleBarOverlay.
        if (bgPaint != null)
            canvas.drawRect(this.latitudeBarRect, bgPaint);

        // Start drawing coordinates
        BoundingBoxE6 bb = mapView.getBoundingBox();
        GeoPoint c = bb.getCenter();
        Double centerLatitude = c.getLatitude();
        Double centerLongitude = c.getLongitude();

        drawCoordinateText(canvas, projection, centerLatitude, centerLongitude);

        canvas.restore();
    }

    public void disableCoordinates() {
        this.setEnabled(false);
    }

    public void enableCoordinates() {
        this.setEnabled(true);
    }


    private void drawCoordinateText(final Canvas canvas,
                                    final Projection projection, double centerLatitude,
                                    double centerLongitude) {

        // Converts dpi to whole pixels per centimetre; for example, xdpi 320 gives 125, and
        // maxLength 2.54 then gives xLen (int)(2.54*125) = 317 px.
        final int xdpcm = (int) (this.xdpi / 2.54);

        final int xLen = (int) (this.maxLength * xdpcm);

        final IGeoPoint p1 = projection.fromPixels(this.screenWidth / 2 - xLen
                / 2, this.yOffset, null);
        final IGeoPoint p2 = projection.fromPixels(this.screenWidth / 2 + xLen
                / 2, this.yOffset, null);

        // Ground distance in metres between two points xLen apart, centred on the screen at row
        // yOffset.
        final int xMeters = ((GeoPoint) p1).distanceTo(p2);

        // With adjustLength, the bar shrinks to the rounded length: 317 px covering 317 m rounds
        // to 200 m, giving 317*200/317 = 200 px. Without it, the ratio is 1 and the result is
        // xLen.
        final int xBarLengthPixels = (int) (xLen
                * (this.adjustLength ? adjustScaleBarLength(xMeters)
                : xMeters) / xMeters);

        // Latitude, longitude text
        DecimalFormat numberFormat = new DecimalFormat("#.0000");
        String latText = this.context.getResources().getString(
                R.string.latitude);
        String lonText = this.context.getResources().getString(
                R.string.longitude);
        String xMsg = latText + ": "
                + numberFormat.format(centerLatitude) + "  " + lonText + ": "
                + numberFormat.format(centerLongitude);
        // The measured bounds feed both the horizontal centring and the vertical spacing below.
        this.textPaint.getTextBounds(xMsg, 0, xMsg.length(), sTextBoundsRect);
        int xTextSpacing = sTextBoundsRect.height() / 5;

        // Centre the text
        final float x = xBarLengthPixels / 2 - sTextBoundsRect.width() / 2;
        final float y = sTextBoundsRect.height() + xTextSpacing;

        final DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
        int density = dm.densityDpi;
        // density / 11 is the same value used for the top edge of latitudeBarRect, so the text
        // sits inside the background; densityDpi 320 gives 29 px.
        canvas.drawText(xMsg, x, (density / 11) + y, this.textPaint);

    }

    /**
     * Recomputes the background rectangle behind the coordinate text.
     *
     * @param projection (current)
     */
    private void rebuildBarPath(final Projection projection) {
        // Repeats the probe measurement from drawCoordinateText, so the rectangle width matches
        // the width the text is centred on.
        final int xdpcm = (int) (this.xdpi / 2.54);
        final int ydpcm = (int) (this.ydpi / 2.54);

        final int xLen = (int) (this.maxLength * xdpcm);
        final int yLen = (int) (this.maxLength * ydpcm);

        final IGeoPoint p1 = projection.fromPixels(this.screenWidth / 2 - xLen
                / 2, this.yOffset, null);
        final IGeoPoint p2 = projection.fromPixels(this.screenWidth / 2 + xLen
                / 2, this.yOffset, null);

        final int xMeters = ((GeoPoint) p1).distanceTo(p2);

        final int xBarLengthPixels = (int) (xLen
                * (this.adjustLength ? adjustScaleBarLength(xMeters)
                : xMeters) / xMeters);

        // With densityDpi 320, the rectangle spans left -15, top 29, right 15 + bar width and
        // bottom 76, padding the bar equally on both sides.
        if (this.latitudeBar) {
            // Sized from the screen density
            final DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
            int density = dm.densityDpi;
            this.latitudeBarRect.set(-(int) (density / 21.3),
                    (density / 11),
                    (int) (density / 21.3) + xBarLengthPixels,
                    (int) (density / 4.2)
            );
        }
    }

    /**
     * Rounds a length in meters down to a 1, 2 or 5 step in the current
     * units of measure.
     *
     * @param w length in meters
     * @return the rounded length in meters
     */
    private double adjustScaleBarLength(double w) {
        // p counts the powers of ten removed while normalising w.
        long p = 0;

        boolean useFeet = false;
        // At 321.8688 m (0.2 mile) or more, imperial works in miles; below that it works in feet.
        // Nautical mode switches at 370.4 m (0.2 nautical mile).
        if (this.unitsOfMeasure == UnitsOfMeasure.imperial) {
            if (w >= 321.8688) {
                w /= 1609.344;
            } else {
                w *= 3.2808399;
                useFeet = true;
            }
        } else if (this.unitsOfMeasure == UnitsOfMeasure.nautical) {
            if (w >= 370.4) {
                w /= 1852.0;
            } else {
                w *= 3.2808399;
                useFeet = true;
            }
        }

        // These two loops bring w into the range [1, 10). The w > 0 test makes zero skip the
        // second loop, so it snaps to 1 unit.
        while (w >= 10) {
            p++;
            w /= 10;
        }

        while (w < 1 && w > 0) {
            p--;
            w *= 10;
        }

        // Snaps down to 1, 2 or 5; for example, 3.17 becomes 2.
        if (w < 2) {
            w = 1;
        } else {
            if (w < 5) {
                w = 2;
            } else {
                w = 5;
            }
        }

        // Converts the snapped value back to metres in the same unit that was used going in.
        if (useFeet) {
            w /= 3.2808399;
        } else {
            if (this.unitsOfMeasure == UnitsOfMeasure.imperial) {
                w *= 1609.344;
            } else if (this.unitsOfMeasure == UnitsOfMeasure.nautical) {
                w *= 1852.0;
            }
        }

        // Metric 317 m gives p = 2, w = 2, so the result is 200 m. Imperial 500 m gives 0.3107 mi,
        // then p = -1, w = 2, so the result is 2 * 1609.344 * 0.1 = 321.8688 m.
        return w * Math.pow(10, p);
    }

    @Override
    protected String scaleBarLengthText(final int w) {
        switch (this.unitsOfMeasure) {
            case imperial:
                if (w >= 8046.72) {
                    /*
                     * 1 statute mile = 1760 yards 1 yard = 3 feet 1 international
                     * foot = exactly 12 x 2.54 cm = exactly 30.48 cm
                     */
                    return this.resourceProxy.getString(
                            ResourceProxy.string.format_distance_miles,
                            (int) (w / 1609.344));
                } else if (w >= 321.8688) {
                    return this.resourceProxy.getString(
                            ResourceProxy.string.format_distance_miles,
                            ((int) (w / 160.9344)) / 10.0);
                } else {
                    return this.resourceProxy.getString(
                            ResourceProxy.string.format_distance_feet,
                            (int) (w * 3.2808399));
                }
            case nautical:
                if (w >= 9260.0) {
                    return this.resourceProxy.getString(
                            ResourceProxy.string.format_distance_nautical_miles,
                            (int) (w / 1852.0));
                } else if (w >= 370.4) {
                    return this.resourceProxy.getString(
                            ResourceProxy.string.format_distance_nautical_miles,
                            ((int) (w / 185.2)) / 10.0);
                } else {
                    return this.resourceProxy.getString(
                            ResourceProxy.string.format_distance_feet,
                            (int) (w * 3.2808399));
                }
            default:
                // At 5000 m or more, km are shown whole by integer division; from 200 to 4999 m,
                // one decimal is shown, so 1234 becomes (int)12.34 / 10.0 = 1.2 km.
                if (w >= 5000) {
                    return this.resourceProxy.getString(
                            ResourceProxy.string.format_distance_kilometers,
                            (w / 1000));
                } else if (w >= 200) {
                    return this.resourceProxy
                            .getString(
                                    ResourceProxy.string.format_distance_kilometers,
                                    ((int) (w / 100.0)) / 10.0);
                } else {
                    return this.resourceProxy.getString(
                            ResourceProxy.string.format_distance_meters, w);
                }
        }
    }

    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================

    public enum UnitsOfMeasure {
        metric, imperial, nautical;
    }

}
