package res;

import uk.co.o2.android.mynetwork.R;

/**
 * Texts of the survey dialog.
 */
public final class ResStrings {

	public static final int noSurveyTitle = R.string.no_survey_title;

	public static final int noSurveyContent = R.string.no_survey_content;
}
