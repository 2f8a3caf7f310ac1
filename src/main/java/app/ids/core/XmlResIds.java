/*
 * Holds a single int constant and nothing else, and callers get it inlined.
 */
package app.ids.core;

public final class XmlResIds {
	
	public static final int resId = 2132082693;
}
