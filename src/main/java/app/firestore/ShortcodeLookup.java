/*
 * Reads a shortcodes document straight from the server and turns it into a validity flag. As a
 * function it builds the settings, FAQ and stats document loads for the same key. A successful
 * read goes to EmitterTaskListener's expiry check, and a failure goes to its logging branch. Mode
 * 4 is an error handler that falls back to the English FAQ.
 */
package app.firestore;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Source;
import com.valtavo.lib.data.firestore.FirestoreDataSource;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;
import io.reactivex.internal.operators.single.SingleCreate;

/**
 * Looks up shortcode documents on the server and builds the settings, FAQ and stats loads.
 */
public final class ShortcodeLookup implements Function, SingleOnSubscribe {

    public final int mode;
    public final FirestoreDataSource source;

	public final String shortcode;

    public ShortcodeLookup(FirestoreDataSource source, String shortcode, int mode) {
	this.mode = mode;
	this.source    = source;
	this.shortcode = shortcode;
    }

    @Override
    public void subscribe(SingleEmitter emitter) {
	FirestoreDataSource dataSource = source;
	// Source.SERVER skips the local cache, so when the server cannot be reached the read fails
	// instead of returning a cached pass.
	DocumentReference ref = dataSource.firestore.collection("shortcodes").document(shortcode);
	ref.get(Source.SERVER).addOnSuccessListener(dataSource.executor, new EmitterTaskListener(emitter, 4))
		.addOnFailureListener(dataSource.executor, new EmitterTaskListener(emitter, 5));
    }

    @Override
    public Object apply(Object v) {
	int mode = this.mode;
	String shortcode = this.shortcode;
	FirestoreDataSource source = this.source;
	switch(mode) {
	case 0: {
	    return new SingleCreate<>(new DocumentFetcher(source, "settings", shortcode, 2));
	}
	case 1: {
	    // The nested lookup's mode matters only to apply; subscribe does not read it.
	    return new SingleCreate<>(new ShortcodeLookup(source, shortcode, 3));
	}
	case 2: {
	    return new SingleCreate<>(new DocumentFetcher(source, "faq", shortcode, 2));
	}
	case 4: {
	    Throwable error = (Throwable)v;
	    boolean firestoreError = error instanceof FirebaseFirestoreException;
	    Single single;
	    // Falls back to the English FAQ when the requested one cannot be read
	    if ((firestoreError && ((FirebaseFirestoreException)error).getCode() == FirebaseFirestoreException.Code.NOT_FOUND
		    || FirestoreDataSource.isPermissionDenied(error)) && !shortcode.equalsIgnoreCase("en")) {
		if (firestoreError) {

		    ((FirebaseFirestoreException)error).getCode().name();
		}
		else {
		    error.getClass();
		}
		// Only NOT_FOUND or permission denied errors, for a key other than en in any letter case,
		// reach this line. Excluding en keeps the fallback from asking again for the same
		// document.
		single = source.getFaqQuestions("en", false);
	    }
	    else {
		single = Single.error(error);
	    }
	    return single;
	}
	default: {
	    return new SingleCreate<>(new DocumentFetcher(source, "stats", shortcode, 2));
	}
	}
    }
}
