/*
 * Forwards Firebase task results and failures to one RxJava SingleEmitter, and the mode chooses
 * how each result is read. On success, mode 0 turns a sign-in result into its user, mode 1 parses
 * a relayApi call result, and any other mode turns a shortcode snapshot into a validity flag. On
 * failure, mode 2 reports the data source's unavailable error, mode 3 forwards the error
 * unchanged, and any other mode logs the error unless the device is offline. The mode must match
 * the task the listener is attached to, because onSuccess casts the result by mode.
 */
package app.firestore;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.gson.Gson;
import com.valtavo.lib.data.firestore.FirestoreDataSource;
import com.valtavo.lib.data.pojo.CodeActivationResponse;

import io.reactivex.SingleEmitter;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Task listeners that forward Firebase results and failures to a {@link SingleEmitter}.
 */
public final class EmitterTaskListener implements OnSuccessListener, OnFailureListener {

    public final int mode;
    public final SingleEmitter emitter;

    public EmitterTaskListener(SingleEmitter emitter, int mode) {
	this.mode   = mode;
	this.emitter = emitter;
    }

    @Override
    public void onFailure(Exception error) {
	switch (mode) {
	// Only the log keeps the original failure; the emitter always gets the unavailable error
	// instead.
	case 2:
		Log.e("FirestoreDataSource", "relayActivateCode \u2190 relay call FAILED", error);
		HttpException unavailable = FirestoreDataSource.unavailableError();
		FirestoreDataSource.emitError(emitter, unavailable);
		return;

	case 3:
		FirestoreDataSource.emitError(emitter, error);
		return;

	default:
		if (!FirestoreDataSource.isOffline(error)) {
			Log.e("FirestoreDataSource", "checkShortcodePass \u2190 transport error (unknown)", error);
		}
		// A null error is swapped for a generic exception, so the emitter never receives null.
		Exception exception = error == null ? new Exception("shortcode check failed") : error;
		FirestoreDataSource.emitError(emitter, exception);
		return;
	}
    }

    @Override
    public void onSuccess(Object result) {
	switch (mode) {
	case 0: {
		AuthResult authResult = (AuthResult)result;
		FirebaseUser user = authResult.getUser();
		if (user != null) {
			FirestoreDataSource.emitSuccess(emitter, authResult.getUser());
		}
		else {
			FirestoreDataSource.emitError(emitter, new Exception("signInAnonymously returned null user"));
		}
		return;
	}
	case 1: {
		Object data = ((HttpsCallableResult)result).getData();
		if (!(data instanceof Map)) {
			FirestoreDataSource.emitError(emitter, FirestoreDataSource.unavailableError());
		}
		else {
			Map response = (Map)data;
			Object httpStatus = response.get("httpStatus");
			// A missing or non-numeric httpStatus counts as 0, which fails the 200 check below.
			int status = httpStatus instanceof Number ? ((Number)httpStatus).intValue() : 0;
			Object body = response.get("body");
			if (status == 200 && body instanceof Map) {
				Map bodyMap = (Map)body;
				Object bodyStatus = bodyMap.get("status");
				// Body status 1 marks success. The body map is turned into JSON with Gson and read
				// back as a CodeActivationResponse.
				if ((bodyStatus instanceof Number ? ((Number)bodyStatus).intValue() : 0) == 1) {
					FirestoreDataSource.emitSuccess(emitter,
						(CodeActivationResponse) new Gson().fromJson(new Gson().toJson(bodyMap), CodeActivationResponse.class));
				}
				else {
					// Reports the relay's error code as an HTTP 400 with a JSON body
					Object errorCode = bodyMap.get("error");
					// Example: an error code of 7 gives {"status":0,"error":7}, and a missing or
					// non-numeric code gives 0.
					String json = "{\"status\":0,\"error\":"
						+ (errorCode instanceof Number ? ((Number)errorCode).intValue() : 0) + "}";
					ResponseBody errorBody = ResponseBody.create(MediaType.parse("application/json"), json);
					FirestoreDataSource.emitError(emitter, new HttpException(Response.error(400, errorBody)));
				}
			}
			else {
				FirestoreDataSource.emitError(emitter, FirestoreDataSource.unavailableError());
			}
		}
		return;
	}
	default: {
		DocumentSnapshot snapshot = (DocumentSnapshot)result;
		if (snapshot != null && snapshot.exists()) {
			// The pass is valid while its expiry (in seconds) lies in the future
			Long expiresAt = snapshot.getLong("expires_at");
			// Both values are in seconds. With expires_at 500 and now 400 the result is true, and
			// a missing expires_at gives false.
			long now = System.currentTimeMillis() / 1000L;
			FirestoreDataSource.emitSuccess(emitter, expiresAt != null && expiresAt > now);
		}
		else {
			// A missing shortcode document is a normal false result, not an error.
			FirestoreDataSource.emitSuccess(emitter, Boolean.FALSE);
		}
		return;
	}
	}
    }
}
