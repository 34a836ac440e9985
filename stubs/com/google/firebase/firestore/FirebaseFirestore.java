// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, not served by any registry).
// The "server" is a local JSON file, firestore.json in the app's files dir (context.getFilesDir()), which a run or
// test writes: collections of documents of fields, e.g.
//   {"shortcodes": {"ABC123": {"expires_at": 1900000000}}, "stats": {"22": {"count_all_servers": 12}}}
// Every get reads the file afresh on a background thread: a document that is absent gives a snapshot whose
// exists() is false. A missing, unreadable or invalid file stands for an unreachable server (offline): the read
// fails with FirebaseFirestoreException UNAVAILABLE, except that Source.DEFAULT then serves what an earlier read of
// the same document left in this instance's cache, as the real client's local cache does. Reads only: the app
// writes nothing to Firestore.
// One instance per FirebaseApp (real, firebase-common), made on first getInstance(app); a new app of the same name
// (e.g. after FirebaseApp.clearInstancesForTest) gets a new instance.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseFirestore {

    static final String DATA_FILE_NAME = "firestore.json";

    /** App name to the instance of that app. */
    private static final Map<String, FirebaseFirestore> INSTANCES = new HashMap<>();

    private final FirebaseApp app;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "FirebaseFirestore");
        thread.setDaemon(true);
        return thread;
    });
    /** Document path to fields (null value: known not to exist) as last read from the server; executor only. */
    private final Map<String, Map<String, Object>> cache = new HashMap<>();

    private FirebaseFirestore(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseFirestore getInstance(FirebaseApp app) {
        if (app == null) {
            throw new NullPointerException("Provided FirebaseApp must not be null.");
        }
        synchronized (INSTANCES) {
            FirebaseFirestore instance = INSTANCES.get(app.getName());
            if (instance == null || instance.app != app) {
                instance = new FirebaseFirestore(app);
                INSTANCES.put(app.getName(), instance);
            }
            return instance;
        }
    }

    public CollectionReference collection(String collectionPath) {
        if (collectionPath == null) {
            throw new NullPointerException("Provided collection path must not be null.");
        }
        if (collectionPath.isEmpty() || collectionPath.contains("/")) {
            throw new IllegalArgumentException("Invalid collection reference. Only top-level collections are "
                    + "available here, but " + collectionPath + " is not one");
        }
        return new CollectionReference(this, collectionPath);
    }

    Task<DocumentSnapshot> read(DocumentReference reference, Source source) {
        return runAsync(() -> {
            String path = reference.getPath();
            Map<String, Object> store;
            try {
                store = readStore();
            } catch (Exception e) {
                if (source == Source.DEFAULT && cache.containsKey(path)) {
                    return new DocumentSnapshot(reference, cache.get(path));
                }
                throw new FirebaseFirestoreException("Failed to get document because the client is offline.",
                        FirebaseFirestoreException.Code.UNAVAILABLE);
            }
            Object collection = store.get(reference.collectionId);
            Object document = collection instanceof Map ? ((Map<?, ?>) collection).get(reference.documentId) : null;
            @SuppressWarnings("unchecked")
            Map<String, Object> fields = document instanceof Map ? (Map<String, Object>) document : null;
            cache.put(path, fields);
            return new DocumentSnapshot(reference, fields);
        });
    }

    private Map<String, Object> readStore() throws Exception {
        File file = new File(app.getApplicationContext().getFilesDir(), DATA_FILE_NAME);
        return toMap(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
    }

    private static Map<String, Object> toMap(JSONObject json) throws Exception {
        Map<String, Object> map = new LinkedHashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws Exception {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof Integer || value instanceof Long) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return value;
    }

    /** Runs the work on this instance's thread and completes the returned task with its result or exception. */
    private <T> Task<T> runAsync(Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        executor.execute(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
