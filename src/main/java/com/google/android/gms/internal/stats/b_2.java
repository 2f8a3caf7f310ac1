/*
 * Implements StatsDelegate with no behavior; the constructor ignores its a_2 argument, and zzh
 * passes null.
 */
package com.google.android.gms.internal.stats;

import statistics.StatsDelegate;

final class b_2 implements StatsDelegate {
   b_2(a_2 value) {
   }
}
