/*
 * Listener that receives retargeting parameters once they are confirmed.
 */
package io.belriza;

import androidx.annotation.NonNull;

public interface RetargetingParametersListener {
    void onRetargetingParametersReceived(@NonNull RetargetingParameters parameters);
}
