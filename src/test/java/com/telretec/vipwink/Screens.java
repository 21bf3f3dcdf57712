package com.telretec.vipwink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** What the tests and the start share: the launcher, waiting for the app, and reading the screen. */
public final class Screens {

    private Screens() {
    }

    /** The activity the manifest names as the launcher. */
    public static Class<? extends Activity> launcher() throws ClassNotFoundException {
        // Restricting to this package keeps other apps' launchers out of the query.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // The first match is used; with no launcher the get(0) throws.
        return Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
    }

    /** Runs the main looper until the condition holds (background work runs on real threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Fails after 20 s. A condition that already holds returns without idling.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            // The sleep gives background threads time, and idling delivers what they posted to the
            // main thread.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The texts the screen shows, and a mark for each image shown, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A skipped view drops its whole subtree. A view with no on-screen area counts as not
        // shown.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // The mark carries the drawable's intrinsic size, e.g. a 48 by 32 drawable gives
            // "[image 48x32]".
            texts.add("[image " + ((ImageView) view).getDrawable().getIntrinsicWidth() + "x"
                    + ((ImageView) view).getDrawable().getIntrinsicHeight() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
