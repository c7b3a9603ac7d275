package com.draviria.remote.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.draviria.remote.BaseApplication;
import com.draviria.remote.fcm.FCMInstanceService;
import com.draviria.remote.util.AccountHasher;
import com.draviria.remote.util.AppUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = com.draviria.remote.BaseApplication.class)
public class FirebaseAssistantRegistryTest {

    private AssistantRegistry registry;
    private DatabaseReference root;
    private final List<String> states = new ArrayList<>();

    @Before
    public void startApp() {
        registry = ((BaseApplication) RuntimeEnvironment.getApplication()).getStorage();
        root = FirebaseDatabase.getInstance().getReference();
        // the backend's match node holds the sentinel "1"
        root.child("AssistantMatch/1").setValue("reserved");
    }

    @Test
    public void pairingReservesAPhraseThatUnregisterReleases() {
        String appId = AppUtils.getOrCreateAppId(RuntimeEnvironment.getApplication());
        registry.addDeviceListener(new DeviceStateListener() {
            @Override public void onDeviceRegistered() { states.add("registered"); }
            @Override public void onDeviceUnregistered() { states.add("unregistered"); }
            @Override public void onDeviceRegistrationStarted(String phrase) { states.add(phrase); }
        }, appId);
        registry.startRegistration(appId);
        for (int i = 0; i < 500 && !last().matches("\\d{4}"); i++) {
            idle();
            sleep();
        }
        String phrase = last();
        assertTrue(phrase, phrase.matches("\\d{4}"));
        assertEquals(appId, value("AssistantMatch/" + phrase));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), value("AssistantUser/" + appId + "/registerToken"));

        // a refreshed push token is written into the record
        FirebaseInstanceId.token = "refreshed-token";
        Robolectric.buildService(FCMInstanceService.class, new Intent(FirebaseInstanceIdService.ACTION))
                .create().startCommand(0, 1);
        assertEquals("refreshed-token", value("AssistantUser/" + appId + "/registerToken"));

        registry.unregisterDevice(appId);
        idle();
        assertNull(value("AssistantUser/" + appId));
        assertNull(value("AssistantMatch/" + phrase));
        assertEquals("reserved", value("AssistantMatch/1"));
        assertEquals("unregistered", last());
    }

    @Test
    public void aSecondAppCannotTakeAUserPhraseInUse() {
        registry.startUserRegistration("alice@example.org", "appA");
        awaitValue("AssistantUser/appA/phrase");
        registry.addUserListener(new UserStateListener() {
            @Override public void onUserRegistered() { states.add("registered"); }
            @Override public void onUserUnregistered() { states.add("unregistered"); }
            @Override public void onUserRegistrationStarted() { states.add("started"); }
        }, "appB");
        registry.startUserRegistration(" Alice@Example.org", "appB");
        awaitStates(2);
        assertEquals("unregistered", states.get(1));
        assertEquals("appA", value("AssistantMatch/" + AccountHasher.md5Hex("alice@example.org")));
        assertNull(value("AssistantUser/appB"));
    }

    private String last() {
        return states.isEmpty() ? "" : states.get(states.size() - 1);
    }

    private void awaitStates(int count) {
        for (int i = 0; i < 500 && states.size() < count; i++) {
            idle();
            sleep();
        }
        assertEquals(states.toString(), count, states.size());
    }

    private void awaitValue(String path) {
        for (int i = 0; i < 500 && value(path) == null; i++) {
            sleep();
        }
    }

    private Object value(String path) {
        final Object[] out = new Object[1];
        root.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { out[0] = snapshot.getValue(); }
            @Override public void onCancelled(DatabaseError error) { }
        });
        idle();
        return out[0];
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
