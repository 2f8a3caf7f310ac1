package res;

import uk.co.o2.android.mynetwork.R;

/**
 * Preference keys read by PreferenceHelper and RunTestHelper; the config writes the same
 * resources through ids.CoreResIds.
 */
public final class StringIds {

	public static final int pref_load_params = R.string.pref_load_params;

	public static final int pref_upgrading = R.string.pref_upgrading;

	public static final int testInterval = R.string.pref_testInterval;

	public static final int hardKillSwitch = R.string.pref_hardKillSwitch;

	public static final int softKillSwitch = R.string.pref_softKillSwitch;

	public static final int fasterUpdate = R.string.pref_fasterUpdate;

	public static final int fasterUpdateInterval = R.string.pref_fasterUpdateInterval;

	// Web page test (WebPageTestFragment).
	public static final int networkFilterFailedTitle = R.string.networkFilterFailedTitle;

	public static final int networkFilterFailedContent = R.string.networkFilterFailedContent;

	public static final int surveyFailedTitle = R.string.surveyFailedTitle;

	public static final int surveyFailedContent = R.string.surveyFailedContent;

	public static final int invalidSurveyTitle = R.string.invalidSurveyTitle;

	public static final int invalidSurveyContent = R.string.invalidSurveyContent;

	public static final int missingUrlsTitle = R.string.missingUrlsTitle;

	public static final int missingUrlsContent = R.string.missingUrlsContent;

	public static final int webInfoTitle = R.string.webInfoTitle;

	public static final int webInfoContent = R.string.webInfoContent;

	public static final int dontAskAgain = R.string.dontAskAgain;

	// Feedback form (FeedbackDetailsMandatoryComponent).
	public static final int invalid_phone_number = R.string.feedback_invalid_phone_number;
}
