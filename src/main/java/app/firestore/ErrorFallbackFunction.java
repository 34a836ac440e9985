/*
 * Maps a failed settings load or code activation load to its fallback Single. When forceRefresh is
 * false and the error is an auth error, the load reruns through retryWithFreshAuth; any other
 * error is emitted again. Mode 0 also logs the error first unless the device is offline.
 */
package app.firestore;

import android.util.Log;

import com.valtavo.lib.data.firestore.FirestoreDataSource;

import io.reactivex.Single;
import io.reactivex.functions.Function;

/**
 * Error fallback for the settings and code activation loads: retries once with fresh auth
 * when the error is an auth error, otherwise passes the error on.
 */
public final class ErrorFallbackFunction implements Function {

    public final int mode;
    public final FirestoreDataSource source;

	public final boolean forceRefresh;

	public final String key;

    public ErrorFallbackFunction(FirestoreDataSource source, boolean forceRefresh, String key, int mode) {
	this.mode         = mode;
	this.source        = source;
	this.forceRefresh = forceRefresh;
	this.key          = key;
    }

    @Override
    public final Object apply(Object v) {
	int mode = this.mode;

	Throwable err = (Throwable)v;
	Single single;
	switch (mode) {
	case 0:
	    // The rerun asks for a forced load (SettingsLoadCallable mode 3 loads ad settings). A
	    // forceRefresh of true skips the retry, so a failing forced load ends in the error.
	    if(!forceRefresh && FirestoreDataSource.isUnauthenticated(err)) {
		single = source.retryWithFreshAuth(new SettingsLoadCallable(source, key, 3));
	    }
	    else {
		if (!FirestoreDataSource.isOffline(err)) {
		    Log.e("FirestoreDataSource", "loadSettings \u2190 ERROR [settings/" + key + "]", err);
		}
		single = Single.error(err);
	    }
	    break;
	default:
	    if (!forceRefresh && FirestoreDataSource.isUnauthenticated(err)) {
		// SettingsLoadCallable mode 0 reruns activateCode for the key.
		single = source.retryWithFreshAuth(new SettingsLoadCallable(source, key, 0));
	    }
	    else {
		single = Single.error(err);
	    }
	    break;
	}
	return single;
    }
}
