/*
 * A Runnable that reports success to the stored callback with a new
 * NullReturningWebViewStartUpResult.
 */
package androidx.webkit;

import android.net.Uri;

public final class c_2 implements Runnable {
    public final WebViewCompat.WebViewStartUpCallback a;

    public c_2(WebViewCompat.WebViewStartUpCallback callback) {
        this.a = callback;
    }

    @Override
    public final void run() {
        Uri uri = WebViewCompat.a;
        this.a.onSuccess(new WebViewCompat.NullReturningWebViewStartUpResult());
    }
}
