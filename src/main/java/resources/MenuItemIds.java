package resources;

import uk.co.o2.android.mynetwork.R;

/**
 * Items of the throughput card's data type menu.
 */
public final class MenuItemIds {

	public static final int dataTypeBoth = R.id.dataTypeBoth;

	public static final int dataTypeMobile = R.id.dataTypeMobile;

	public static final int dataTypeWifi = R.id.dataTypeWifi;
}
