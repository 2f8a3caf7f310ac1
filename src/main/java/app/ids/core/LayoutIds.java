package app.ids.core;

import uk.co.o2.android.mynetwork.R;

/**
 * Layouts of the survey question views (survey/components).
 */
public final class LayoutIds {

	public static final int survey_multi = R.layout.survey_multi;

	public static final int survey_multi_item = R.layout.survey_multi_item;

	public static final int survey_multi_i_multi = R.layout.survey_multi_i_multi;

	public static final int star_ratings = R.layout.star_ratings;

	public static final int yes_no = R.layout.yes_no;
}
