// Stand-in for Google Play services' Status (Play services can't run here): the outcome carried by an SMS retriever broadcast.
package com.google.android.gms.common.api;

public final class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
