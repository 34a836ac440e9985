package com.valtavo.lib.data.firestore;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.appcheck.FirebaseAppCheck;
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.gson.Gson;
import com.services.AppCheckHelper;
import com.valtavo.lib.App;
import com.valtavo.lib.SettingPreferences;
import com.valtavo.lib.data.pojo.AdSettings;
import com.valtavo.lib.data.pojo.CodeActivationResponse;
import com.valtavo.lib.data.pojo.FaqQuestion;
import com.valtavo.lib.data.pojo.Server;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.internal.operators.single.SingleCache;
import io.reactivex.internal.operators.single.SingleCreate;
import io.reactivex.internal.operators.single.SingleDoOnError;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.HttpException;
import retrofit2.Response;

import app.firestore.AuthUserFetcher;
import app.firestore.DocumentCallable;
import app.firestore.DocumentFetcher;
import app.firestore.DynamicConfigRequest;
import app.firestore.ErrorFallbackFunction;
import app.firestore.FallbackErrorHandler;
import app.firestore.RelayApiSubscriber;
import app.firestore.ShortcodeLookup;

import app.handlers.AppCallbackHandler;

/**
 * Firebase data source bound to the secondary "remote_firestore" Firebase project.
 *
 * <p>Firestore reads and Cloud Functions calls are wrapped into RxJava {@link Single}s. Each call
 * signs in first, applies a timeout and hands any failure to a fallback function.
 */
public final class FirestoreDataSource {

  public final FirebaseFirestore firestore;
  public final FirebaseFunctions functions;
  public final FirebaseAuth auth;
  public final SettingPreferences settings;
  /**
   * Unbounded cached pool: it grows threads on demand and reuses idle ones.
   */
  public final ExecutorService executor = Executors.newCachedThreadPool();
  public final Object lock = new Object();

  /** Shared pending sign-in; cleared by {@link #retryWithFreshAuth(Callable)}. */
  public volatile SingleCache<FirebaseUser> cachedUser;

  public FirestoreDataSource(@NonNull Context context) {
    this.settings = new SettingPreferences(context, new Gson());

    // Each client stays null when its lookup throws. Firestore can be set while Auth and Functions
    // are null, and every public call checks its own field.
    FirebaseFirestore fs = null;
    FirebaseFunctions fn = null;
    FirebaseAuth a = null;
    try {
      FirebaseApp remoteApp = getRemoteApp(context);
      if (remoteApp != null) {
        fs = FirebaseFirestore.getInstance(remoteApp);
        try {
          // Functions is only looked up after Auth succeeds, so a failing Auth lookup leaves
          // Functions null as well.
          a = FirebaseAuth.getInstance(remoteApp);
          try {
            fn = FirebaseFunctions.getInstance(remoteApp);
          } catch (Exception e) {
            // Functions unavailable — leave null
          }
        } catch (Exception e) {
          // Auth unavailable — Functions are not set up either
        }
      } else {
        Log.e("FirestoreDataSource", "init: remote Firebase app is null — check google-services_1.json in assets");
      }
    } catch (Exception e) {
      // Firebase not configured — leave fields null
    }
    this.firestore = fs;
    this.auth = a;
    this.functions = fn;
    if (this.functions == null) {
      Log.e("FirestoreDataSource", "init: Firebase Functions not available — getDynamicConfig will fail");
    }
  }

  /**
   * Returns the secondary FirebaseApp named "remote_firestore", registering it from
   * {@code google-services_1.json} in assets when it does not exist yet, and installs the Play
   * Integrity App Check provider once per process.
   *
   * <p>Returns null when the options cannot be read from the asset file.
   */
  @Nullable
  public static FirebaseApp getRemoteApp(@NonNull Context context) {
    // Reuse the app if it is already registered
    FirebaseApp existing = null;
    try {
      // getInstance throws IllegalStateException for an unregistered name; that case falls through
      // to building the app from the asset.
      existing = FirebaseApp.getInstance("remote_firestore");
    } catch (IllegalStateException ignored) { }

    if (existing == null) {
      // Build options from google-services_1.json in assets
      FirebaseOptions options = null;
      try (InputStream is = context.getAssets().open("google-services_1.json")) {
        // available() is taken as the whole file size, and a single read() fills the buffer. An
        // empty file reads 0 bytes and leaves options null.
        byte[] buf = new byte[is.available()];
        if (is.read(buf) > 0) {
          String json = new String(buf, StandardCharsets.UTF_8);
          JSONObject root = new JSONObject(json);

          // Pick the client entry matching our package name.
          JSONObject projectInfo = root.getJSONObject("project_info");
          JSONArray clients = root.getJSONArray("client");
          String packageName = context.getPackageName();
          JSONObject clientEntry = null;

          for (int i = 0; i < clients.length(); i++) {
            JSONObject c = clients.optJSONObject(i);
            if (c != null) {
              JSONObject ci = c.optJSONObject("client_info");
              if (ci != null) {
                JSONObject ai = ci.optJSONObject("android_client_info");
                // Only an exact package_name match is taken. Entries without client_info or
                // android_client_info are skipped.
                if (ai != null && packageName.equals(ai.optString("package_name"))) {
                  clientEntry = c;
                  break;
                }
              }
            }
          }

          // Fallback: use the first client if no exact match found
          if (clientEntry == null) {
            // optJSONObject(0) returns null for an empty client array; options then stay null and
            // the method returns null.
            clientEntry = clients.optJSONObject(0);
          }

          if (clientEntry != null) {
            JSONObject clientInfo = clientEntry.getJSONObject("client_info");
            String appId = clientInfo.getString("mobilesdk_app_id");
            // Only the first api_key entry is used. A missing field throws, and the catch below
            // turns that into a null return.
            String apiKey = clientEntry.getJSONArray("api_key").getJSONObject(0).getString("current_key");
            String projectId = projectInfo.getString("project_id");
            String projectNumber = projectInfo.getString("project_number");
            String storageBucket = projectInfo.optString("storage_bucket", "");

            FirebaseOptions.Builder builder = new FirebaseOptions.Builder()
                .setApplicationId(appId)
                .setApiKey(apiKey)
                .setProjectId(projectId)
                .setGcmSenderId(projectNumber);
            // storage_bucket is optional and is only set when non-empty.
            if (!TextUtils.isEmpty(storageBucket)) {
              builder.setStorageBucket(storageBucket);
            }
            options = builder.build();
          }
        }
      } catch (Exception e) {
        options = null;
      }

      if (options == null) {
        return null;
      }

      existing = FirebaseApp.initializeApp(context.getApplicationContext(), options, "remote_firestore");
    }

    // The static flag makes the App Check provider install happen at most once per process, even
    // across several data source instances. The check and the set are not synchronized.
    if (!AppCheckHelper.installed) {
      FirebaseAppCheck.getInstance(existing)
          .installAppCheckProviderFactory(PlayIntegrityAppCheckProviderFactory.getInstance());
      AppCheckHelper.installed = true;
    }
    return existing;
  }

  // ═══════════════════════════════════════════════════════════════════════════
  // PUBLIC API
  // ═══════════════════════════════════════════════════════════════════════════

  /**
   * Get FAQ questions for the given language from the document
   * {@code <config version>_<lang>}.
   *
   * @return Single&lt;List&lt;FaqQuestion&gt;&gt;
   */
  public Single<List<FaqQuestion>> getFaqQuestions(@NonNull String lang, boolean force) {
    if (firestore == null) return Single.error(notConfiguredError());

    String version = parseLastSegment(App.configVersion);
    // With a config version URI ending in "v3" and lang "EN", this builds "v3_en"; with no version
    // it builds "main_en".
    String docPath = version + "_" + lang.toLowerCase();

    // Order: sign in, fetch, map, time out, fallback. The 15 second timeout covers the sign-in and
    // the fetch, so a timeout is also routed to the fallback.
    return currentUser()
        .flatMap(new ShortcodeLookup(this, docPath, 2))
        .map(new AppCallbackHandler(27))
        .timeout(15L, TimeUnit.SECONDS)
        .onErrorResumeNext(new FallbackErrorHandler(this, force, lang, docPath, 1));
  }

  /**
   * Get the config of the server with this ip from the collection that matches the protocol prefix.
   *
   * @return Single&lt;String&gt;
   */
  public Single<String> getServerConfig(@NonNull String ip, boolean force) {
    if (firestore == null) return Single.error(notConfiguredError());

    // Collection selected by protocol prefix (ss_, wg_, anything else)
    String protocol = settings.getProtocolPrefix();
    // Only the exact prefixes "ss_" and "wg_" pick a protocol collection; any other value,
    // including an empty one, reads "servers".
    String collection = switch (protocol) {
      case "ss_" -> "ss_servers";
      case "wg_" -> "wg_servers";
      default -> "servers";
    };

    return currentUser()
        .flatMap(new DocumentFetcher(this, collection, ip, 0))
        .map(snapshot -> {
          // The server document holds its config text in the "config" field.
          Object config = ((DocumentSnapshot) snapshot).get(FieldPath.of("config"));
          if (!(config instanceof String)) {
            throw new Exception("'config' field missing in: " + collection + "/" + ip);
          }
          return (String) config;
        })
        .timeout(15L, TimeUnit.SECONDS)
        .onErrorResumeNext(new FallbackErrorHandler(this, force, ip, collection, 0));
  }

  /**
   * Get the full server list from the server list collection of the given protocol
   * ("ss", "wg" or any other value for the default list).
   *
   * @return Single&lt;List&lt;Server&gt;&gt;
   */
  public Single<List<Server>> getServersList(@NonNull String appName, @NonNull String protocol, boolean force) {
    if (firestore == null) return Single.error(notConfiguredError());

    // This switch compares "ss" and "wg" without the trailing underscore, unlike
    // getServerConfig.
    String collection = switch (protocol) {
      case "ss" -> "ss_servers_list";
      case "wg" -> "wg_servers_list";
      default -> "servers_list";
    };
    return currentUser()
        .flatMap(new DocumentFetcher(this, collection, appName, 1))
        .map(new AppCallbackHandler(26))
        .timeout(15L, TimeUnit.SECONDS)
        .onErrorResumeNext(err -> {
          // Same policy as FallbackErrorHandler: one retry after a fresh sign-in on an auth error.
          if (!force && isUnauthenticated((Throwable) err)) {
            return retryWithFreshAuth(new DocumentCallable(this, appName, protocol, 1));
          }
          Log.e("FirestoreDataSource", "loadServers \u2190 ERROR [" + collection + "/" + appName + "]", (Throwable) err);
          return Single.error((Throwable) err);
        });
  }

  /**
   * Get the ad settings of the app (its config version).
   *
   * @return Single&lt;AdSettings&gt;
   */
  public Single<AdSettings> getAdSettings(@NonNull String appName, boolean force) {
    if (firestore == null) return Single.error(notConfiguredError());

    return currentUser()
        .flatMap(new ShortcodeLookup(this, appName, 0))
        .map(snapshot -> {
          // The settings document's fields are the AdSettings fields.
          Gson gson = new Gson();
          return gson.fromJson(gson.toJson(((DocumentSnapshot) snapshot).getData()), AdSettings.class);
        })
        .timeout(15L, TimeUnit.SECONDS)
        .onErrorResumeNext(new ErrorFallbackFunction(this, force, appName, 0));
  }

  /**
   * Activate a short code through the relay Cloud Function ({@code /api/key/activate}).
   *
   * @return Single&lt;CodeActivationResponse&gt;
   */
  public Single<CodeActivationResponse> activateCode(@NonNull String shortCode, boolean force) {
    // Relay calls need Functions, not Firestore, so a Firestore-only setup still fails here.
    if (functions == null) return Single.error(notConfiguredError());

    HashMap<String, Object> body = new HashMap<>();
    body.put("short_code", shortCode);

    HashMap<String, Object> payload = new HashMap<>();
    payload.put("path", "/api/key/activate");
    payload.put("body", body);

    // Cloud Function calls use a 10 second timeout, shorter than the 15 seconds used for Firestore
    // reads.
    return currentUser()
        .flatMap(new RelayApiSubscriber(this, payload))
        .timeout(10L, TimeUnit.SECONDS)
        .onErrorResumeNext(new ErrorFallbackFunction(this, force, shortCode, 1));
  }

  // ═══════════════════════════════════════════════════════════════════════════
  // INTERNAL HELPERS
  // ═══════════════════════════════════════════════════════════════════════════

  /**
   * Get the dynamic config for a protocol and IP through a Cloud Function call.
   *
   * @return Single&lt;String&gt;
   */
  @NonNull
  public Single<String> getDynamicConfig(@NonNull String protocol, @NonNull String ip, boolean force) {
    if (functions == null) return Single.error(notConfiguredError());

    HashMap<String, Object> body = new HashMap<>();
    body.put("protocol", protocol);
    body.put("ip", ip);

    return currentUser()
        .flatMap(new DynamicConfigRequest(this, body, ip))
        .timeout(10L, TimeUnit.SECONDS)
        .onErrorResumeNext(new FallbackErrorHandler(this, force, ip, protocol, 2));
  }

  /**
   * Check if an exception is an offline/network error.
   */
  public static boolean isOffline(@Nullable Throwable e) {
    // A null throwable counts as online, not offline.
    if (e == null) return false;

    // Firestore UNAVAILABLE status
    if (e instanceof FirebaseFirestoreException) {
      FirebaseFirestoreException fse = (FirebaseFirestoreException) e;
      if (fse.getCode() == FirebaseFirestoreException.Code.UNAVAILABLE) return true;
    }

    // Any error whose message mentions "offline"
    String msg = e.getMessage();
    // Any exception type counts when its message contains "offline", case-insensitively, such as
    // an IOException saying "Client is offline".
    if (msg != null && msg.toLowerCase().contains("offline")) return true;

    return false;
  }

  /**
   * Check if an exception is a PERMISSION_DENIED from Firestore rules.
   */
  public static boolean isPermissionDenied(@Nullable Throwable e) {
    // instanceof is false for null, so a null throwable returns false without an explicit check.
    if (e instanceof FirebaseFirestoreException) {
      return ((FirebaseFirestoreException) e).getCode() == FirebaseFirestoreException.Code.PERMISSION_DENIED;
    }
    return false;
  }

  /**
   * Check if an exception is an UNAUTHENTICATED error (auth context lost).
   */
  public static boolean isUnauthenticated(@Nullable Throwable e) {
    if (e instanceof FirebaseFirestoreException) {
      return ((FirebaseFirestoreException) e).getCode() == FirebaseFirestoreException.Code.UNAUTHENTICATED;
    }
    return false;
  }

  /**
   * Drops the shared sign-in and runs the operation after a fresh sign-in.
   */
  public <T> Single<T> retryWithFreshAuth(@NonNull Callable<Single<T>> operation) {
    if (auth == null) return Single.error(notConfiguredError());
    // Reset cached user so a fresh sign-in is attempted
    synchronized (lock) {
      cachedUser = null;
    }
    try {
      // If auth still holds a current user, currentUser() returns it directly, so no new sign-in
      // happens in that case.
      return currentUser().flatMap(user -> operation.call());
    } catch (Exception e2) {
      return Single.error(e2);
    }
  }

  /**
   * Returns the last path segment of the given URI, or "main" when there is none.
   */
  @NonNull
  public static String parseLastSegment(@Nullable String firestoreUri) {
    if (TextUtils.isEmpty(firestoreUri)) return "main";
    try {
      Uri uri = Uri.parse(firestoreUri);
      String last = uri.getLastPathSegment();
      return (last == null || last.isEmpty()) ? "main" : last;
    } catch (Exception e) {
      return "main";
    }
  }

  public static IllegalStateException notConfiguredError() {
    return new IllegalStateException("FirestoreDataSource: remote Firebase not configured");
  }

  /** Builds an HTTP 503 error with a {@code {"status":0}} JSON body. */
  @NonNull
  public static HttpException unavailableError() {
    // Fallback handlers can use this to present a local failure as an HTTP 503 with status 0.
    ResponseBody body = ResponseBody.create(
        MediaType.parse("application/json"), "{\"status\":0}");
    return new HttpException(Response.error(503, body));
  }

  public static <T> void emitSuccess(@Nullable SingleEmitter<T> emitter, @NonNull T data) {
    // Emitting is skipped once the subscriber has disposed, so late callbacks from Firebase tasks
    // are dropped silently.
    if (emitter != null && !emitter.isDisposed()) {
      emitter.onSuccess(data);
    }
  }

  public static void emitError(@Nullable SingleEmitter emitter, @Nullable Exception e) {
    if (emitter != null && !emitter.isDisposed()) {
      if (e != null) emitter.onError(e);
      else emitter.onError(new Exception("unknown error"));
    }
  }

  @NonNull
  public Single<FirebaseUser> currentUser() {
    if (auth == null) return Single.error(notConfiguredError());

    FirebaseUser user = auth.getCurrentUser();
    // An already signed-in user is returned at once, without taking the lock or going through the
    // cache.
    if (user != null) return Single.just(user);

    synchronized (lock) {
      // The lock ensures that concurrent callers without a user share one sign-in. SingleCache
      // replays its result, including a failure, to later subscribers until it is cleared.
      if (cachedUser == null) {
        cachedUser = new SingleCache<FirebaseUser>(
            new SingleDoOnError<FirebaseUser>(
                new SingleCreate<FirebaseUser>(new AuthUserFetcher(this, 0)),
                new AuthUserFetcher(this, 1)));
      }
      // The timeout applies per subscriber. When it fires, that subscriber stops waiting but the
      // shared sign-in keeps running.
      return cachedUser
          .timeout(15L, TimeUnit.SECONDS)
          .doOnError(new AuthUserFetcher(this, 2));
    }
  }

}
