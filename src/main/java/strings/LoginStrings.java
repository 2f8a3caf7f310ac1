package strings;

import uk.co.o2.android.mynetwork.R;

/**
 * Button texts of the sign-in screen (SlideLoginPortal) for its password, e-mail and SMS modes.
 */
public final class LoginStrings {

	public static final int passwordSubmit = R.string.login_password_submit;

	public static final int emailOption = R.string.login_email_option;

	public static final int mobileOption = R.string.login_mobile_option;

	public static final int emailSubmit = R.string.login_email_submit;

	public static final int passwordOption = R.string.login_password_option;

	public static final int mobileSubmit = R.string.login_mobile_submit;

	private LoginStrings() {
	}
}
