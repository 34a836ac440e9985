// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, not served by any registry): a top-level
// collection of the local document store (see FirebaseFirestore).
package com.google.firebase.firestore;

public class CollectionReference {

    private final FirebaseFirestore firestore;
    private final String collectionPath;

    CollectionReference(FirebaseFirestore firestore, String collectionPath) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
    }

    public DocumentReference document(String documentPath) {
        if (documentPath == null) {
            throw new NullPointerException("Provided document path must not be null.");
        }
        // A path such as "a/b/c" passes here and becomes one key of this collection, whereas Cloud
        // Firestore reads it as a subcollection document.
        if (documentPath.isEmpty() || documentPath.split("/", -1).length % 2 == 0) {
            throw new IllegalArgumentException("Invalid document reference. Document references must have an even "
                    + "number of segments, but " + collectionPath + "/" + documentPath + " is not valid");
        }
        return new DocumentReference(firestore, collectionPath, documentPath);
    }
}
