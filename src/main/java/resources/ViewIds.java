package resources;

import uk.co.o2.android.mynetwork.R;

/**
 * Views of the tech support screen and of the visual tests' layouts (the bindings).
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
}
