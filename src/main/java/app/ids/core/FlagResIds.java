/*
 * Three int constants: resIdB is resIdA plus one, and resIdC is resIdB plus three.
 */
package app.ids.core;

public final class FlagResIds {
    
	public static final int resIdA = 2131623936;
	
	public static final int resIdB = 2131623937;
	
	public static final int resIdC = 2131623940;
}
