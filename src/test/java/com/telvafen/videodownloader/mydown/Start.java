/*
 * Runs the app's launcher activity under Robolectric on the JVM and saves its first screen as a
 * PNG. main runs the nested Launch test through JUnitCore and prints each failure's trace. Launch
 * finds the launcher activity, drives it until its window is laid out, then paints the window into
 * a bitmap.
 */
package com.telvafen.videodownloader.mydown;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start, not a test: Robolectric plays Android, creating AppController from the manifest and
 * taking the manifest's launcher activity through its lifecycle; the screen goes to target/start.png.
 */
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        // Exit code 1 on any failure lets a calling script see that the launch broke.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Launch {

        @Test
        public void launch() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            // This is null if the manifest declares no launcher activity, so the next line then
            // throws.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start and resume to visible, so the views
            // have a size before drawing.
            Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
            System.out.println("Application: " + context.getClass().getName());
            System.out.println("Showing: " + activity.getClass().getName());
            View screen = activity.getWindow().getDecorView();
            // createBitmap throws on a zero width or height, that is, on an unlaid-out view.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and a missing target folder makes
            // this throw.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/start.png");
        }
    }
}
