/*
 * Keeps a zzg as its Delegate in a volatile static field; zzb and zza have empty bodies, and
 * TargetApi only affects lint.
 */
package com.google.android.gms.internal.ads_identifier;

import android.annotation.TargetApi;

import identifier.Delegate;

public final class zzi {
   private static volatile Delegate a = new zzg();

   public static void zzb(int value) {
   }

   @TargetApi(28)
   public static void zza() {
   }
}
