/*
 * Runs one App ad call picked by the kind fixed at construction, always passing the stored
 * context, so a single Runnable class can be posted for loading or reloading several ad formats.
 */
package androidx.profileinstaller;

import android.content.Context;

import com.valtavo.lib.App;

/**
 * Context-bound task selected by kind; kinds 3 to 11 and any value above them call into App with the
 * stored context.
 */
public final class AdLoadTask implements Runnable {
    public final int kind;
    public final Context context;

    public AdLoadTask(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void run() {
        // Several kinds share a call: 7, 9 and 11 all reload the first interstitial, while 5 and
        // 10 reload the second.
        switch (this.kind) {
            case 3:
                App.loadInterstitialAd(this.context);
                return;
            case 4:
                App.loadInterstitialAd2(this.context);
                return;
            case 5:
                App.reloadInterstitialAd2(this.context);
                return;
            case 6:
                App.loadNativeAd(this.context);
                return;
            case 7:
                App.reloadInterstitialAd(this.context);
                return;
            case 8:
                App.loadRewardedAd(this.context);
                return;
            case 9:
                App.reloadInterstitialAd(this.context);
                return;
            case 10:
                App.reloadInterstitialAd2(this.context);
                return;
            case 11:
                App.reloadInterstitialAd(this.context);
                return;
            // Every unlisted kind lands here, below 3 as well as above 11, so kind 0 also reloads
            // the second interstitial.
            default:
                App.reloadInterstitialAd2(this.context);
                return;
        }
    }
}
