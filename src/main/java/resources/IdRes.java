package resources;

import uk.co.o2.android.mynetwork.R;

/**
 * Views of the network status panel and the map legend.
 */
public final class IdRes {

	public static final int statusContent = R.id.statusContent;

	public static final int statusView = R.id.statusView;

	public static final int separator = R.id.separator;

	public static final int promptText = R.id.promptText;

	public static final int statusIcon = R.id.statusIcon;

	public static final int statusTitle = R.id.statusTitle;

	public static final int statusMessage = R.id.statusMessage;

	public static final int statusSubtitle = R.id.statusSubtitle;

	public static final int progressBar = R.id.progressBar;

	public static final int actionButton = R.id.actionButton;

	public static final int reportButton = R.id.reportButton;

	public static final int speedTestButton = R.id.speedTestButton;

	public static final int emailToggle = R.id.emailToggle;

	public static final int phoneToggle = R.id.phoneToggle;

	public static final int inputField = R.id.inputField;

	public static final int submitButton = R.id.submitButton;

	public static final int inputLayout = R.id.inputLayout;

	public static final int serviceComponent = R.id.serviceComponent;

	public static final int legendContainer = R.id.legendContainer;

	public static final int legendColor = R.id.legendColor;

	public static final int legendLabel = R.id.legendLabel;

	public static final int serviceTable = R.id.serviceTable;

	public static final int serviceButton = R.id.serviceButton;
}
