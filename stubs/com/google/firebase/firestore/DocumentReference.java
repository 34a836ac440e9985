// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, not served by any registry): a document of
// the local document store (see FirebaseFirestore); get reads it asynchronously.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    final String collectionId;
    final String documentId;

    DocumentReference(FirebaseFirestore firestore, String collectionId, String documentId) {
        this.firestore = firestore;
        this.collectionId = collectionId;
        this.documentId = documentId;
    }

    public String getPath() {
        return collectionId + "/" + documentId;
    }

    public Task<DocumentSnapshot> get(Source source) {
        return firestore.read(this, source);
    }
}
