// Stand-in for the camera source class of Google's vision sample code (not served; the camera is a
// device): it keeps the settings it is built with, the flash mode and whether it runs. No camera
// frames reach its detector here.
package camera;

import android.content.Context;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.Detector;

public class CameraSource {
    private final Detector<?> detector;
    private int facing;
    private int previewWidth;
    private int previewHeight;
    private float fps;
    private String focusMode;
    private String flashMode;
    private boolean running;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public void start(SurfaceHolder holder) {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public void release() {
        stop();
        detector.release();
    }

    public boolean isRunning() {
        return running;
    }

    public String getFlashMode() {
        return flashMode;
    }

    public boolean setFlashMode(String mode) {
        flashMode = mode;
        return true;
    }

    public static class Builder {
        private final CameraSource source;

        public Builder(Context context, Detector<?> detector) {
            source = new CameraSource(detector);
        }

        public Builder setFacing(int facing) {
            source.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            source.previewWidth = width;
            source.previewHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            source.fps = fps;
            return this;
        }

        public Builder setFocusMode(String mode) {
            source.focusMode = mode;
            return this;
        }

        public Builder setFlashMode(String mode) {
            source.flashMode = mode;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }
}
