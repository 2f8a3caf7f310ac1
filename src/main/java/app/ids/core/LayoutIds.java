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

	// Screens: tech support, the visual tests' host and the web page and video tests.
	public static final int fragmentTechSupport = R.layout.fragment_tech_support;

	public static final int fragment_visual_tests = R.layout.fragment_visual_tests;

	public static final int visualWeb = R.layout.visual_web;

	public static final int visualYoutube = R.layout.visual_youtube;

	// Usage screen, cards, test history and result detail.
	public static final int fragmentMyUsage = R.layout.fragment_my_usage;

	public static final int fragmentCards = R.layout.fragment_cards;

	public static final int fragmentTestHistory = R.layout.fragment_test_history;

	public static final int test_list_item = R.layout.test_list_item;

	public static final int fragmentTestHistoryAdvanced = R.layout.fragment_test_history_advanced;

	public static final int testListItem = R.layout.test_list_item_advanced;

	public static final int fragmentTestHistoryDetailAdvanced = R.layout.fragment_test_history_detail_advanced;
}
