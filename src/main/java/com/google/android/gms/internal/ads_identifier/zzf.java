/*
 * Binder interface with a string getter and a boolean call, both throwing RemoteException.
 */
package com.google.android.gms.internal.ads_identifier;

import android.os.IInterface;
import android.os.RemoteException;

public interface zzf extends IInterface {
   String zzc() throws RemoteException;

   boolean zze(boolean trueParam) throws RemoteException;
}
