package x2;

import uk.co.o2.android.mynetwork.R;

/**
 * Layouts of the portal message component.
 */
public final class LayoutRes {

	public static final int component_from_message = R.layout.component_from_message;

	public static final int item_from_children_list = R.layout.item_from_children_list;
}
