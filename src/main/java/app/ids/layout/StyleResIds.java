package app.ids.layout;

/**
 * Shares the package with LayoutResIds but is a separate holder. Its constant is inlined into
 * readers like the others.
 */
public final class StyleResIds {
	
	public static final int resId = 2131886325;
}
