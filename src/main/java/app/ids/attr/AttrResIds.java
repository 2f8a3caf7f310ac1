/*
 * Two adjacent int constants, 2130772014 and 2130772015, and no behaviour.
 */
package app.ids.attr;

public final class AttrResIds {

	public static final int resIdA = 2130772014;
	
	public static final int resIdB = 2130772015;
}
