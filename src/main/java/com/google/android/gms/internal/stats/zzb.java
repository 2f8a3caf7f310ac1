/*
 * A Closeable whose factory zza ignores both arguments and returns one shared static instance;
 * close does nothing, so closing it leaves that shared instance usable.
 */
package com.google.android.gms.internal.stats;

import java.io.Closeable;

import statistics.StatsOptions;

public final class zzb implements Closeable {
   private static final zzb o = new zzb(false, (zzd)null);

   private zzb(boolean flag, zzd data) {
   }

   public static zzb zza(boolean flag, StatsOptions options) {
      return o;
   }

   public final void close() {
   }
}
