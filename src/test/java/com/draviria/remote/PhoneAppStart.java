/*
 * The single test runs the whole app against a live StubTv. It seeds four channels and starts the
 * launcher activity, then completes the onboarding that the first start opens. It fakes Wi-Fi and
 * points the controller at the stub. It prints and draws the main screen and finally taps a
 * channel. describe walks the view tree to build the printed summary, and idle advances the main
 * looper's clock. The stub is stopped in finally, so it stops even when a step fails.
 */
package com.draviria.remote;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.draviria.remote.device.CSeriesDevice;
import com.draviria.remote.phone.R;
import com.draviria.remote.ui.TVRemoteActivity;
import com.draviria.remote.ui.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.FileOutputStream;
import java.time.Duration;

import tvstub.StubTv;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start example for the phone app (README "Start"): RemoteApplication starts as the manifest names it (the build
 * runs tests with robolectric.bindRealServices, so its services bind for real), a stub C-series TV listens on
 * 127.0.0.1, the launcher TVRemoteActivity runs its onboarding, connects and shows its channels. What the main
 * screen shows is printed and drawn into a PNG (system property "png", default target/phone-app.png); a tap on a
 * channel then switches the stub TV.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneAppStart {

    @Test
    public void start() throws Exception {
        RemoteApplication app = (RemoteApplication) RuntimeEnvironment.getApplication();
        StubTv tv = new StubTv(app, "UE40C6000");
        tv.start();
        try {
            // The strings alternate channel name and number; the fourth pair, 3sat on 12, is the
            // one tapped at the end.
            TestChannels.add(app, "Das Erste", "1", "ZDF", "2", "arte", "7", "3sat", "12");

            TVRemoteActivity main = Robolectric.buildActivity(TVRemoteActivity.class).setup().get();
            // Lets the activity's posted work run, including the start of the onboarding checked
            // next.
            idle();
            // The first start opens the onboarding for a result; its intent is used both to build
            // that activity and to send the result back.
            ShadowActivity.IntentForResult tutorial = shadowOf(main).getNextStartedActivityForResult();
            System.out.println("first start opens " + tutorial.intent.getComponent().getShortClassName());
            Activity onboarding = Robolectric.buildActivity(TutorialActivity.class, tutorial.intent).setup().get();
            // Both consent buttons are clicked, and the looper runs, before the close button is
            // pressed.
            onboarding.findViewById(R.id.cookie_accept_button).performClick();
            onboarding.findViewById(R.id.analytics_accept_button).performClick();
            idle();
            onboarding.findViewById(R.id.tutorial_close_button).performClick();
            // Robolectric does not route results between activities on its own, so the
            // onboarding's result code is handed to main by hand.
            shadowOf(main).receiveResult(tutorial.intent, shadowOf(onboarding).getResultCode(), null);

            // The phone is on Wi-Fi (the TV is only looked for there).
            ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            // A C-series device at the loopback address, where the stub listens.
            CSeriesDevice device = new CSeriesDevice();
            device.setIpAddress("127.0.0.1");
            app.getService().setDevice(device);
            // Each round sleeps 10 ms and advances the looper by half a second, giving network
            // threads and main-thread callbacks time to connect.
            for (int i = 0; i < 500 && !app.getService().isConnected(); i++) {
                Thread.sleep(10);
                idle();
            }
            // Extra time after connecting, so the screen can show the channels before it is read.
            Thread.sleep(200);
            idle();

            StringBuilder shown = new StringBuilder();
            // Collects the visible text and the ids of leaf views under the main layout into one
            // line.
            describe(main.findViewById(R.id.main_layout), shown);
            System.out.println("TV connected: " + app.getService().isConnected());
            System.out.println("main screen:" + shown);

            View screen = main.getWindow().getDecorView();
            // The decor view spans the whole window, and in native graphics mode drawing it
            // produces real pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // A system property png overrides the output path.
            String png = System.getProperty("png", "target/phone-app.png");
            // getAbsoluteFile makes getParentFile non-null even for a bare file name.
            new java.io.File(png).getAbsoluteFile().getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("wrote " + png);

            GridView grid = (GridView) main.findViewById(R.id.channel_grid);
            // Position 3 is the fourth channel added; the item id is taken from the adapter, as a
            // real click would pass it.
            grid.performItemClick(grid.getChildAt(3), 3, grid.getAdapter().getItemId(3));
            // Prints what the stub reports after the tap, as tv.await gathers it.
            System.out.println("tap on 3sat, the TV got: " + tv.await("C:", 2, 5000));
        } finally {
            tv.stop();
        }
    }

    private static void idle() {
        // Advances the main looper's clock by 500 ms and runs everything due in that time, not
        // only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void describe(View view, StringBuilder shown) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text views add their text in square brackets, and other leaf views with an id add their
        // resource name in angle brackets, so buttons and images still appear.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.append(" [").append(((TextView) view).getText()).append(']');
        } else if (!(view instanceof ViewGroup) && view.getId() != View.NO_ID) {
            shown.append(" <").append(view.getResources().getResourceEntryName(view.getId())).append('>');
        }
        // Groups add nothing of their own; only their children are described.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
