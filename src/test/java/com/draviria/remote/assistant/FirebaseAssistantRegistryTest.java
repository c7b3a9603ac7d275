package com.draviria.remote.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.draviria.remote.BaseApplication;
import com.draviria.remote.fcm.FCMInstanceService;
import com.draviria.remote.phone.R;
import com.draviria.remote.ui.FragmentScreenActivity;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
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
    public void pairingShowsAReservedPhraseThatCancellingReleases() {
        Application app = RuntimeEnvironment.getApplication();
        String appId = AppUtils.getOrCreateAppId(app);
        FragmentScreenActivity screen = Robolectric.buildActivity(FragmentScreenActivity.class, new Intent(app,
                FragmentScreenActivity.class).putExtra("extra_fragment", "AssistantRegisterDeviceFragment")).setup().get();
        idle();
        TextSwitcher status = screen.findViewById(R.id.status_text);
        screen.findViewById(R.id.function_button).performClick();
        Matcher phrase = Pattern.compile("\\d{4}").matcher("");
        for (int i = 0; i < 500 && !phrase.reset(texts(status)).find(); i++) {
            idle();
            sleep();
        }
        assertTrue(texts(status), phrase.find(0));
        assertEquals(appId, value("AssistantMatch/" + phrase.group()));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), value("AssistantUser/" + appId + "/registerToken"));

        // a refreshed push token is written into the record
        FirebaseInstanceId.token = "refreshed-token";
        Robolectric.buildService(FCMInstanceService.class, new Intent(FirebaseInstanceIdService.ACTION))
                .create().startCommand(0, 1);
        idle();
        assertEquals("refreshed-token", value("AssistantUser/" + appId + "/registerToken"));

        // cancel: the record and the phrase go, the backend's sentinel stays
        screen.findViewById(R.id.confirm_button).performClick();
        idle();
        assertNull(value("AssistantUser/" + appId));
        assertNull(value("AssistantMatch/" + phrase.group()));
        assertEquals("reserved", value("AssistantMatch/1"));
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

    /** The texts of the switcher's two views (which one shows is the switcher's business). */
    private static String texts(TextSwitcher status) {
        return ((TextView) status.getChildAt(0)).getText() + " | " + ((TextView) status.getChildAt(1)).getText();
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
