/*
 * Wraps a WebView start-up callback so that the wrapped callback gets the result on the main
 * thread rather than on the thread that reported it.
 */
package androidx.webkit;

import app.task.TaskRunnable;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public final class b implements WebViewCompat.WebViewStartUpCallback {
    /**
     * Because delivery goes through a post, this callback gets the result only after onSuccess has
     * already returned.
     */
    public final WebViewCompat.WebViewStartUpCallback a;

    public b(WebViewCompat.WebViewStartUpCallback callback) {
        this.a = callback;
    }

    @Override
    public final void onSuccess(WebViewStartUpResult webViewStartUpResult) {
        Uri uri = WebViewCompat.a;
        // Deliver the result to the wrapped callback on the main thread.
        new Handler(Looper.getMainLooper()).post(new TaskRunnable(11, this.a, webViewStartUpResult));
    }
}
