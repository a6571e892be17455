/*
 * Thrown by the backend client when the backend answers with an HTTP error status; keeps the
 * status code, so 401 can be told apart as an invalid API token.
 */
package io.belriza;

import androidx.annotation.NonNull;

public class ApiErrorException extends Exception {
    private final int statusCode;

    ApiErrorException(int statusCode, String message) {
        super("HTTP " + statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Turns an internal message into the text shown to the user of the SDK.
     */
    @NonNull
    static String getUserMessage(String message) {
        return "BelriZa: " + message;
    }
}
