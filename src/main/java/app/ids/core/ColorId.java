package app.ids.core;

import uk.co.o2.android.mynetwork.R;

/**
 * Colours of the benchmark map and controls.
 */
public final class ColorId {

	public static final int colorCluster = R.color.colorCluster;

	public static final int colorPrimary = R.color.colorPrimary;

	public static final int colorSecondary = R.color.colorSecondary;

	public static final int colorLocation = R.color.colorLocation;

	public static final int colorPoor = R.color.colorPoor;

	public static final int colorFair = R.color.colorFair;

	public static final int colorGood = R.color.colorGood;

	// Test history rows and the result map overlay.
	public static final int row_selected = R.color.row_selected;

	public static final int row_default = R.color.row_default;

	public static final int colorNormal = R.color.colorNormal;

	public static final int colorMissing = R.color.colorMissing;

	public static final int mapOverlayBackground = R.color.mapOverlayBackground;
}
