// Stands in for Play services' Status: a code (0 = success) and a message.
package com.google.android.gms.common.api;

/**
 * Carries no resolution, unlike Play services' Status, which can hold a PendingIntent to fix the
 * failure.
 */
public final class Status implements Result {

    public static final int SUCCESS = 0;
    public static final int INTERNAL_ERROR = 8;

    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public boolean isSuccess() {
        return statusCode == SUCCESS;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
