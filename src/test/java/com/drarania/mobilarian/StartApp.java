/*
 * Runs the app once against a live forum server: the server listens on the port named in the app's
 * forum_base string, so the app's default address reaches it without the preferences being
 * changed, unlike ForumTestBase, which uses port 0 and writes the address into the preferences.
 * After launch it waits for the first list, prints the toolbar title and the text of each laid-out
 * row, then draws the window into a PNG.
 */
package com.drarania.mobilarian;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import forumserver.ForumServer;

/**
 * The app's start here (not a test; the test command skips it): starts the forum stand-in at the
 * address that the forum_base setting names, launches MainActivity under Robolectric, prints what
 * the first screen shows and saves a picture of it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String base = RuntimeEnvironment.getApplication().getString(R.string.forum_base);
        ForumServer server = ForumServer.start(Uri.parse(base).getPort());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            RecyclerView list = activity.findViewById(R.id.r_view);
            long end = System.currentTimeMillis() + 20000;
            // Stops waiting on the first rows or after 20 seconds; a timeout does not fail, and
            // the output then shows whatever is on screen.
            while (list.getAdapter().getItemCount() == 0 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            System.out.println("Forum: " + base);
            System.out.println("Toolbar: " + activity.getToolbarTitle());
            // Only rows that have been laid out as child views are printed.
            for (int i = 0; i < list.getChildCount(); i++)
                System.out.println("  " + texts(list.getChildAt(i)).trim());
            View screen = activity.getWindow().getDecorView();
            // The NATIVE graphics mode set on the class makes draw() produce real pixels in the
            // bitmap.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The target directory must already exist, or opening the file throws.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: target/start.png");
        } finally {
            // Stops the server even when launching, drawing or writing fails.
            server.stop();
        }
    }

    /**
     * Walks the views depth-first and joins the text of each TextView with " | " after it; the
     * caller's trim() drops the trailing space.
     */
    private static String texts(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText() + " | ";
        StringBuilder b = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                b.append(texts(((ViewGroup) view).getChildAt(i)));
        return b.toString();
    }
}
