/*
 * Fills a NativeAdView from a NativeAd, choosing between two layout variants by the media's aspect
 * ratio. populate computes the ratio, shows one variant and hides the other, and registers that
 * variant's asset views on the ad view. It then sets text, images and visibility for each asset,
 * and finally sets an empty video lifecycle callback when the media qualifies. Body,
 * call-to-action, price, store and advertiser views are shared by both variants. Headline, icon,
 * media and star rating each have a view per variant. getVisualMediaAspectRatio tries several
 * sources in turn and returns 0 when none gives a size.
 */
package com.valtavo.lib.util;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.libraries.ads.mobile.sdk.common.VideoController;
import com.google.android.libraries.ads.mobile.sdk.nativead.MediaView;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView;

public class NativeAdsHelper {

    /**
     * Preconditions: the ad must have media content, because the ratio lookup reads it without a
     * check. The view must contain every ID used here, because the results are cast and used
     * without null checks.
     */
    public static void populate(NativeAd ad, NativeAdView view) {
        float aspectRatio = getVisualMediaAspectRatio(ad);
        DisplayMetrics displayMetrics = view.getContext().getResources().getDisplayMetrics();
        boolean isLandscape = view.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        MediaView mediaView;

        // A ratio of 0 means no size was found and also takes this branch. For example, 16:9 media
        // gives 1.78 and lands here, while 1:1 gives exactly 1.0 and takes the other branch.
        if (aspectRatio > 1.0f || aspectRatio == 0.0f) {
            // Wide or unknown media: first layout variant
            view.findViewById(2131428163).setVisibility(View.VISIBLE);
            view.findViewById(2131428164).setVisibility(View.GONE);
            mediaView = view.findViewById(2131428174);
            view.setHeadlineView(view.findViewById(2131428353));
            view.setBodyView(view.findViewById(2131427519));
            view.setCallToActionView(view.findViewById(2131427384));
            view.setIconView(view.findViewById(2131427958));
            view.setPriceView(view.findViewById(2131428352));
            view.setStarRatingView(view.findViewById(2131428436));
            view.setStoreView(view.findViewById(2131428583));
            view.setAdvertiserView(view.findViewById(2131427473));

            if (aspectRatio != 0.0f) {
                // The resize is posted, so it runs later from the view's message queue. It is
                // skipped when the ratio is unknown.
                mediaView.post(new DensityAspectRatioApplier(mediaView, aspectRatio, displayMetrics.density, view));
            }
        } else {
            // Tall or square media: second layout variant
            view.findViewById(2131428163).setVisibility(View.GONE);
            view.findViewById(2131428164).setVisibility(View.VISIBLE);
            mediaView = view.findViewById(2131428175);
            view.setHeadlineView(view.findViewById(2131428354));
            view.setBodyView(view.findViewById(2131427519));
            view.setCallToActionView(view.findViewById(2131427384));
            view.setIconView(view.findViewById(2131427959));
            view.setPriceView(view.findViewById(2131428352));
            view.setStarRatingView(view.findViewById(2131428437));
            view.setStoreView(view.findViewById(2131428583));
            view.setAdvertiserView(view.findViewById(2131427473));

            if (aspectRatio != 0.0f) {
                // The tall variant's applier gets no density, unlike the wide one.
                mediaView.post(new AspectRatioApplier(mediaView, aspectRatio, view));
            }
        }

        ((TextView) view.getHeadlineView()).setText(ad.getHeadline());
        ((TextView) view.getHeadlineView()).setMaxLines(3);

        // CENTER_CROP fills the media view and crops any overflow when the image ratio differs
        // from the view's.
        mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        mediaView.setMediaContent(ad.getMediaContent());

        // A missing body or call to action is made INVISIBLE and keeps its space. Missing icon,
        // price, store, rating and advertiser are made GONE and collapse.
        if (ad.getBody() == null) {
            view.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            view.getBodyView().setVisibility(View.VISIBLE);
            // In landscape the body is capped at two lines, and one more view in the layout is
            // hidden.
            if (isLandscape) {
                ((TextView) view.getBodyView()).setMaxLines(2);
                view.findViewById(2131428073).setVisibility(View.GONE);
            }
            ((TextView) view.getBodyView()).setText(ad.getBody());
        }

        if (ad.getCallToAction() == null) {
            view.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            view.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) view.getCallToActionView()).setText(ad.getCallToAction());
        }

        if (ad.getIcon() == null) {
            view.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) view.getIconView()).setImageDrawable(ad.getIcon().getDrawable());
            // The icon is made visible only after its drawable is set.
            view.getIconView().setVisibility(View.VISIBLE);
        }

        if (ad.getPrice() == null) {
            view.getPriceView().setVisibility(View.GONE);
        } else {
            view.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) view.getPriceView()).setText(ad.getPrice());
        }

        if (ad.getStore() == null) {
            view.getStoreView().setVisibility(View.GONE);
        } else {
            view.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) view.getStoreView()).setText(ad.getStore());
        }

        View starRatingView = view.getStarRatingView();
        Double starRating = ad.getStarRating();
        // The rating view is made read-only and not focusable. A view that is not a RatingBar is
        // hidden, and a null view is skipped.
        if (starRatingView instanceof RatingBar) {
            RatingBar starRatingBar = (RatingBar) starRatingView;
            starRatingBar.setIsIndicator(true);
            starRatingBar.setClickable(false);
            starRatingBar.setFocusable(false);
            if (starRating == null) {
                starRatingBar.setVisibility(View.GONE);
            } else {
                // The Double rating is narrowed to float, e.g. 4.5 becomes 4.5f.
                starRatingBar.setRating(starRating.floatValue());
                starRatingBar.setVisibility(View.VISIBLE);
            }
        } else if (starRatingView != null) {
            starRatingView.setVisibility(View.GONE);
        }

        if (ad.getAdvertiser() == null) {
            view.getAdvertiserView().setVisibility(View.GONE);
        } else {
            ((TextView) view.getAdvertiserView()).setText(ad.getAdvertiser());
            view.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        ad.getAdUnitId();

        // Called last, after every asset view has been registered and filled, with the MediaView
        // picked above.
        view.registerNativeAd(ad, mediaView);

        // The callback is set only when media content exists, it has video content and the
        // VideoController is non-null. Its onVideoEnd does nothing.
        if (ad.getMediaContent() != null && ad.getMediaContent().hasVideoContent()) {
            VideoController vc = ad.getMediaContent().getVideoController();
            if (vc != null) {
                vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                    @Override
                    public final void onVideoEnd() {}
                });
            }
        }
    }

    /**
     * The media content's aspect ratio (width over height). 0 means unknown.
     */
    private static float getVisualMediaAspectRatio(NativeAd nativeAd) {
        return nativeAd.getMediaContent().getAspectRatio();
    }
}
