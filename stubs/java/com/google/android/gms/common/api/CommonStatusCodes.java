// Stand-in for Google Play services' CommonStatusCodes (Play services can't run here).
package com.google.android.gms.common.api;

public final class CommonStatusCodes {
    public static final int SUCCESS = 0;

    private CommonStatusCodes() {
    }
}
