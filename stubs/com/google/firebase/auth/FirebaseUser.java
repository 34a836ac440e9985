// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, not served by any registry): a signed-in
// user of the app's Firebase project.
package com.google.firebase.auth;

public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
