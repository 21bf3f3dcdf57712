package com.telretec.vipwink;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the launcher activity from the manifest, run by Robolectric against the stand-in
 * servers with the seed loaded. Prints what the screen shows and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    @Test
    public void start() throws Exception {
        // Servers start before the activity because the launcher fetches its pages from them
        // during setup.
        StandIns.start();
        final Activity activity = Robolectric.buildActivity(Screens.launcher()).setup().get();
        Screens.waitFor(() -> {
            ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
            // The pager has children only once the adapter has built at least one page view.
            return pager != null && pager.getAdapter() != null && pager.getChildCount() > 0;
        });
        Screens.waitFor(() -> ((ImageView) activity.findViewById(R.id.tutorialScreen)) != null);
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
        for (String text : Screens.texts(root)) {
            System.out.println("   " + text);
        }
        // Native graphics mode makes the draw produce real pixels. The bitmap takes the decor
        // view's laid-out size from the configured qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to target/screen.png");
        StandIns.stop();
    }
}
