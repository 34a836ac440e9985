package app.firestore;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.Source;
import com.google.firebase.firestore.model.BasePath;
import com.google.firebase.firestore.model.ResourcePath;
import com.google.firebase.firestore.util.Preconditions;
import com.valtavo.lib.data.firestore.FirestoreDataSource;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;
import io.reactivex.internal.operators.single.SingleCreate;

import java.util.ArrayList;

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
	Query collectionQuery = dataSource.firestore.a(collection);
	String documentPath = this.documentPath;
	// Fails fast on a null path, before it is split into segments.
	Preconditions.a(documentPath, "Provided document path must not be null.");
	ResourcePath collectionPath = collectionQuery.a.e;
	BasePath path = ResourcePath.t(documentPath);
	ArrayList segments = new ArrayList<>(collectionPath.a);
	segments.addAll(path.a);
	DocumentReference documentReference = DocumentReference.a((ResourcePath)collectionPath.d(segments), collectionQuery.b);
	// Source.DEFAULT can serve cached data when the device is offline.
	documentReference.b(Source.DEFAULT).addOnSuccessListener(dataSource.executor, new androidx.transition.a_2(emitter, collection, documentPath, 8))
		.addOnFailureListener(dataSource.executor, new EmitterTaskListener(emitter, 3));
    }

    @Override
    public Object apply(Object oras) {
	FirebaseUser user = (FirebaseUser)oras;
	int mode = this.mode;
	String documentPath = this.documentPath;
	String collection = this.collection;
	FirestoreDataSource source = this.source;
	switch (mode) {
	// Both modes build the same fetch; the user is cast but not used.
	case 0:		return new SingleCreate<>(new DocumentFetcher(source, collection, documentPath, 2));
	default:	return new SingleCreate<>(new DocumentFetcher(source, collection, documentPath, 2));
	    }
    }
}
