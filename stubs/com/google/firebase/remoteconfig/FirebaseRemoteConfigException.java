// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config: 21.5.0 is served, but its fetch needs
// Google's Remote Config server, which can't be reached here): the exception a failed fetch completes with.
package com.google.firebase.remoteconfig;

import com.google.firebase.FirebaseException;

public class FirebaseRemoteConfigException extends FirebaseException {

    public FirebaseRemoteConfigException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }
}
