package app.ids.layout;

/**
 * Reading the value never loads this class, because the constant is inlined at the reading site.
 */
public final class LayoutResIds {
	
	public static final int resId = 2131820547;
}
