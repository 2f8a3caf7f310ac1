package res;

import uk.co.o2.android.mynetwork.R;

/**
 * Layouts of the what's new pages: the second page and the measurement info dialog.
 */
public final class Layouts {

	public static final int slideTwo = R.layout.whats_new_slide_two;

	public static final int measInfoDialog = R.layout.meas_info_dialog;
}
