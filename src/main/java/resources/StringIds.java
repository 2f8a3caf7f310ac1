package resources;

import uk.co.o2.android.mynetwork.R;

/**
 * Tech support texts.
 */
public final class StringIds {

	public static final int authCodeExpired = R.string.authCodeExpired;
}
