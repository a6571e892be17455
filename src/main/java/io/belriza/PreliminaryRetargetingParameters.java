/*
 * Declares retargeting parameters that are not yet confirmed. validate returns a future whose
 * ValidateResult reports whether they are valid, which parameters to re-attribute with, and the
 * resulting attribution.
 */
package io.belriza;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The result of parsing a URL to provide parameters that could be used to re-attribute the user.
 */
public interface PreliminaryRetargetingParameters extends RetargetingParameters
{
    /**
     * Checks whether the current parameters are valid.
     *
     * @return a future that indicates whether it is valid and provides a final {@link Attribution} results
     */
    @NonNull
    AsyncFuture<ValidateResult> validate();

    /**
     * Delivered by the validate future. The attribution is always non-null, but validParameters
     * may be null. The interface does not tie that null to isValid, so callers should check both.
     */
    interface ValidateResult
    {
        /**
         * Whether the parameters are valid.
         *
         * @return true if the parameters are valid
         */
        boolean isValid();

        /**
         * The parameters to use for re-attribution.
         *
         * @return the parameters to use for re-attribution or null if none could be determined.
         */
        @Nullable
        RetargetingParameters validParameters();

        /**
         * The attribution result of the validation query.
         *
         * @return the attribution result
         */
        @NonNull
        Attribution getAttribution();
    }
}
