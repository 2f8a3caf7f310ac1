/*
 * Forwards to CellIdentityTdscdma.getUarfcn and returns its int unchanged; a null argument throws
 * NullPointerException.
 */
package telephony.cell;

import android.telephony.CellIdentityTdscdma;

public final class CellTdscdmaUarfcn {

	public static int getUarfcn(CellIdentityTdscdma cid) {
		return cid.getUarfcn();
	}
}
