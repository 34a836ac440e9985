// Stand-in for Glide (com.github.bumptech.glide, not served by any registry):
// starts a request for one image.
package com.bumptech.glide;

import android.content.Context;

public final class RequestManager {
    private final Context context;

    RequestManager(Context context) {
        this.context = context;
    }

    /** An http(s) URL, a content/file/android.resource URI or a file path; null clears the view. */
    public RequestBuilder load(String model) {
        return new RequestBuilder(context, model);
    }
}
