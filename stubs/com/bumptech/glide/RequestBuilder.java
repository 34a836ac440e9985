// Stand-in for Glide (com.github.bumptech.glide, not served by any registry):
// reads the image bytes on a background thread, decodes them and sets the bitmap on the main
// thread, unless a later request was made for the same view meanwhile. A failed load leaves the
// view empty.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RequestBuilder {
    private static final ExecutorService LOADER = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** The latest request of each view, so a recycled view shows only its last image. */
    private static final Map<ImageView, RequestBuilder> CURRENT = new WeakHashMap<>();

    private final Context context;
    private final String model;

    RequestBuilder(Context context, String model) {
        this.context = context;
        this.model = model;
    }

    public void into(ImageView view) {
        synchronized (CURRENT) {
            CURRENT.put(view, this);
        }
        view.setImageDrawable(null);
        if (model == null || model.isEmpty()) return;
        LOADER.execute(() -> {
            Bitmap bitmap = null;
            try (InputStream in = open()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Bitmap result = bitmap;
            MAIN.post(() -> {
                synchronized (CURRENT) {
                    if (CURRENT.get(view) != this) return;
                    CURRENT.remove(view);
                }
                if (result != null) view.setImageBitmap(result);
            });
        });
    }

    private InputStream open() throws Exception {
        if (model.startsWith("http://") || model.startsWith("https://")) {
            return new URL(model).openStream();
        }
        if (model.startsWith("content:") || model.startsWith("file:") || model.startsWith("android.resource:")) {
            return context.getContentResolver().openInputStream(Uri.parse(model));
        }
        return new FileInputStream(model);
    }
}
