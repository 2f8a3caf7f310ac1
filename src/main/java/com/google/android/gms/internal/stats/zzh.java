/*
 * zza returns the volatile field, which is initialized to a b_2 created once when the class loads.
 */
package com.google.android.gms.internal.stats;

import statistics.StatsDelegate;

public final class zzh {
   private static final StatsDelegate a = new b_2(null);
   private static volatile StatsDelegate b = a;

   public static StatsDelegate zza() {
      return b;
   }
}
