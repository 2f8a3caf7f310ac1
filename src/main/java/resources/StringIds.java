package resources;

import uk.co.o2.android.mynetwork.R;

/**
 * Tech support texts.
 */
public final class StringIds {

	public static final int authCodeExpired = R.string.authCodeExpired;

	// Network status panel (StatusFragment).
	public static final int notifyTitle = R.string.status_notify_title;

	public static final int phoneHint = R.string.status_phone_hint;

	public static final int emailHint = R.string.status_email_hint;

	public static final int errorTitle = R.string.status_error_title;
}
