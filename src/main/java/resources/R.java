package resources;

/**
 * Resource ids in the shape of an R class, each the app's own id of the same resource.
 */
public final class R {

	private R() {
	}

	public static final class string {

		private string() {
		}

		public static final int survey_test_failed_title = uk.co.o2.android.mynetwork.R.string.survey_test_failed_title;

		public static final int survey_test_failed_content = uk.co.o2.android.mynetwork.R.string.survey_test_failed_content;

		public static final int survey_dialog_title = uk.co.o2.android.mynetwork.R.string.survey_dialog_title;

		public static final int survey_dialog_content = uk.co.o2.android.mynetwork.R.string.survey_dialog_content;
	}
}
