/*
 * Checks the app's remote settings service against Firebase Remote Config and the Realtime
 * Database. It covers sign-in and list version tracking at start, and the download counters that a
 * configuration download raises. Setup takes the service from the application and idles the main
 * looper so that startup work has run. value is a public helper that other tests import to read a
 * database node.
 */
package com.draviria.remote.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.draviria.remote.BaseApplication;
import com.draviria.remote.device.BaseItem;
import com.draviria.remote.infrared.setup.RemoteConfiguration;
import com.draviria.remote.tv.DeviceCategory;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirebaseRemoteServiceTest {

    private RemoteService settings;
    private DatabaseReference root;

    @Before
    public void startApp() {
        settings = ((BaseApplication) RuntimeEnvironment.getApplication()).getSettings();
        root = FirebaseDatabase.getInstance().getReference();
        // Runs the startup work posted to the main looper, which the first test's sign-in check
        // relies on.
        idle();
    }

    @Test
    public void startSignsInAndMarksNewerListsAsNew() {
        assertTrue(settings.isSignedIn());
        // the first start stored the list versions, so nothing is new yet
        assertFalse(settings.isUpdateAvailable(BaseItem.DataType.TYPE_NEWS));

        // Sets the server's NEWS version to 2. After the fetch only NEWS counts as an update, and
        // saving its version clears that.
        FirebaseRemoteConfig.serverValues.put("NEWS", "2");
        // A one-element array lets the anonymous callback record success, since it can only
        // capture effectively final locals.
        final boolean[] fetched = new boolean[1];
        settings.fetchConfig(new FetchCallback() {
            @Override public void onSuccess() { fetched[0] = true; }
            @Override public void onFailure() { }
        });
        idle();
        assertTrue(fetched[0]);
        assertTrue(settings.isUpdateAvailable(BaseItem.DataType.TYPE_NEWS));
        assertFalse(settings.isUpdateAvailable(BaseItem.DataType.TYPE_FAQ));
        settings.saveVersion(BaseItem.DataType.TYPE_NEWS);
        assertFalse(settings.isUpdateAvailable(BaseItem.DataType.TYPE_NEWS));
    }

    @Test
    public void aDownloadRaisesTheProductAndTotalCountersOnce() {
        root.child("IRConfiguration/p1/downloadNumber").setValue(5);
        root.child("AppConfiguration/downloadNumber").setValue(100);
        // another phone downloaded p1 meanwhile, so this client's cached count is stale and the
        // transaction runs twice
        FirebaseDatabase.getInstance().setServerValue("IRConfiguration/p1/downloadNumber", 6);
        final List<Integer> totals = new ArrayList<>();
        settings.addConfigListener(new ConfigListener() {
            @Override public void onLoaded(DeviceCategory category, RemoteConfiguration configuration) { }
            @Override public void onDownloadCountChanged(Integer downloadCount) { totals.add(downloadCount); }
            @Override public void onLoadFailed(DeviceCategory category) { }
        });

        settings.incrementDownloadCount("p1");
        idle();
        // Whole numbers come back from the database as Long, hence 7L and 101L.
        assertEquals(7L, value("IRConfiguration/p1/downloadNumber"));
        assertEquals(101L, value("AppConfiguration/downloadNumber"));
        // The listener can report several totals; the last one reported must be the final 101.
        assertEquals(Integer.valueOf(101), totals.get(totals.size() - 1));
    }

    /** A value as the backend holds it now (read after one round trip). */
    public static Object value(String path) {
        // Holds whatever the callback wrote. It stays null if the node is missing or no answer
        // arrived within the idle time.
        final Object[] out = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { out[0] = snapshot.getValue(); }
            @Override public void onCancelled(DatabaseError error) { }
        });
        idle();
        return out[0];
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
