// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, not served by any registry): where a read
// may be served from. DEFAULT reads the server and falls back to the local cache when the server is unreachable;
// SERVER never uses the cache.
package com.google.firebase.firestore;

public enum Source {
    DEFAULT,
    SERVER
}
