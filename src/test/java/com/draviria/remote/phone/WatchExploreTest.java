package com.draviria.remote.phone;

import android.graphics.Bitmap;
import android.os.Looper;
import android.support.wearable.view.GridViewPager;
import android.view.View;

import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchExploreTest {
    @Test
    public void explore() throws Exception {
        Robolectric.buildService(SmartWearListenerService.class).create();
        TVRemoteMainActivity a = Robolectric.buildActivity(TVRemoteMainActivity.class).setup().get();
        PutDataMapRequest r = PutDataMapRequest.create("/channels");
        r.getDataMap().putAsset("channel_file", Asset.createFromBytes("<channels><channel channel_id=\"ARD\" channel_list_number=\"1\"></channel><channel channel_id=\"ZDF\" channel_list_number=\"2\"/></channels>".getBytes()));
        Wearable.DataApi.putDataItem(new GoogleApiClient.Builder(a).build(), r.asPutDataRequest());
        GridViewPager pager = a.findViewById(R.id.pager);
        for (int row = 0; row < 3; row++) for (int col = 0; col < 2; col++) {
            pager.setCurrentItem(row, col);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
            View root = a.getWindow().getDecorView();
            Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(b));
            b.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("/tmp/wear-" + row + col + ".png"));
        }
        a.dispatchEnterAmbient();
        shadowOf(Looper.getMainLooper()).idle();
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(b));
        b.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("/tmp/wear-amb.png"));
    }
}
