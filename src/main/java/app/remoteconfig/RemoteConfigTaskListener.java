/*
 * Relays the outcome of a Remote Config task to the helper's listeners and cancels the helper's
 * pending timeout runnable once an outcome arrives. On completion it reports the reserve_urls
 * string with a null error if the task succeeded, or an empty string with the task's exception if
 * it did not. Failure and cancellation go to the failure listener. When a listener or the handler
 * is null, that step is skipped.
 */
package app.remoteconfig;

import ads_mobile_sdk.DeferredTask;

import android.os.Handler;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.services.RemoteConfigHelper;

public final class RemoteConfigTaskListener implements OnCompleteListener, OnFailureListener, OnCanceledListener {
    public final RemoteConfigHelper helper;

    public RemoteConfigTaskListener(RemoteConfigHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onCanceled() {
        RemoteConfigHelper.RemoteConfigHelperFailureListener failureListener = helper.failureListener;
        if (failureListener != null) {
            failureListener.onFailure(new Throwable("Canceled"));
        }
        // Removing the pending runnable keeps the timeout from also firing after the task has
        // settled.
        Handler handler = helper.handler;
        if (handler != null) {
            DeferredTask pendingCallback = helper.timeoutRunnable;
            if (pendingCallback != null) {
                handler.removeCallbacks(pendingCallback);
            }
        }
    }

    @Override
    public void onComplete(Task task) {
        boolean successful = task.isSuccessful();
        if (successful) {
            // The value is read from the helper's remote config at completion time, after the task
            // has succeeded.
            String urls = helper.remoteConfig.getString("reserve_urls");
            RemoteConfigHelper.RemoteConfigHelperCompleteListener completeListener = helper.completeListener;
            if (completeListener != null) {
                completeListener.onComplete(urls, null);
            }
        } else {
            RemoteConfigHelper.RemoteConfigHelperCompleteListener completeListener = helper.completeListener;
            if (completeListener != null) {
                // On failure the listener gets an empty string, which a successful read of an
                // empty value would also give, so the error argument is what tells the two apart.
                completeListener.onComplete("", task.getException());
            }
        }
        Handler handler = helper.handler;
        if (handler != null) {
            DeferredTask pendingCallback = helper.timeoutRunnable;
            if (pendingCallback != null) {
                handler.removeCallbacks(pendingCallback);
            }
        }
    }

    @Override
    public void onFailure(Exception e) {
        RemoteConfigHelper.RemoteConfigHelperFailureListener failureListener = helper.failureListener;
        if (failureListener != null) {
            failureListener.onFailure(e);
        }
        Handler handler = helper.handler;
        if (handler != null) {
            DeferredTask pendingCallback = helper.timeoutRunnable;
            if (pendingCallback != null) {
                handler.removeCallbacks(pendingCallback);
            }
        }
    }

}
