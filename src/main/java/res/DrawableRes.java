package res;

import uk.co.o2.android.mynetwork.R;

/**
 * Icons and status lights of the portal summary, issues and alert place screens.
 */
public final class DrawableRes {

	public static final int alertsIcon = R.drawable.portal_icon_alerts;

	public static final int issuesIcon = R.drawable.portal_icon_issues;

	public static final int measurementsIcon = R.drawable.portal_icon_measurements;

	public static final int niIcon = R.drawable.portal_icon_ni;

	public static final int kmpIcon = R.drawable.portal_icon_kmp;

	public static final int ledStatus0 = R.drawable.portal_led_green;

	public static final int ledStatus1 = R.drawable.portal_led_amber;

	public static final int ledStatus2 = R.drawable.portal_led_red;

	public static final int ledStatusOther = R.drawable.portal_led_black;

	public static final int greenled = R.drawable.portal_led_green;

	public static final int yellowled = R.drawable.portal_led_amber;

	public static final int redled = R.drawable.portal_led_red;

	public static final int blackled = R.drawable.portal_led_black;
}
