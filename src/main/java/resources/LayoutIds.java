package resources;

import uk.co.o2.android.mynetwork.R;

/**
 * Layouts of the network status panel and the map legend.
 */
public final class LayoutIds {

	public static final int fragmentStatus = R.layout.status_fragment;

	public static final int legendView = R.layout.legend_view;

	public static final int legendItem = R.layout.legend_item;

	public static final int statusServiceComponent = R.layout.status_service_component;

	public static final int statusServiceItem = R.layout.status_service_item;
}
