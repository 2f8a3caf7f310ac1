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

	// Views of the app shell's screens (hdmobile bindings).

	public static final int back_button = R.id.back_button;

	public static final int body_text = R.id.body_text;

	public static final int close_button = R.id.close_button;

	public static final int content_frame = R.id.content_frame;

	public static final int dots_layout = R.id.dots_layout;

	public static final int edge_guideline = R.id.edge_guideline;

	public static final int fragment_container = R.id.fragment_container;

	public static final int guideline_left = R.id.guideline_left;

	public static final int guideline_right = R.id.guideline_right;

	public static final int heading_text = R.id.heading_text;

	public static final int help_text = R.id.help_text;

	public static final int help_web_view = R.id.help_web_view;

	public static final int icon = R.id.icon;

	public static final int item_guideline = R.id.item_guideline;

	public static final int login_container = R.id.login_container;

	public static final int login_first_button = R.id.login_first_button;

	public static final int login_fourth_button = R.id.login_fourth_button;

	public static final int login_second_button = R.id.login_second_button;

	public static final int login_second_input = R.id.login_second_input;

	public static final int login_third_button = R.id.login_third_button;

	public static final int login_third_input = R.id.login_third_input;

	public static final int meas_first_button = R.id.meas_first_button;

	public static final int meas_second_button = R.id.meas_second_button;

	public static final int meas_third_button = R.id.meas_third_button;

	public static final int next_button = R.id.next_button;

	public static final int page_frame = R.id.page_frame;

	public static final int pairing_input = R.id.pairing_input;

	public static final int pin_first_layout = R.id.pin_first_layout;

	public static final int pin_first_text = R.id.pin_first_text;

	public static final int pin_fourth_layout = R.id.pin_fourth_layout;

	public static final int pin_fourth_text = R.id.pin_fourth_text;

	public static final int pin_second_layout = R.id.pin_second_layout;

	public static final int pin_second_text = R.id.pin_second_text;

	public static final int pin_third_layout = R.id.pin_third_layout;

	public static final int pin_third_text = R.id.pin_third_text;

	public static final int portal_text = R.id.portal_text;

	public static final int privacy_web_view = R.id.privacy_web_view;

	public static final int skip_button = R.id.skip_button;

	public static final int title_text = R.id.title_text;

	public static final int toolbar = R.id.toolbar;

	public static final int toolbar_title = R.id.toolbar_title;

	public static final int view_pager = R.id.view_pager;
}
