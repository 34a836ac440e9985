/*
 * Fills two unrelated callback roles, and the meaning of the five constructor values depends on
 * which method runs. As a resolver it posts a job built from b through e onto the executor in a.
 * As a task continuation it checks the installation ID and token tasks, then fetches config
 * through the ConfigFetchHandler. When the fetch reports status 0, it writes the new container to
 * the cache before handing back the response.
 */
package androidx.work;

import app.refresh.CallbackDispatcher;
import refresh.ConfigCallable;
import refresh.SuccessTaskAdapter;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.lifecycle.MutableLiveData;
import androidx.media3.exoplayer.audio.i;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.installations.InstallationTokenResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigClientException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;
import com.google.firebase.remoteconfig.internal.ConfigCacheClient;
import com.google.firebase.remoteconfig.internal.ConfigContainer;
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Executor;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class d implements Continuation, CallbackToFutureAdapter.Resolver {
    public final Object a;
    public final Object b;
    public final Object c;
    public final Object d;
    public final Object e;

    public d(Object primary, Object first, Object second, Object date, Object params) {
        this.a = primary;
        this.b = first;
        this.c = second;
        this.d = date;
        this.e = params;
    }

    @Override // androidx.concurrent.futures.CallbackToFutureAdapter.Resolver
    public Object g(CallbackToFutureAdapter.Completer completer) {
        ((Executor) this.a).execute(new i((Tracer) this.b, (String) this.c, (Function0) this.d, (MutableLiveData) this.e, completer, 1));
        return Unit.INSTANCE;
    }

    @Override // com.google.android.gms.tasks.Continuation
    public Object then(Task task) {
        int[] table = ConfigFetchHandler.k;
        ConfigFetchHandler configFetchHandler = (ConfigFetchHandler) this.a;
        Task idTask = (Task) this.b;
        // The incoming task argument is not read. The ID task in b and the token task in c must
        // each have succeeded, and either failure is wrapped with its cause in a client exception.
        if (!idTask.isSuccessful()) {
            return Tasks.forException(new FirebaseRemoteConfigClientException("Firebase Installations failed to get installation ID for fetch.", idTask.getException()));
        }
        Task tokenTask = (Task) this.c;
        if (!tokenTask.isSuccessful()) {
            return Tasks.forException(new FirebaseRemoteConfigClientException("Firebase Installations failed to get installation auth token for fetch.", tokenTask.getException()));
        }
        String installationId = (String) idTask.getResult();
        String authToken = ((InstallationTokenResult) tokenTask.getResult()).getToken();
        try {
            ConfigFetchHandler.FetchResponse response = configFetchHandler.a(installationId, authToken, (Date) this.d, (HashMap) this.e);
            // A nonzero status in response.a is returned as is, without touching the cache. Only
            // status 0 passes its ConfigContainer on to be stored.
            if (response.a != 0) {
                return Tasks.forResult(response);
            }
            ConfigCacheClient configCacheClient = configFetchHandler.f;
            ConfigContainer configContainer = response.b;
            Executor executor = configCacheClient.a;
            // The container goes through two steps on the cache's executor, then a step on the
            // handler's executor c maps success back to the response. A failure in any step fails
            // the returned task.
            return Tasks.call(executor, new ConfigCallable(8, configCacheClient, configContainer)).onSuccessTask(executor, new SuccessTaskAdapter(19, configCacheClient, configContainer)).onSuccessTask(configFetchHandler.c, new CallbackDispatcher(response, 25));
        } catch (FirebaseRemoteConfigException e) {
            // A config exception from the fetch becomes a failed task instead of escaping then.
            return Tasks.forException(e);
        }
    }
}
