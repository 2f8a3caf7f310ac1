package res;

import uk.co.o2.android.mynetwork.R;

/**
 * Layouts of the survey dialog.
 */
public final class ResLayouts {

	public static final int surveyPopup = R.layout.survey_popup;
}
