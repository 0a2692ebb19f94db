/*
 * A layout container that holds one SurfaceView and starts a CameraSource on that surface's
 * holder. It starts the camera only after two things have happened, in either order: a source has
 * been supplied and the surface has been created. setCameraSource marks a start as pending. The
 * surface-created callback and every layout pass then retry the start, so the camera begins at the
 * first retry after both conditions hold. Permission and I/O failures during those retries are
 * logged, but the same failures from setCameraSource reach its caller. stop halts the current
 * source and keeps it, while release frees it and clears the reference.
 */
package com.quaridor.ccmd.core.tools.barcode.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

import camera.CameraSource;

public class CameraSourcePreview extends ViewGroup {
    private CameraSource cameraSource;
    private Context context;
    /**
     * Set by setCameraSource and cleared only after start returns, so a start that throws leaves
     * it set and the next layout or surface creation tries again.
     */
    private boolean startPending;
    /**
     * Follows the surface lifecycle: set in surfaceCreated and cleared in surfaceDestroyed.
     */
    private boolean surfaceReady;
    private SurfaceView surfaceView;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.startPending = false;
        this.surfaceReady = false;
        this.surfaceView = new SurfaceView(context);
        this.surfaceView.getHolder().addCallback(new SurfaceHolderCallback());
        addView(this.surfaceView);
    }

    // Starts the camera only once a source has been set and the surface exists.
    private void startPreviewIfReady() throws IOException {
        if (this.startPending && this.surfaceReady && this.cameraSource != null) {
            this.cameraSource.start(surfaceView.getHolder());
            this.startPending = false;
        }
    }

    public void release() {
        if (this.cameraSource != null) {
            this.cameraSource.release();
            this.cameraSource = null;
        }
    }

    public void setCameraSource(CameraSource cameraSource) throws IOException {
        // A null source stops the previous one without releasing it, and the reference is then
        // cleared, so a later release no longer reaches that source.
        if (cameraSource == null) {
            stop();
        }
        this.cameraSource = cameraSource;
        if (this.cameraSource != null) {
            // If the surface does not exist yet, the start waits here for surfaceCreated or
            // onLayout.
            this.startPending = true;
            startPreviewIfReady();
        }
    }

    public void stop() {
        if (this.cameraSource != null) {
            this.cameraSource.stop();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int height;
        int i = 0;
        if (Integer.parseInt("0") != 0) {
            right = 1;
            bottom = 1;
            height = 1;
        } else {
            // Children are placed relative to this view, so the width is right minus left; for
            // example left 10 and right 330 give 320.
            right -= left;
            height = bottom - top;
        }
        while (true) {
            int childCount = getChildCount();
            if (i >= childCount) {
                break;
            }
            View childAt = getChildAt(i);
            // Every child, including the preview surface, fills the whole view.
            childAt.layout(0, 0, right, height);
            i++;
        }
        try {
            // Layout is one of the points where a pending start is retried.
            startPreviewIfReady();
        } catch (SecurityException se) {
            String str2 = "CameraSourcePreview";
            String str = null;
            if (Integer.parseInt("0") == 0) {
                str = "Do not have permission to start the camera";
            }
            Log.e(str2, str, se);
        } catch (IOException e) {
            Log.e("CameraSourcePreview", "Could not start camera source.", e);
        }
    }

    private class SurfaceHolderCallback implements SurfaceHolder.Callback {
        private SurfaceHolderCallback() {
        }

        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            // The flag is set before the attempt because startPreviewIfReady checks it.
            CameraSourcePreview.this.surfaceReady = true;
            try {
                CameraSourcePreview.this.startPreviewIfReady();
            } catch (SecurityException se) {
                String str = "CameraSourcePreview";
                String str2 = "Do not have permission to start the camera";
                if (Integer.parseInt("0") != 0) {
                    str2 = null;
                }
                Log.e(str, str2, se);
            } catch (IOException e) {
                Log.e("CameraSourcePreview", "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // With the flag cleared, no start can happen until a new surface is created.
            CameraSourcePreview.this.surfaceReady = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }
}
