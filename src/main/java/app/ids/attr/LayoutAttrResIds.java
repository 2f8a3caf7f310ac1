/*
 * Three int constants, resIdA to resIdC, each exactly one above the last.
 */
package app.ids.attr;

public final class LayoutAttrResIds {

	public static final int resIdA = 2131493133;

	public static final int resIdB = 2131493134;

	public static final int resIdC = 2131493135;
}
