package no.zalnodor.free.turkompisenactivity;

import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric builds ZoomButtonsController without its buttons window, which osmdroid's MapView
 * switches on and off; in the host these calls do nothing, as they draw nothing there.
 */
@Implements(ZoomButtonsController.class)
public class ZoomButtonsShadow {

    @Implementation
    protected void __constructor__(View ownerView) {
    }

    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }

    @Implementation
    protected void setVisible(boolean visible) {
    }
}
