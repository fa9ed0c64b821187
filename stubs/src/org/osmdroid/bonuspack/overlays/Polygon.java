// Stand-in for osmbonuspack (not served by any registry): an osmdroid overlay drawing a closed polygon
// with a fill and an outline, and making circle outlines around a point.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;
import java.util.List;

public class Polygon extends Overlay {

    private List<GeoPoint> mPoints = new ArrayList<GeoPoint>();
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Polygon(Context ctx) {
        super(ctx);
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(Color.TRANSPARENT);
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setColor(Color.BLACK);
        mOutlinePaint.setStrokeWidth(10);
    }

    public void setPoints(List<GeoPoint> points) {
        mPoints = new ArrayList<GeoPoint>(points);
    }

    public void setFillColor(int color) {
        mFillPaint.setColor(color);
    }

    public void setStrokeColor(int color) {
        mOutlinePaint.setColor(color);
    }

    public void setStrokeWidth(float width) {
        mOutlinePaint.setStrokeWidth(width);
    }

    /**
     * Points every 6 degrees on the circle of this radius in metres around the centre.
     */
    public static ArrayList<GeoPoint> pointsAsCircle(GeoPoint center, double radiusInMeters) {
        ArrayList<GeoPoint> circle = new ArrayList<GeoPoint>(60);
        for (int bearing = 0; bearing < 360; bearing += 6) {
            circle.add(center.destinationPoint(radiusInMeters, bearing));
        }
        return circle;
    }

    /**
     * This stub draws only the outer ring and has no holes, title or info window, which the
     * osmbonuspack Polygon supports.
     */
    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow || mPoints.isEmpty()) {
            return;
        }
        Projection pj = mapView.getProjection();
        Path path = new Path();
        Point pixel = new Point();
        for (int i = 0; i < mPoints.size(); i++) {
            pj.toPixels(mPoints.get(i), pixel);
            if (i == 0) {
                path.moveTo(pixel.x, pixel.y);
            } else {
                path.lineTo(pixel.x, pixel.y);
            }
        }
        path.close();
        canvas.drawPath(path, mFillPaint);
        canvas.drawPath(path, mOutlinePaint);
    }
}
