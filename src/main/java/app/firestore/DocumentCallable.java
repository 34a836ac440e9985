/*
 * Defers one document load on a data source until call() runs, so a fallback can rerun it after
 * fresh auth. Mode 0 loads dynamic config and any other mode loads the servers list, both with the
 * forced flag true.
 */
package app.firestore;

import com.valtavo.lib.data.firestore.FirestoreDataSource;

import java.util.concurrent.Callable;

/**
 * Deferred load of a document by collection and id, used to retry a load with fresh auth.
 */
public final class DocumentCallable implements Callable {

    public final int mode;
    public final FirestoreDataSource source;

	public final String collection;
	public final String documentId;

    public DocumentCallable(FirestoreDataSource source, String collection, String documentId, int mode) {
	this.mode = mode;
	this.source = source;
	this.collection = collection;
	this.documentId = documentId;
    }

    @Override public final Object call() {
	int mode = this.mode;
	String documentId = this.documentId;

	String collection = this.collection;
	FirestoreDataSource source = this.source;
	// The document error fallback builds mode 0 and passes its document path in as the collection.
	switch (mode) {
	case 0:
		return source.getDynamicConfig(collection, documentId, true);
	default:
		return source.getServersList(collection, documentId, true);
	}
    }
}
