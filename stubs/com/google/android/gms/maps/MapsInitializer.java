// Stand-in for com.google.android.gms.maps.MapsInitializer (play-services-maps, whose map never
// becomes ready without the Play services app). This stand-in has one renderer, the plain
// MapView beside it; the renderer asked for is the one reported, on the main thread, once.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MapsInitializer {
    public enum Renderer {
        LEGACY,
        LATEST
    }

    private static Renderer renderer;

    private MapsInitializer() {
    }

    public static synchronized void initialize(Context context, Renderer preferred, final OnMapsSdkInitializedCallback callback) {
        if (renderer == null) {
            renderer = preferred != null ? preferred : Renderer.LATEST;
        }
        final Renderer chosen = renderer;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapsSdkInitialized(chosen);
                }
            });
        }
    }
}
