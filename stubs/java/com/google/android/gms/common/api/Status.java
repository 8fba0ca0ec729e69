// Stand-in for Google Play services' status of a call.
package com.google.android.gms.common.api;

public class Status {
    /**
     * Play services holds a code instead.
     */
    private final boolean success;
    private final String message;

    public Status(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getStatusMessage() {
        return message;
    }
}
