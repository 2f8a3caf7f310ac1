/*
 * One int constant, which javac inlines into each class that reads it.
 */
package app.ids.core;

public final class StringResIds {
	
	public static final int resId = 2131165301;
}
