/*
 * One int constant, which javac copies into each class that reads it.
 */
package app.ids.dimen;

public final class DimenResIds {
 
	public static final int resId = 2130969574;
}
