package com.google.android.gms.internal.ads_identifier;

import android.os.Parcel;

/**
 * Booleans cross the binder as an int, 1 for true.
 */
final class zzc {
   static void zza(Parcel parcel, boolean value) {
      parcel.writeInt(value ? 1 : 0);
   }

   static boolean zzb(Parcel parcel) {
      return parcel.readInt() != 0;
   }
}
