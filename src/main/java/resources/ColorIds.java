package resources;

import uk.co.o2.android.mynetwork.R;

/**
 * Colours of the network status panel: each state's border and text, and the toggles' text.
 */
public final class ColorIds {

	public static final int toggleTextSelected = R.color.status_toggle_text_selected;

	public static final int toggleTextUnselected = R.color.status_toggle_text_unselected;

	public static final int okStroke = R.color.status_ok_stroke;

	public static final int okText = R.color.status_ok_text;

	public static final int errorStroke = R.color.status_error_stroke;

	public static final int errorText = R.color.status_error_text;

	public static final int warningStroke = R.color.status_warning_stroke;

	public static final int warningText = R.color.status_warning_text;

	public static final int outageStroke = R.color.status_outage_stroke;

	public static final int outageText = R.color.status_outage_text;

	public static final int squareBackground = R.color.status_square_background;
}
