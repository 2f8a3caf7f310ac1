package res;

import uk.co.o2.android.mynetwork.R;

/**
 * Views of the survey dialog.
 */
public final class ResIds {

	/** The RelativeLayout of layout survey_popup that holds the questions. */
	public static final int surveyContainer = R.id.survey_container;
}
