/*
 * Listener that receives retargeting parameters parsed from a URL before they are confirmed.
 */
package io.belriza;

import androidx.annotation.NonNull;

public interface PreliminaryRetargetingParametersListener {
    void onPreliminaryRetargetingParametersReceived(@NonNull PreliminaryRetargetingParameters parameters);
}
