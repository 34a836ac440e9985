/*
 * A plain dialog whose content is set in onCreate from the four final constructor values. closeApp
 * picks the title, pro and nativeAd decide whether the ad view is filled or hidden, and the three
 * buttons route to the listener. Because every value is fixed before show(), onCreate reads them
 * once and nothing changes later.
 */
package com.valtavo.lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView;
import com.valtavo.lib.R;
import com.valtavo.lib.util.NativeAdsHelper;

/**
 * Asks before the VPN is disconnected (closeApp false) or the app is closed (closeApp true).
 * Free users see the cached native ad in it. Exit and "don't show again" go to the listener;
 * cancel only closes the dialog.
 */
public class CloseAppDialog extends Dialog {

    public interface OnCloseAppDialogListener {
        void onExit();

        void onNeverShowAgain();
    }

    private final boolean pro;
    private final boolean closeApp;
    private final NativeAd nativeAd;
    private final OnCloseAppDialogListener listener;

    public CloseAppDialog(Context context, boolean pro, boolean closeApp, NativeAd nativeAd,
                          OnCloseAppDialogListener listener) {
        super(context);
        this.pro = pro;
        this.closeApp = closeApp;
        this.nativeAd = nativeAd;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, because the framework refuses a window feature once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_close_app);

        ((TextView) findViewById(R.id.closeAppTitle))
                .setText(closeApp ? R.string.close_app_title : R.string.disconnect_title);

        NativeAdView adView = findViewById(R.id.closeAppNativeAd);
        // Pro users never get the ad, even when one is cached. A null ad also hides the view, so
        // an ad that has not loaded leaves no empty frame.
        if (pro || nativeAd == null) {
            adView.setVisibility(View.GONE);
        } else {
            NativeAdsHelper.populate(nativeAd, adView);
            adView.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.closeAppExit).setOnClickListener(v -> {
            dismiss();
            listener.onExit();
        });
        // The listener hears onNeverShowAgain before onExit, so whatever it records is in place
        // when the exit runs.
        findViewById(R.id.closeAppNeverShow).setOnClickListener(v -> {
            listener.onNeverShowAgain();
            dismiss();
            listener.onExit();
        });
        findViewById(R.id.closeAppCancel).setOnClickListener(v -> dismiss());
    }
}
