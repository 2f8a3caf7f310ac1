/*
 * Proxy for the IAdvertisingIdService descriptor, built on zza. zzc sends transaction 1 with no
 * arguments and reads one string back. zze sends transaction 2 carrying a boolean written by
 * zzc.zza and reads a boolean back through zzc.zzb.
 */
package com.google.android.gms.internal.ads_identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class zzd extends zza implements zzf {
   zzd(IBinder binder) {
      super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
   }

   public final String zzc() throws RemoteException {
      // Each method recycles the reply from b() after reading it.
      Parcel parcel = this.b(1, this.a());
      String result = parcel.readString();
      parcel.recycle();
      return result;
   }

   public final boolean zze(boolean trueParam) throws RemoteException {
      Parcel parcel = this.a();
      // The argument is ignored; true is always written.
      zzc.zza(parcel, true);
      parcel = this.b(2, parcel);
      boolean result = zzc.zzb(parcel);
      parcel.recycle();
      return result;
   }
}
