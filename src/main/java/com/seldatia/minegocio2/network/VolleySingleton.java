/*
 * Holds one Volley request queue and one ImageLoader, built on the first getInstance call and
 * shared by every later caller, so all requests and ad images go through the same queue. The queue
 * is built from the application context, and the Context passed in is not kept in any field.
 */
package com.seldatia.minegocio2.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One Volley RequestQueue for the whole process, plus the ImageLoader used by the ad views.
 */
public class VolleySingleton {

    private static VolleySingleton instance;
    private final RequestQueue requestQueue;
    private final ImageLoader imageLoader;

    private VolleySingleton(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // At most 20 bitmaps are kept, keyed by URL; LruCache's default sizeOf counts entries,
            // so this means twenty images whatever their size, and the least recently used one is
            // dropped first.
            private final LruCache<String, Bitmap> cache = new LruCache<>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * Synchronized so two threads racing on the first call still build a single instance; once it
     * exists, the context argument of later calls is ignored.
     */
    public static synchronized VolleySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new VolleySingleton(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
