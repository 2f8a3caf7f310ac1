/*
 * Forwards to CellIdentityNr.getBands and returns whatever array that call returns; a null
 * argument throws NullPointerException.
 */
package telephony.cell;

import android.telephony.CellIdentityNr;

public final class CellNrBands {

	public static int[] getBands(CellIdentityNr cin) {
		return cin.getBands();
	}	
}
