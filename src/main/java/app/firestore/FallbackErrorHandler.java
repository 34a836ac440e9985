package app.firestore;

import android.util.Log;

import com.valtavo.lib.data.firestore.FirestoreDataSource;

import io.reactivex.Single;
import io.reactivex.functions.Function;

/**
 * Error fallback for the server config, FAQ and document loads.
 *
 * <p>When forceRefresh is false and the error is an auth error the data source retries via
 * {@link FirestoreDataSource#retryWithFreshAuth}. Otherwise the error is propagated as-is;
 * the server config and FAQ loads log it first.
 */
public final class FallbackErrorHandler implements Function {

    public final int mode;
    public final FirestoreDataSource source;

	public final boolean forceRefresh;

	public final String id;
	public final String documentPath;

    public FallbackErrorHandler(FirestoreDataSource source, boolean forceRefresh, String id, String documentPath,
	    int mode) {
	this.mode = mode;
	this.source = source;
	this.forceRefresh  = forceRefresh;
	this.id            = id;
	this.documentPath = documentPath;
    }

    @Override
    public final Object apply(Object v) {
	int mode = this.mode;
	Single single;
	Throwable err = (Throwable)v;

	switch (mode) {
	case 0:
		// Mode 2 of the callable retries the server config load with forceRefresh set.
		if(!forceRefresh && FirestoreDataSource.isUnauthenticated(err)) {	single = source.retryWithFreshAuth(new SettingsLoadCallable(source, id, 2));
		}
		else {
		Log.e("FirestoreDataSource", "loadServerConfig \u2190 ERROR [" + documentPath + "/" + id + "]", err);
		single = Single.error(err);
		}
		break;

	case 1:
		if(!forceRefresh && FirestoreDataSource.isUnauthenticated(err)) {	single = source.retryWithFreshAuth(new SettingsLoadCallable(source, id, 1));
		}
		else {
		Log.e("FirestoreDataSource", "loadFaq \u2190 ERROR [faq/" + documentPath + "]", err);
		single = Single.error(err);
		}
		break;

	default:
		// id and documentPath are swapped on the way into DocumentCallable, which takes the
		// collection before the document id.
		if(!forceRefresh && FirestoreDataSource.isUnauthenticated(err)) {	single = source.retryWithFreshAuth(new DocumentCallable(source, documentPath, id, 0));
		}
		else {
		single = Single.error(err);
		}
		break;
	}
	return single;
    }
}
