/*
 * An empty abstract class; subclasses in this package inherit only its type.
 */
package com.google.android.gms.internal.measurement;

abstract class zzje {
}
