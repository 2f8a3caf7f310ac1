package res;

import uk.co.o2.android.mynetwork.R;

/**
 * Views of the portal summary, issues, add-place screens and the PIN dialog.
 */
public final class ViewIds {

	public static final int addressInput = R.id.addressInput;

	public static final int customNameInput = R.id.customNameInput;

	public static final int emptyView = R.id.emptyView;

	public static final int issueIcon = R.id.issueIcon;

	public static final int issueSubtitle = R.id.issueSubtitle;

	public static final int issueTime = R.id.issueTime;

	public static final int issueTitle = R.id.issueTitle;

	public static final int issuesList = R.id.issuesList;

	public static final int itemIcon = R.id.itemIcon;

	public static final int itemLayout = R.id.itemLayout;

	public static final int itemTitle = R.id.itemTitle;

	public static final int ledIcon = R.id.ledIcon;

	public static final int mapContainer = R.id.mapContainer;

	public static final int measurements_button = R.id.measurements_button;

	public static final int measurements_status = R.id.measurements_status;

	public static final int pinError = R.id.pinError;

	public static final int pin_first_num = R.id.pin_first_num;

	public static final int pin_fourth_num = R.id.pin_fourth_num;

	public static final int pin_second_num = R.id.pin_second_num;

	public static final int pin_third_num = R.id.pin_third_num;

	public static final int placeSpinner = R.id.placeSpinner;

	public static final int resultLayout = R.id.resultLayout;

	public static final int resultText = R.id.resultText;

	public static final int searchButton = R.id.searchButton;

	public static final int signinButton = R.id.signinButton;

	public static final int signinLayout = R.id.signinLayout;

	public static final int submitButton = R.id.submitButton;

	public static final int summaryList = R.id.summaryList;

	public static final int swipeRefresh = R.id.swipeRefresh;
}
