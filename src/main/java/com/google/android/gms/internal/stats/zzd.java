/*
 * A final class with no members, so it only names a type.
 */
package com.google.android.gms.internal.stats;

final class zzd {
}
