/*
 * Implements Instance with no behavior; its constructor discards the Marker, and zze passes null.
 */
package com.google.android.gms.internal.cloudmessaging;

import messaging.Instance;
import messaging.Marker;

final class a_2 implements Instance {
   a_2(Marker marker) {
   }
}
