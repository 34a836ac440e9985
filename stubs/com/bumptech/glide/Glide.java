// Stand-in for Glide (com.github.bumptech.glide, not served by any registry):
// Glide.with(context).load(url or file).into(imageView) loads the image off the main thread and
// shows it in the view.
package com.bumptech.glide;

import android.content.Context;

public final class Glide {

    private Glide() {
    }

    public static RequestManager with(Context context) {
        return new RequestManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }
}
