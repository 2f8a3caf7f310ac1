/*
 * Implements Delegate with no members of its own; zzi creates one as its default.
 */
package com.google.android.gms.internal.ads_identifier;

import identifier.Delegate;

final class zzg implements Delegate {
   public zzg() {
   }
}
