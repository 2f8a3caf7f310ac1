package resources;

import uk.co.o2.android.mynetwork.R;

/**
 * Status lights of the portal alert places.
 */
public final class DrawableRes {

	public static final int drv_circle_green = R.drawable.portal_led_green;

	public static final int drv_circle_orange = R.drawable.portal_led_amber;

	public static final int drv_circle_blue = R.drawable.portal_led_blue;

	public static final int drv_circle_red = R.drawable.portal_led_red;

	public static final int led_level_0 = R.drawable.portal_led_green;

	public static final int led_level_1 = R.drawable.portal_led_amber;

	public static final int led_level_2 = R.drawable.portal_led_red;

	public static final int led_level_3 = R.drawable.portal_led_black;
}
