/*
 * Thrown when a field holds a value the SDK does not accept; names the field and the value.
 */
package io.belriza;

import androidx.annotation.Nullable;

public class InvalidFieldException extends Exception {
    public InvalidFieldException(String field, @Nullable Object value) {
        super("Invalid value for field '" + field + "': " + value);
    }

    public InvalidFieldException(String field, @Nullable Object value, String message) {
        super("Invalid value for field '" + field + "': " + value + ". " + message);
    }
}
