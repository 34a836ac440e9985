package app.firestore;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Source;
import com.valtavo.lib.data.firestore.FirestoreDataSource;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;
import io.reactivex.internal.operators.single.SingleCreate;

/**
 * Fetches a single document of a collection; as a function, builds that fetch once a user is available.
 */
public final class DocumentFetcher implements Function, SingleOnSubscribe {

    public final int mode;
    public final FirestoreDataSource source;

	public final String collection;

	public final String documentPath;

    public DocumentFetcher(FirestoreDataSource source, String collection, String documentPath, int mode) {
	this.mode           = mode;
	this.source         = source;
	this.collection     = collection;
	this.documentPath   = documentPath;
    }

    @Override
    public void subscribe(SingleEmitter emitter) {
	FirestoreDataSource dataSource = source;

	// Initialize a reference from where the data will be retrieved
	String documentPath = this.documentPath;
	DocumentReference documentReference = dataSource.firestore.collection(collection).document(documentPath);
	// Source.DEFAULT can serve cached data when the device is offline.
	documentReference.get(Source.DEFAULT).addOnSuccessListener(dataSource.executor, (OnSuccessListener<DocumentSnapshot>) snapshot -> {
		    // A document that does not exist fails as NOT_FOUND.
		    if (snapshot != null && snapshot.exists()) {
			FirestoreDataSource.emitSuccess(emitter, snapshot);
		    } else {
			FirestoreDataSource.emitError(emitter, new FirebaseFirestoreException(
				"Document not found: " + collection + "/" + documentPath, FirebaseFirestoreException.Code.NOT_FOUND));
		    }
		})
		.addOnFailureListener(dataSource.executor, new EmitterTaskListener(emitter, 3));
    }

    @Override
    public Object apply(Object authUser) {
	int mode = this.mode;
	String documentPath = this.documentPath;
	String collection = this.collection;
	FirestoreDataSource source = this.source;
	switch (mode) {
	// Both modes build the same fetch; the user is not used.
	case 0:		return new SingleCreate<>(new DocumentFetcher(source, collection, documentPath, 2));
	default:	return new SingleCreate<>(new DocumentFetcher(source, collection, documentPath, 2));
	    }
    }
}
