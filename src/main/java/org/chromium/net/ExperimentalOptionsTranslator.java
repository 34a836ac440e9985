/*
 * Helpers for editing a JSON options object in place.
 */
package org.chromium.net;

import org.json.JSONException;
import org.json.JSONObject;

final class ExperimentalOptionsTranslator {

    public ExperimentalOptionsTranslator() {}

    @FunctionalInterface
    public interface JsonPatch {
        void applyTo(JSONObject json) throws JSONException;
    }

    /**
     * Returns the nested object at key, or stores a new empty object there and returns it, so
     * callers can write into it. Example: {} with key quic becomes {"quic":{}}. A value at key
     * that is not an object is replaced.
     */
    public static JSONObject createDefaultIfAbsent(String key, final JSONObject json) {
        final JSONObject obj = json.optJSONObject(key);
        if (obj != null) {
            return obj;
        }
        try {
            final JSONObject defaultObject = new JSONObject();
            json.put(key, defaultObject);
            return defaultObject;
        } catch (final JSONException e) {
            throw new IllegalArgumentException("Failed adding a default object for key [" + key + "]", e);
        }
    }
}
