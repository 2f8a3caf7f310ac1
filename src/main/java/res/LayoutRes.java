package res;

import uk.co.o2.android.mynetwork.R;

/**
 * Layouts of the portal summary, issues, add-place screens and the PIN dialog.
 */
public final class LayoutRes {

	public static final int fragmentAlertsAdd = R.layout.fragment_alerts_add;

	public static final int fragmentSummary = R.layout.fragment_summary;

	public static final int issueItem = R.layout.issue_item;

	public static final int issuesFragment = R.layout.fragment_issues;

	public static final int pin_dialog = R.layout.pin_dialog;

	public static final int summaryItem = R.layout.summary_item;

	public static final int summary_measurements = R.layout.summary_measurements;
}
