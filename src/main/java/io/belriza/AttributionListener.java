/*
 * Callback interface that receives an Attribution through its one method.
 */
package io.belriza;

import androidx.annotation.NonNull;

public interface AttributionListener {
    void onAttributionReceived(@NonNull Attribution attribution);
}
