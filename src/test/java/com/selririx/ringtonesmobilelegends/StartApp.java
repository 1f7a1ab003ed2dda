/*
 * Starts the app under Robolectric with native graphics and, when the "screen" system property
 * names a screen, opens it from the launcher. Then it prints each visible non-empty text of the
 * screen's view tree, depth first. It also draws the decor view into a bitmap and saves it as a
 * PNG under target, named after the shown activity's class.
 */
package com.selririx.ringtonesmobilelegends;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start under Robolectric (see the README): creates the launcher, or with
 * -Dscreen=NAME opens that screen from it as a tap does, prints the texts the screen shows and
 * writes target/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        Activity activity = host.launch();
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            activity = host.open(activity, screen);
        }
        View root = activity.getWindow().getDecorView();
        print(root);
        // The bitmap takes the decor view's laid-out size, so the view must already have a
        // non-zero width and height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String name = "target/" + activity.getClass().getSimpleName() + ".png";
        try (OutputStream out = new FileOutputStream(name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + name);
    }

    private static void print(View view) {
        // Returning here for any view that is not VISIBLE also skips all of its children, so texts
        // inside a gone or invisible group are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
