package app.ids.core;

/**
 * Holds a single constant, inlined wherever it is read.
 */
public final class RawResIds {
	
	public static final int resId = 2131951904;
}
