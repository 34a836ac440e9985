// Stand-in for the Google Mobile Ads next-gen SDK (not served by any registry):
// a native request names the ad unit, the ad types and the video options.
package com.google.android.libraries.ads.mobile.sdk.nativead;

import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.VideoOptions;

import java.util.List;

/**
 * This request only stores its values. NativeAdLoader here reads just the ad unit ID, so the ad
 * types and video options have no effect, unlike the real SDK, which uses them to shape the
 * request.
 */
public final class NativeAdRequest extends AdRequest {
    private final List<NativeAd.NativeAdType> nativeAdTypes;
    private final VideoOptions videoOptions;

    private NativeAdRequest(String adUnitId, List<NativeAd.NativeAdType> nativeAdTypes, VideoOptions videoOptions) {
        super(adUnitId);
        this.nativeAdTypes = nativeAdTypes;
        this.videoOptions = videoOptions;
    }

    public List<NativeAd.NativeAdType> getNativeAdTypes() {
        return nativeAdTypes;
    }

    public VideoOptions getVideoOptions() {
        return videoOptions;
    }

    public static final class Builder {
        private final String adUnitId;
        private final List<NativeAd.NativeAdType> nativeAdTypes;
        private VideoOptions videoOptions;

        public Builder(String adUnitId, List<NativeAd.NativeAdType> nativeAdTypes) {
            this.adUnitId = adUnitId;
            this.nativeAdTypes = nativeAdTypes;
        }

        public Builder setVideoOptions(VideoOptions videoOptions) {
            this.videoOptions = videoOptions;
            return this;
        }

        public NativeAdRequest build() {
            return new NativeAdRequest(adUnitId, nativeAdTypes, videoOptions);
        }
    }
}
