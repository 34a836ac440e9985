// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, not served by any registry): a path to a
// (possibly nested) field of a document.
package com.google.firebase.firestore;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class FieldPath {

    final List<String> segments;

    private FieldPath(List<String> segments) {
        this.segments = segments;
    }

    public static FieldPath of(String... fieldNames) {
        if (fieldNames.length == 0) {
            throw new IllegalArgumentException("Invalid field path. Provided path must not be empty.");
        }
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i] == null || fieldNames[i].isEmpty()) {
                throw new IllegalArgumentException("Invalid field name at argument " + (i + 1)
                        + ". Field names must not be null or empty.");
            }
        }
        return new FieldPath(Collections.unmodifiableList(Arrays.asList(fieldNames.clone())));
    }

    @Override
    public String toString() {
        // Segments are joined unescaped, so FieldPath.of("a.b", "c") prints a.b.c here; Cloud
        // Firestore quotes such names in backticks.
        return String.join(".", segments);
    }
}
