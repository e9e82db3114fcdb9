/*
 * main runs the nested Run class through JUnit so that the Robolectric runner can start. Run
 * builds an AppHost, resolves the screen name from the screen property, sets the activity up and
 * delivers its service starts. It then draws the decor view into a bitmap, writes that as a PNG
 * and prints each visible non-empty text, depth first. The process prints each failure's trace and
 * exits with 0 on success and 1 otherwise.
 */
package com.mivorio.dev524178.app497720;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its host would, under Robolectric: launches the launcher, or the screen named
 * by -Dscreen, saves a PNG of its window under target/ and prints the texts it shows.
 */
public class AppStart {

    public static void main(String[] args) {
        // Set before JUnit starts the Robolectric runner, which reads the property at that point.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * 360 by 640 dp at xhdpi, which is density 2, gives a window of 720 by 1280 pixels; NATIVE
     * graphics make draw produce real pixels.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void start() throws Exception {
            // try-with-resources closes the host even when show throws.
            try (AppHost host = new AppHost()) {
                show(host);
            }
        }

        private static void show(AppHost host) throws Exception {
            String screen = System.getProperty("screen", "");
            // An empty property opens the launcher, and a name with a dot is taken as a full class
            // name. Any other name gets this package prefixed, so Audio71932 becomes
            // com.mivorio.dev524178.app497720.Audio71932.
            String name = screen.isEmpty() ? Activity000.class.getName()
                    : screen.contains(".") ? screen : AppStart.class.getPackage().getName() + "." + screen;
            Intent intent = new Intent().setClassName("com.mivorio.dev524178.app497720", name);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Delivers the service starts that the screen made, so the drawn window reflects the
            // bound services' state.
            host.run();
            View root = activity.getWindow().getDecorView();
            // The bitmap matches the decor view's laid-out size.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The file is written relative to the working folder and named after the screen class;
            // an existing file is overwritten, and a missing target folder makes the open fail.
            File png = new File("target", type.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + name + "\nPicture: " + png.getAbsolutePath());
            printTexts(root);
        }

        private static void printTexts(View view) {
            // A hidden or gone view hides its whole subtree, so nothing below it is printed.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            // Empty texts are skipped, and a group's children are visited after the group's own
            // text, which gives depth-first order.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
