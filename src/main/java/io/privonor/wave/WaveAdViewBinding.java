/*
 * View binding of layout wave_ad_view (the fullscreen ad screen), written in the form of a
 * generated one: the views by id as public fields, getRoot, inflate and bind.
 */
package io.privonor.wave;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.privonor.wave.dsp.domain.fullscreen.show.ui.adview.widget.CountDownView;
import io.privonor.wave.utils.view.AspectRatioFrameLayout;

/**
 * Gives the ad screen's views as final fields, filled once by bind. VastAdView and the other ad
 * views reach the video container, buttons and end card through these fields.
 */
public final class WaveAdViewBinding {
    /**
     * The inflated layout root. getRoot hands it out so the caller can set it as the content view.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final TextView close;

    @NonNull
    public final CountDownView countdownClose;

    @NonNull
    public final ImageView endCard;

    /**
     * A nested binding rather than a view. Its info and logo are searched for under the view with
     * id header, not across the whole screen.
     */
    @NonNull
    public final WaveAdHeaderBinding header;

    @NonNull
    public final FrameLayout installPromptContainer;

    @NonNull
    public final TextView mute;

    @NonNull
    public final TextView skipVideo;

    /**
     * An AspectRatioFrameLayout, so the video view can keep its aspect ratio; VastAdView sets it
     * to FIT to letterbox the video.
     */
    @NonNull
    public final AspectRatioFrameLayout videoContainer;

    @NonNull
    public final ImageView videoInstallButtonIcon;

    @NonNull
    public final FrameLayout videoInstallButtonIconContainer;

    @NonNull
    public final FrameLayout webContainer;

    /**
     * Private, so every instance comes from bind and all fields are filled in the same order.
     */
    private WaveAdViewBinding(@NonNull FrameLayout rootView, @NonNull TextView close,
            @NonNull CountDownView countdownClose, @NonNull ImageView endCard,
            @NonNull WaveAdHeaderBinding header, @NonNull FrameLayout installPromptContainer,
            @NonNull TextView mute, @NonNull TextView skipVideo,
            @NonNull AspectRatioFrameLayout videoContainer, @NonNull ImageView videoInstallButtonIcon,
            @NonNull FrameLayout videoInstallButtonIconContainer, @NonNull FrameLayout webContainer) {
        this.rootView = rootView;
        this.close = close;
        this.countdownClose = countdownClose;
        this.endCard = endCard;
        this.header = header;
        this.installPromptContainer = installPromptContainer;
        this.mute = mute;
        this.skipVideo = skipVideo;
        this.videoContainer = videoContainer;
        this.videoInstallButtonIcon = videoInstallButtonIcon;
        this.videoInstallButtonIconContainer = videoInstallButtonIconContainer;
        this.webContainer = webContainer;
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Shorthand for inflating with no parent and without attaching. With a null parent the
     * inflater has no parent to build the root's layout params from.
     */
    @NonNull
    public static WaveAdViewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WaveAdViewBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation always passes false for attaching. The root is added to the parent by hand, so
        // bind runs on the layout root in both cases.
        View root = inflater.inflate(R.layout.wave_ad_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The root is cast to FrameLayout, so a layout with another root type fails here with
     * ClassCastException. Every other view is found by its id under this root.
     */
    @NonNull
    public static WaveAdViewBinding bind(@NonNull View rootView) {
        return new WaveAdViewBinding(
                (FrameLayout) rootView,
                rootView.findViewById(R.id.close),
                rootView.findViewById(R.id.countdown_close),
                rootView.findViewById(R.id.end_card),
                WaveAdHeaderBinding.bind(rootView.findViewById(R.id.header)),
                rootView.findViewById(R.id.install_prompt_container),
                rootView.findViewById(R.id.mute),
                rootView.findViewById(R.id.skip_video),
                rootView.findViewById(R.id.video_container),
                rootView.findViewById(R.id.video_install_button_icon),
                rootView.findViewById(R.id.video_install_button_icon_container),
                rootView.findViewById(R.id.web_container));
    }
}
