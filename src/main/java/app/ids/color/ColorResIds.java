/*
 * One int constant, which javac copies into each class that reads it.
 */
package app.ids.color;

public final class ColorResIds {
	
	public static final int resId = 2131886140;
}
