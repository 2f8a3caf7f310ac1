/*
 * Three consecutive int constants, resIdA to resIdC, each one apart.
 */
package app.ids.dimen;

public final class DrawableResIds {
	
	public static final int resIdA = 2131165355;
	
	public static final int resIdB = 2131165356;
	
	public static final int resIdC = 2131165357;
}
