/*
 * One int constant, which javac copies into each class that reads it.
 */
package app.ids.menu;

public final class MenuResIds {
  
	public static final int resId = 2131297294;
}
