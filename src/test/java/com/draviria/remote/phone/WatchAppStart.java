/*
 * Builds both apps' listener services and the watch activity in one process, waits for the phone's
 * channels, then steps the GridViewPager through each (row, column) page. For every page it idles
 * the looper, prints a text summary of the page's visible views through the recursive describe,
 * and draws the whole window into that page's cell of one bitmap. The bitmap is finally written as
 * a PNG.
 */
package com.draviria.remote.phone;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.wearable.view.GridViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draviria.remote.TestChannels;
import com.draviria.remote.phone.ui.SmartRemoteBaseControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start example for the watch app (README "Start"): the phone app (RemoteApplication, its channel store and its
 * wear listener) and the watch app run in one process. The watch asks the phone for its channels, then each of
 * its 3x2 pages is shown, described and drawn into one PNG (system property "png", default target/watch-app.png).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchAppStart {

    @Test
    public void start() throws Exception {
        Context phone = RuntimeEnvironment.getApplication();
        TestChannels.add(phone, "Das Erste", "1", "ZDF", "2", "arte", "7");
        Robolectric.buildService(com.draviria.remote.ui.wear.SmartWearListenerService.class).create();
        Robolectric.buildService(SmartWearListenerService.class).create();

        TVRemoteMainActivity watch = Robolectric.buildActivity(TVRemoteMainActivity.class).setup().get();
        // Waits up to about 5 s for the first channels. Unlike TVRemoteMainActivityTest's waitFor,
        // it neither idles the looper nor asserts, so after the wait it goes on even with no
        // channels.
        for (int i = 0; i < 500 && TVChannelManager.getInstance().getChannels().isEmpty(); i++) {
            Thread.sleep(10);
        }
        GridViewPager pager = (GridViewPager) watch.findViewById(R.id.pager);
        View screen = watch.getWindow().getDecorView();
        // Two columns by three rows, each cell the size of the window's decor view.
        Bitmap grid = Bitmap.createBitmap(2 * screen.getWidth(), 3 * screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(grid);
        // The list is read once. It is indexed row * 2 + col, so row 1, column 0 is index 2, which
        // relies on the fragment manager listing the pages row by row.
        List<Fragment> pages = watch.getFragmentManager().getFragments();
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 2; col++) {
                pager.setCurrentItem(row, col);
                // Gives the page switch 3 s of looper time before the page is described and drawn.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
                StringBuilder shown = new StringBuilder();
                describe(pages.get(row * 2 + col).getView(), shown);
                System.out.println("page " + row + "," + col + ":" + shown);
                // The translate places this page's drawing at (col × width, row × height). For
                // example, row 2, column 1 starts at (width, 2 × height). restore undoes the
                // translate before the next cell.
                canvas.save();
                canvas.translate(col * screen.getWidth(), row * screen.getHeight());
                screen.draw(canvas);
                canvas.restore();
            }
        }
        // Can be set with -Dpng. Otherwise the file is written relative to the working directory.
        String png = System.getProperty("png", "target/watch-app.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            grid.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + png);
    }

    /**
     * Depth-first over the view tree. Non-empty text views are added as [text] and round controls
     * as <ClassName>. Everything else contributes only through its children.
     */
    private static void describe(View view, StringBuilder shown) {
        // Returning here also skips the children, since nothing inside a hidden view is shown.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.append(" [").append(((TextView) view).getText()).append(']');
        } else if (view instanceof SmartRemoteBaseControl) {
            shown.append(" <").append(view.getClass().getSimpleName()).append('>');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
