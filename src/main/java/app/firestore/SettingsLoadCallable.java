/*
 * Reruns one keyed load on the data source with the forced flag true. Mode 0 activates a code,
 * mode 1 loads FAQ questions, mode 2 loads server config, and any other mode loads ad settings.
 */
package app.firestore;

import com.valtavo.lib.data.firestore.FirestoreDataSource;

import java.util.concurrent.Callable;

public final class SettingsLoadCallable implements Callable {

    public final int mode;
    public final FirestoreDataSource dataSource;

	public final String key;

    public SettingsLoadCallable(FirestoreDataSource dataSource, String key, int mode) {
	this.mode = mode;
	this.dataSource = dataSource;
	this.key = key;
    }

    @Override public final Object call() {
	switch (mode) {
	case 0:
	    return dataSource.activateCode(key, true);
	case 1:
	    return dataSource.getFaqQuestions(key, true);
	case 2:
	    return dataSource.getServerConfig(key, true);
	default:
	    return dataSource.getAdSettings(key, true);
	}
    }
}
