/*
 * Holds a single int constant, which javac inlines into each reader.
 */
package app.ids.general;

public final class GeneralResIds {
	
	public static final int resId = 2131297291;
}
