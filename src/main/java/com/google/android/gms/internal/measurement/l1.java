/*
 * Abstract subclass of zzje that declares no members of its own.
 */
package com.google.android.gms.internal.measurement;

abstract class l1 extends zzje {
}
