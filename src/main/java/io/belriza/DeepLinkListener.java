/*
 * Listener that receives the deep links the SDK takes from intents passed to onNewIntent.
 */
package io.belriza;

import android.net.Uri;

import androidx.annotation.NonNull;

public interface DeepLinkListener {
    void onDeepLinkReceived(@NonNull Uri deepLink);
}
