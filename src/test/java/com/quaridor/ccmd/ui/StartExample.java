/*
 * Boots the app against a StubServer loaded from start-pages.json and prints where each start
 * stage stopped. It also prints how many content jobs ran and how many requests the server
 * received. It then measures and lays out the activity's decor view at the display size, prints
 * the texts it shows and draws it into a PNG under target. The server is stopped in a finally
 * block, so it is shut down even when a step throws. where shortens each stop's stack trace to the
 * frames leading into the app's code.
 */
package com.quaridor.ccmd.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import com.quaridor.ccmd.data.content.StartHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import stubserver.StubServer;

/**
 * The start command's example (`mvn test -Dtest=StartExample`): boots the app against the
 * stand-in content server as Android would, prints what the screen shows and saves a screenshot
 * to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(java.nio.file.Paths.get("src", "test", "resources", "start-pages.json"));
        try {
            // boot returns the started activity together with the throwable each start stage
            // stopped on and the count of content jobs.
            StartHost.Start start = StartHost.boot(server);
            System.out.println("CcmdApplication.onCreate stopped on a hidden string: " + where(start.applicationStop));
            System.out.println("content jobs run: " + start.contentJobs + ", requests: " + server.received.size());
            // The content and page stops are only printed when set.
            if (start.contentStop != null) {
                System.out.println("the content fetch stopped on a hidden string: " + where(start.contentStop));
            }
            if (start.pageStop != null) {
                System.out.println("then stopped on a hidden string: " + where(start.pageStop));
            }
            View screen = start.activity.getWindow().getDecorView();
            DisplayMetrics display = start.activity.getResources().getDisplayMetrics();
            // Nothing has run a layout pass on the decor view, so it is measured and laid out here
            // at the display size; without this the text walk and the draw would see zero-sized
            // views.
            screen.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, display.widthPixels, display.heightPixels);
            // The text collection reuses CcmdActivityStartTest's tree walk, filling a fresh list.
            System.out.println("the screen shows: " + CcmdActivityStartTest.texts(screen, new ArrayList<>()));
            Bitmap shot = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
            // The class's NATIVE graphics mode is what lets draw put real pixels into the bitmap.
            screen.draw(new Canvas(shot));
            File file = new File("target", "start-screen.png");
            // mkdirs creates target when it is missing; its result is ignored because an existing
            // directory is fine.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality of 100 has no effect.
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + file.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * Builds the throwable's string and then appends stack frames. Frames from android. and java.
     * classes are skipped, and the walk stops right after the first frame from com.quaridor or
     * app., so the text ends at the first frame in the app's own code.
     */
    private static String where(Throwable stop) {
        StringBuilder text = new StringBuilder(String.valueOf(stop));
        for (StackTraceElement frame : stop.getStackTrace()) {
            if (!frame.getClassName().startsWith("android.") && !frame.getClassName().startsWith("java.")) {
                text.append("\n    at ").append(frame);
                // Frames from other packages, such as test-runner classes, are still appended
                // until an app frame is reached.
                if (frame.getClassName().startsWith("com.quaridor") || frame.getClassName().startsWith("app.")) {
                    break;
                }
            }
        }
        return text.toString();
    }
}
