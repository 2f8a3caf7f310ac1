package resources;

import uk.co.o2.android.mynetwork.R;

/**
 * Icons and toggle backgrounds of the network status panel.
 */
public final class DrawableIds {

	public static final int notifyIcon = R.drawable.status_notify_icon;

	public static final int toggleSelected = R.drawable.status_toggle_selected;

	public static final int toggleUnselected = R.drawable.status_toggle_unselected;

	public static final int okIcon = R.drawable.status_ok_icon;

	public static final int alertIcon = R.drawable.status_alert_icon;
}
