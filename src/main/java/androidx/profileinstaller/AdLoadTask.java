package androidx.profileinstaller;

import android.content.Context;

import com.valtavo.lib.App;

/**
 * Context-bound task selected by a; kinds 3 to 11 and any value above them call into App with the
 * stored context.
 */
public final class b implements Runnable {
    public final int a;
    public final Context b;

    public b(Context context, int i) {
        this.a = i;
        this.b = context;
    }

    @Override
    public final void run() {
        switch (this.a) {
            case 3:
                App.loadInterstitialAd(this.b);
                return;
            case 4:
                App.loadInterstitialAd2(this.b);
                return;
            case 5:
                App.reloadInterstitialAd2(this.b);
                return;
            case 6:
                App.loadNativeAd(this.b);
                return;
            case 7:
                App.reloadInterstitialAd(this.b);
                return;
            case 8:
                App.loadRewardedAd(this.b);
                return;
            case 9:
                App.reloadInterstitialAd(this.b);
                return;
            case 10:
                App.reloadInterstitialAd2(this.b);
                return;
            case 11:
                App.reloadInterstitialAd(this.b);
                return;
            default:
                App.reloadInterstitialAd2(this.b);
                return;
        }
    }
}
