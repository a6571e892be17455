/*
 * Wraps a failed attribution request, with a message chosen by whether the cause chain holds an
 * ApiErrorException with status 401.
 */
package io.belriza;

public class AttributionException extends Exception {

    /**
     * The cause must not be null, because isUnauthorized calls getCause on it.
     */
    AttributionException(Throwable cause) {
        super((isUnauthorized(cause)
            ? ApiErrorException.getUserMessage("Attribution can not be performed with an invalid API token.")
            : "Attribution post request failed"
        ), cause);
    }

    // Walks the cause chain looking for an API error with status 401.
    private static boolean isUnauthorized(Throwable cause) {
        if (cause instanceof ApiErrorException) {
            return ((ApiErrorException) cause).getStatusCode() == 401;
        }
        // Follows getCause down the chain; the first ApiErrorException decides the answer, and
        // reaching the end gives false.
        Throwable inner = cause.getCause();
        return inner != null && isUnauthorized(inner);
    }

    public boolean wasApiTokenInvalid() {
        Throwable cause = getCause();
        return cause != null && isUnauthorized(cause);
    }
}
