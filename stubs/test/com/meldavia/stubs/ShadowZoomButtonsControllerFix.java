package com.meldavia.stubs;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Stands in for the device's zoom buttons controller: Robolectric's shadow leaves it half-built,
 * so osmdroid's MapView throws when it sets the zoom. These calls only keep the visible state.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsControllerFix extends ShadowZoomButtonsController {
	private boolean visible;

	/**
	 * These setters do nothing here, unlike Android, where they enable the zoom buttons or set
	 * their repeat speed.
	 */
	@Implementation protected void setZoomInEnabled(boolean enabled) {}
	@Implementation protected void setZoomOutEnabled(boolean enabled) {}
	@Implementation protected void setZoomSpeed(long speed) {}
	@Implementation protected void setVisible(boolean v) { visible = v; }
	@Implementation protected boolean isVisible() { return visible; }
	@Implementation protected void setAutoDismissed(boolean autoDismiss) {}
	@Implementation protected void setFocusable(boolean focusable) {}
}
