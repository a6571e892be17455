/*
 * Retargeting parameters parsed from a deep link and not yet confirmed. validate asks the backend
 * once; later calls return the same future.
 */
package io.belriza;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Holds a URL and its query parameters and adds validate, which passes this object to the SDK's
 * validateRetargeting and keeps the future it returns. Since validate is synchronized and checks
 * the kept field first, repeated or concurrent calls share one future and validateRetargeting runs
 * at most once per instance. ValidateResultImpl is the immutable result, carrying the verdict, the
 * confirmed parameters and the attribution.
 */
final class PreliminaryRetargetingParametersImpl extends RetargetingParametersImpl implements PreliminaryRetargetingParameters {
    private final BelriZaSdkImpl sdk;
    /**
     * Null until the first validate call; once set it is never replaced or cleared.
     */
    private AsyncFuture<ValidateResult> validation;

    PreliminaryRetargetingParametersImpl(@NonNull Uri uri, @NonNull Map<String, String> parameters, @NonNull BelriZaSdkImpl sdk) {
        super(uri, parameters);
        this.sdk = sdk;
    }

    @NonNull
    @Override
    public synchronized AsyncFuture<ValidateResult> validate() {
        // The check and the assignment run under this object's lock, so two threads cannot both
        // start a validation.
        if (validation == null) {
            validation = sdk.validateRetargeting(this);
        }
        return validation;
    }

    static final class ValidateResultImpl implements ValidateResult {
        private final boolean valid;
        /**
         * May be null, unlike the attribution, so callers of validParameters must handle null.
         */
        @Nullable private final RetargetingParameters parameters;
        @NonNull private final Attribution attribution;

        ValidateResultImpl(boolean valid, @Nullable RetargetingParameters parameters, @NonNull Attribution attribution) {
            this.valid = valid;
            this.parameters = parameters;
            this.attribution = attribution;
        }

        @Override
        public boolean isValid() {
            return valid;
        }

        @Nullable
        @Override
        public RetargetingParameters validParameters() {
            return parameters;
        }

        @NonNull
        @Override
        public Attribution getAttribution() {
            return attribution;
        }
    }
}
