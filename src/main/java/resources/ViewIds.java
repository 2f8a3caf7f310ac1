package resources;

import uk.co.o2.android.mynetwork.R;

/**
 * Views of the tech support screen and of the visual tests' layouts (the bindings), and of the portal's
 * alert lists and registration slides.
 */
public final class ViewIds {

	public static final int techSupportCodeLabel = R.id.techSupportCodeLabel;

	public static final int techSupportEnabledLabel = R.id.techSupportEnabledLabel;

	public static final int techSupportNegotiateTitle = R.id.techSupportNegotiateTitle;

	public static final int techSupportEnabledMessage = R.id.techSupportEnabledMessage;

	public static final int techSupportEnabledPanel = R.id.techSupportEnabledPanel;

	public static final int techSupportNegotiateButton = R.id.techSupportNegotiateButton;

	public static final int techSupportBackButton = R.id.techSupportBackButton;

	public static final int techSupportStateText = R.id.techSupportStateText;

	public static final int techSupportFlipper = R.id.techSupportFlipper;

	public static final int techSupportStatusHint = R.id.techSupportStatusHint;

	public static final int techSupportAuthCodeText = R.id.techSupportAuthCodeText;

	public static final int techSupportConfirmButton = R.id.techSupportConfirmButton;

	public static final int techSupportPinInput = R.id.techSupportPinInput;

	public static final int techSupportDisableButton = R.id.techSupportDisableButton;

	public static final int webFirstText = R.id.webFirstText;

	public static final int webActionButton = R.id.webActionButton;

	public static final int webSecondText = R.id.webSecondText;

	public static final int webProgressBar = R.id.webProgressBar;

	public static final int webThirdText = R.id.webThirdText;

	public static final int webFourthText = R.id.webFourthText;

	public static final int webView = R.id.webView;

	public static final int youtubeOverlay = R.id.youtubeOverlay;

	public static final int youtubeTitleText = R.id.youtubeTitleText;

	public static final int youtubeActionButton = R.id.youtubeActionButton;

	public static final int youtubeSubtitleText = R.id.youtubeSubtitleText;

	public static final int youtubePlayerView = R.id.youtubePlayerView;

	// Usage screen and history rows.
	public static final int usageViewPager = R.id.usageViewPager;

	public static final int usageTabLayout = R.id.usageTabLayout;

	public static final int test_row = R.id.test_row;

	public static final int test_type = R.id.test_type;

	public static final int test_radio_bearer = R.id.test_radio_bearer;

	public static final int test_date = R.id.test_date;

	public static final int test_value = R.id.test_value;

	public static final int test_unit = R.id.test_unit;

	public static final int test_trigger = R.id.test_trigger;

	public static final int test_signal = R.id.test_signal;

	// hdportal: alert cards and lists, registration slides.
	public static final int addPlaceFab = R.id.addPlaceFab;

	public static final int alert_manage = R.id.alert_manage;

	public static final int alerts_count = R.id.alerts_count;

	public static final int alerts_list = R.id.alerts_list;

	public static final int confirmValue = R.id.confirmValue;

	public static final int emailCodeRequestButton = R.id.emailCodeRequestButton;

	public static final int emailCodeSubmitButton = R.id.emailCodeSubmitButton;

	public static final int issues_manage = R.id.issues_manage;

	public static final int iv_alert_led = R.id.iv_alert_led;

	public static final int kmp_active = R.id.kmp_active;

	public static final int kmp_disabled = R.id.kmp_disabled;

	public static final int led_image = R.id.led_image;

	public static final int logEmailCodeEditText = R.id.logEmailCodeEditText;

	public static final int lv_alerts = R.id.lv_alerts;

	public static final int nameEditText = R.id.nameEditText;

	public static final int ni_all = R.id.ni_all;

	public static final int passwordProgress = R.id.passwordProgress;

	public static final int passwordValue = R.id.passwordValue;

	public static final int portal_register_email_value = R.id.portal_register_email_value;

	public static final int pwp_name = R.id.pwp_name;

	public static final int strengthText = R.id.strengthText;

	public static final int swipeRefreshLayout = R.id.swipeRefreshLayout;

	public static final int tv_alert_name = R.id.tv_alert_name;

	public static final int tv_alert_status = R.id.tv_alert_status;
}
