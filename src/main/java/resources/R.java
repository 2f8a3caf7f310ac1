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

		public static final int app_name = uk.co.o2.android.mynetwork.R.string.app_name;

		public static final int menu_tech_support = uk.co.o2.android.mynetwork.R.string.menu_tech_support;

		public static final int survey_activity_no_questions_title = uk.co.o2.android.mynetwork.R.string.survey_activity_no_questions_title;

		public static final int survey_activity_no_questions_content = uk.co.o2.android.mynetwork.R.string.survey_activity_no_questions_content;
	}

	public static final class layout {

		private layout() {
		}

		public static final int support_actionbar = uk.co.o2.android.mynetwork.R.layout.support_actionbar;

		public static final int activity_tech_support = uk.co.o2.android.mynetwork.R.layout.activity_tech_support;

		public static final int activity_survey = uk.co.o2.android.mynetwork.R.layout.activity_survey;
		public static final int activity_test_detail_advanced = uk.co.o2.android.mynetwork.R.layout.activity_test_detail_advanced;

		public static final int activity_user_settings = uk.co.o2.android.mynetwork.R.layout.activity_user_settings;
	}

	public static final class id {

		private id() {
		}

		public static final int actionbar_title = uk.co.o2.android.mynetwork.R.id.actionbar_title;

		public static final int tests_running_item = uk.co.o2.android.mynetwork.R.id.tests_running_item;

		public static final int global_outage_item = uk.co.o2.android.mynetwork.R.id.global_outage_item;

		public static final int tech_support_fragment = uk.co.o2.android.mynetwork.R.id.tech_support_fragment;

		public static final int survey_layout = uk.co.o2.android.mynetwork.R.id.survey_layout;

		public static final int question_container = uk.co.o2.android.mynetwork.R.id.question_container;
		public static final int result_detail_pager = uk.co.o2.android.mynetwork.R.id.result_detail_pager;

		public static final int fieldUserName = uk.co.o2.android.mynetwork.R.id.fieldUserName;

		public static final int fieldUserPhone = uk.co.o2.android.mynetwork.R.id.fieldUserPhone;

		public static final int fieldUserEmail = uk.co.o2.android.mynetwork.R.id.fieldUserEmail;

		public static final int fieldDepartment = uk.co.o2.android.mynetwork.R.id.fieldDepartment;

		public static final int textViewDeviceId = uk.co.o2.android.mynetwork.R.id.textViewDeviceId;

		public static final int submitUserData = uk.co.o2.android.mynetwork.R.id.submitUserData;
	}

	public static final class menu {

		private menu() {
		}

		public static final int main_menu = uk.co.o2.android.mynetwork.R.menu.main_menu;
	}

	public static final class drawable {

		private drawable() {
		}

		public static final int signal_multi_dark = uk.co.o2.android.mynetwork.R.drawable.signal_multi_dark;
	}
}
