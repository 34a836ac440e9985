/*
 * Runnable whose kind picks one of four startup jobs, with the data held in five untyped slots
 * whose meaning depends on that kind. Kind 0 fetches the emergency-mode remote config and either
 * applies it or opens manual entry. Kind 1 applies an already known config. Kind 2 runs a block
 * inside a trace section and reports a work operation state. Any other kind waits for a Firestore
 * user and then initializes the client. The generic constructor must be given objects that match
 * the casts in run, or run throws ClassCastException.
 */
package app.task;

import android.app.Activity;
import android.content.Context;

import androidx.activity.result.ActivityResultLauncher;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;
import androidx.work.Operation;
import androidx.work.Tracer;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.auth.User;
import com.google.firebase.firestore.core.ComponentProvider;
import com.google.firebase.firestore.core.FirestoreClient;
import com.google.firebase.firestore.remote.GrpcMetadataProvider;
import com.valtavo.lib.feature.splash.SplashActivity;
import com.valtavo.lib.feature.splash.SplashLazyString;
import com.valtavo.lib.troubleshooting.EmergencyMode;
import com.valtavo.lib.util.SharedPrefs;

import java.util.concurrent.ExecutionException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class StartupTask implements Runnable {
    public final Object owner;
    public final Object context;
    public final Object taskSource;
    public final Object provider;
    public final Object metadata;
    public final int kind;

    public StartupTask(Object owner, Object context, Object taskSource, Object provider, Object metadata, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.context = context;
        this.taskSource = taskSource;
        this.provider = provider;
        this.metadata = metadata;
    }

    /**
     * Sets kind 3, which is handled by the default branch of run.
     */
    public StartupTask(FirestoreClient client, TaskCompletionSource userSource, Context context, ComponentProvider componentProvider, GrpcMetadataProvider metadataProvider) {
        this.kind = 3;
        this.owner = client;
        this.taskSource = userSource;
        this.context = context;
        this.provider = componentProvider;
        this.metadata = metadataProvider;
    }

    /**
     * The config goes into taskSource and the fragment manager into provider, matching the casts
     * in kind 1.
     */
    public StartupTask(EmergencyMode emergencyMode, Activity activity, FragmentManager fragmentManager, String config, ActivityResultLauncher launcher) {
        this.kind = 1;
        this.owner = emergencyMode;
        this.context = activity;
        this.provider = fragmentManager;
        this.taskSource = config;
        this.metadata = launcher;
    }

    public final void run() {
        switch (this.kind) {
            case 0: {
                EmergencyMode em = (EmergencyMode) this.owner;
                Context ctx = (Context) this.context;
                SplashActivity act = (SplashActivity) this.taskSource;
                FragmentManager fm = (FragmentManager) this.provider;
                ActivityResultLauncher launcher = (ActivityResultLauncher) this.metadata;

                SplashLazyString getRemoteConfig = em.remoteConfigProvider;
                // The state moves to FETCHING_REMOTE_CONFIG before the provider is invoked.
                em.setState(EmergencyMode.State.FETCHING_REMOTE_CONFIG);

                String configResult;
                try {
                    SplashLazyString getRemoteConfig2 = em.remoteConfigProvider;
                    String rawConfig = (String) getRemoteConfig2.invoke();
                    // A null fetch result is replaced with an empty string so parseConfig never
                    // receives null. Whether the result is usable is decided by the blank check
                    // below.
                    if (rawConfig == null) rawConfig = "";
                    configResult = EmergencyMode.parseConfig(rawConfig);
                } catch (Throwable t) {
                    em.errorMessage = t.getMessage();
                    em.setState(EmergencyMode.State.MANUAL_ENTERING);
                    SharedPrefs.setRemoteConfigFailed(Boolean.TRUE, ctx);
                    em.showManualEntry(act, fm, launcher, em.errorMessage, null);
                    return;
                }

                // A null or blank parse result also opens manual entry, but with no error message
                // and without marking the remote config as failed.
                if (configResult == null || StringsKt.isBlank(configResult)) {
                    em.setState(EmergencyMode.State.MANUAL_ENTERING);
                    em.showManualEntry(act, fm, launcher, null, null);
                } else {
                    em.useConfig(act, fm, configResult, launcher);
                }
                return;
            }
            case 1: {
                EmergencyMode em = (EmergencyMode) this.owner;
                Activity act = (Activity) this.context;
                FragmentManager fm = (FragmentManager) this.provider;
                String config = (String) this.taskSource;
                ActivityResultLauncher launcher = (ActivityResultLauncher) this.metadata;

                int i = EmergencyMode.stability;
                // Applies the config captured at construction through the same useConfig call kind
                // 0 makes after a good parse.
                em.useConfig(act, fm, config, launcher);
                return;
            }
            case 2: {
                Tracer tracer = (Tracer) this.owner;
                String sectionName = (String) this.context;
                Function0 block = (Function0) this.taskSource;
                MutableLiveData ld = (MutableLiveData) this.provider;
                CallbackToFutureAdapter.Completer completer = (CallbackToFutureAdapter.Completer) this.metadata;

                // isEnabled is read once, so endSection runs exactly when beginSection ran, even
                // if tracing is switched on or off meanwhile.
                boolean enabled = tracer.isEnabled();
                try {
                    if (enabled) tracer.beginSection(sectionName);
                    // This try also covers the success reporting, so an exception thrown while
                    // handing over the success state is caught and reported as a failure.
                    try {
                        block.invoke();
                        Operation.State.SUCCESS success = Operation.SUCCESS;
                        ld.i(success);
                        completer.set(success);
                    } catch (Throwable t) {
                        // The throwable travels both inside the failure state and as the future's
                        // exception, so each of the two consumers sees it.
                        Operation.State.FAILURE failure = new Operation.State.FAILURE(t);
                        ld.i(failure);
                        completer.setException(t);
                    }
                    Unit unit = Unit.INSTANCE;
                } finally {
                    // Because this is in finally, the section closes whether the block succeeded,
                    // failed or the reporting itself threw.
                    if (enabled) tracer.endSection();
                }
                return;
            }
            default: {
                final FirestoreClient client = (FirestoreClient) this.owner;
                TaskCompletionSource tcs = (TaskCompletionSource) this.taskSource;
                Context ctx = (Context) this.context;
                ComponentProvider provider = (ComponentProvider) this.provider;
                GrpcMetadataProvider postProvider = (GrpcMetadataProvider) this.metadata;

                User user;
                try {
                    // Tasks.await blocks until the user task finishes and throws
                    // IllegalStateException on the main thread, so this kind must run on a
                    // background thread.
                    user = (User) Tasks.await(tcs.getTask());
                } catch (InterruptedException | ExecutionException e) {
                    // Interruption or task failure is rethrown unchecked, so initialize is never
                    // reached without a user.
                    throw new RuntimeException(e);
                }
                client.initialize(ctx, user, provider, postProvider);
                return;
            }
        }
    }
}
