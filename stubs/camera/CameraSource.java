// Stand-in for the camera source class of Google's vision sample code (not served; the camera is a
// device): it keeps the flash mode. No camera frames reach its detector here.
package camera;

import android.content.Context;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.Detector;

public class CameraSource {
    private final Detector<?> detector;
    private String flashMode;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public void start(SurfaceHolder holder) {
    }

    public void stop() {
    }

    public void release() {
        stop();
        detector.release();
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
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public Builder setRequestedFps(float fps) {
            return this;
        }

        public Builder setFocusMode(String mode) {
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
