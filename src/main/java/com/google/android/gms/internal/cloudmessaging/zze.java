/*
 * zza returns the volatile field, which starts as a single a_2 created when the class loads.
 */
package com.google.android.gms.internal.cloudmessaging;

import messaging.Instance;

public final class zze {
   private static final Instance a = new a_2(null);
   private static volatile Instance b = a;

   public static Instance zza() {
      return b;
   }
}
