package no.zalnodor.free.turkompisenactivity.overlays;

import android.content.Context;

import org.osmdroid.views.overlay.ScaleBarOverlay;

/**
 * Scale bar of the map screens. osmdroid's ScaleBarOverlay does the drawing, and the members the
 * map fragments call come from it: setScaleBarOffset places the bar, setBackgroundPaint gives the
 * paint of the box drawn behind it, and enableScaleBar / disableScaleBar switch it on and off.
 */
public class ZalnodorScaleBarOverlay extends ScaleBarOverlay {

    public ZalnodorScaleBarOverlay(Context context) {
        super(context);
    }
}
