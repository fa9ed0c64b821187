// Stand-in for osmbonuspack (not served by any registry): receives the map taps MapEventsOverlay turns
// into geographic points.
package org.osmdroid.bonuspack.overlays;

import org.osmdroid.util.GeoPoint;

public interface MapEventsReceiver {

    boolean singleTapConfirmedHelper(GeoPoint p);

    boolean longPressHelper(GeoPoint p);
}
