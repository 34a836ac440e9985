// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config, not served by any registry): the
// exception a failed fetch completes with.
package com.google.firebase.remoteconfig;

import com.google.firebase.FirebaseException;

public class FirebaseRemoteConfigException extends FirebaseException {

    public FirebaseRemoteConfigException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }
}
