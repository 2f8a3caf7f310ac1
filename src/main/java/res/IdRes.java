package res;

import uk.co.o2.android.mynetwork.R;

/**
 * Views of the feedback form's layouts.
 */
public final class IdRes {

	public static final int comments = R.id.comments;

	public static final int options = R.id.options;

	public static final int title = R.id.title;

	public static final int name = R.id.name;

	public static final int organization = R.id.organization;

	public static final int phone = R.id.phone;

	public static final int email = R.id.email;

	public static final int submit = R.id.submit;

	public static final int whenDatePicker = R.id.whenDatePicker;

	public static final int whenNowButton = R.id.whenNowButton;

	public static final int whenYesterdayButton = R.id.whenYesterdayButton;

	public static final int whenPickDateButton = R.id.whenPickDateButton;

	public static final int itemButton = R.id.itemButton;

	public static final int subServiceLayout = R.id.subServiceLayout;

	public static final int subServiceIcon = R.id.subServiceIcon;

	public static final int contentLayout = R.id.contentLayout;

	public static final int scrollView = R.id.scrollView;

	public static final int progressBar = R.id.progressBar;

	public static final int messageText = R.id.messageText;

	public static final int detailsMandatoryComponent = R.id.detailsMandatoryComponent;

	public static final int whenComponent = R.id.whenComponent;

	public static final int serviceAffectedComponent = R.id.serviceAffectedComponent;

	public static final int frequencyComponent = R.id.frequencyComponent;

	public static final int customOneComponent = R.id.customOneComponent;

	public static final int localeComponent = R.id.localeComponent;

	public static final int customTwoComponent = R.id.customTwoComponent;

	public static final int commentsComponent = R.id.commentsComponent;

	public static final int detailsComponent = R.id.detailsComponent;

	public static final int footerLayout = R.id.footerLayout;

	public static final int submitButton = R.id.submitButton;
}
