/*
 * Exercises pairing the app with a voice assistant through the Firebase database. Each pairing has
 * a phrase under AssistantMatch that points at an app id, and a per-app record under
 * AssistantUser. Tests open screens as FragmentScreenActivity with a fragment name and tap their
 * buttons. They then poll the database and the status text until the expected state shows. Records
 * meant to come from the backend are written with setServerValue, and value reads a node after one
 * round trip.
 */
package com.draviria.remote.assistant;

import static com.draviria.remote.backend.FirebaseRemoteServiceTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.draviria.remote.BaseApplication;
import com.draviria.remote.fcm.FCMInstanceService;
import com.draviria.remote.phone.R;
import com.draviria.remote.ui.FragmentScreenActivity;
import com.draviria.remote.util.AccountHasher;
import com.draviria.remote.util.AppUtils;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class FirebaseAssistantRegistryTest {

    private AssistantRegistry registry;
    private DatabaseReference root;

    @Before
    public void startApp() {
        registry = ((BaseApplication) RuntimeEnvironment.getApplication()).getAssistantRegistry();
        root = FirebaseDatabase.getInstance().getReference();
        // the backend's match node holds the sentinel "1"
        root.child("AssistantMatch/1").setValue("reserved");
    }

    @Test
    public void pairingShowsAReservedPhraseThatCancellingReleases() throws Exception {
        String appId = AppUtils.getOrCreateAppId(RuntimeEnvironment.getApplication());
        FragmentScreenActivity screen = open("AssistantRegisterDeviceFragment");
        idle();
        TextSwitcher status = screen.findViewById(R.id.status_text);
        screen.findViewById(R.id.function_button).performClick();
        // The matcher is reset on each poll, and the loop stops right after a successful find.
        // group() therefore still returns the four digits shown.
        Matcher phrase = Pattern.compile("\\d{4}").matcher("");
        until(() -> phrase.reset(texts(status)).find());
        // The phrase node maps back to this app's id, and the record holds the current push token.
        assertEquals(appId, value("AssistantMatch/" + phrase.group()));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), value("AssistantUser/" + appId + "/registerToken"));

        // a refreshed push token is written into the record
        FirebaseInstanceId.token = "refreshed-token";
        // Delivers the token refresh action to the app's instance service; the new token then
        // lands in the same record.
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
    public void aSecondAppCannotTakeAUserPhraseInUse() throws Exception {
        String appId = AppUtils.getOrCreateAppId(RuntimeEnvironment.getApplication());
        // Another app id takes the address first, so its phrase is in use before this screen
        // opens.
        registry.startUserRegistration("j\u00fcrgen@example.de", "appA");
        until(() -> value("AssistantUser/appA/phrase") != null);
        FragmentScreenActivity screen = open("AssistantRegisterUserFragment");
        shows(screen, R.string.assistant_status_text_user_not_registered);
        EditText email = screen.findViewById(R.id.register_user_email);
        // Differs from the taken address only by a leading space and letter case. It is still
        // refused, and no record is written for this app.
        email.setText(" J\u00fcrgen@Example.de");
        screen.findViewById(R.id.function_button).performClick();
        // Waits until the email field is enabled again, the point at which the test treats the
        // request as finished.
        until(email::isEnabled);
        // back to not registered, the typed address can be sent again as it is
        shows(screen, R.string.assistant_status_text_user_not_registered);
        assertTrue(screen.findViewById(R.id.function_button).isEnabled());
        // the match key is the md5 of the whole address (its UTF-8 bytes)
        assertEquals("appA", value("AssistantMatch/0b6dfdbe433667c68e47b7fa9d65b5a1"));
        assertNull(value("AssistantUser/" + appId));

        // a phrase another device reserved is refused too, though this client's cache has not seen it yet
        FirebaseDatabase.getInstance().setServerValue("AssistantMatch/" + AccountHasher.md5Hex("bob@example.org"), "appC");
        email.setText("bob@example.org");
        screen.findViewById(R.id.function_button).performClick();
        until(email::isEnabled);
        assertNull(value("AssistantUser/" + appId));
    }

    @Test
    public void unregisteringTheDeviceDeletesARecordWithoutAUser() throws Exception {
        // Only the assistant id is linked, with no user id, so unregistering the device removes
        // the whole record and the phrase 4711.
        String appId = linked("assistantID", "amzn1");
        FragmentScreenActivity screen = open("AssistantRegisterDeviceFragment");
        shows(screen, R.string.assistant_status_text_registered);
        screen.findViewById(R.id.function_button).performClick();
        shows(screen, R.string.assistant_status_text_device_not_registered);
        assertNull(value("AssistantUser/" + appId));
        assertNull(value("AssistantMatch/4711"));
    }

    @Test
    public void unregisteringTheUserKeepsTheDeviceSide() throws Exception {
        String appId = linked("assistantID", "amzn1", "userID", "alice");
        FragmentScreenActivity screen = open("AssistantRegisterUserFragment");
        shows(screen, R.string.assistant_status_text_registered);
        screen.findViewById(R.id.function_button).performClick();
        shows(screen, R.string.assistant_status_text_user_not_registered);
        // Only userID is cleared; the assistant id and the rest of the record stay.
        assertNull(value("AssistantUser/" + appId + "/userID"));
        assertEquals("amzn1", value("AssistantUser/" + appId + "/assistantID"));
    }

    @Test
    public void deletingTheDataOfBothSidesLeavesNothing() throws Exception {
        String appId = linked("assistantID", "amzn1", "userID", "alice");
        FragmentScreenActivity screen = open("DataPrivacyFragment");
        TextView stored = screen.findViewById(R.id.stored_data_text);
        // Waits until the stored data text lists the linked assistant id, so the screen has read
        // the record before anything is deleted.
        until(() -> stored.getText().toString().contains("amzn1"));
        // the device pairing screen, open beside it in split screen, is closed: this screen still hears changes
        ActivityController<FragmentScreenActivity> pairing = Robolectric.buildActivity(FragmentScreenActivity.class,
                new Intent(screen, FragmentScreenActivity.class).putExtra("extra_fragment", "AssistantRegisterDeviceFragment"))
                .setup();
        shows(pairing.get(), R.string.assistant_status_text_registered);
        pairing.pause().stop().destroy();
        screen.findViewById(R.id.delete_button).performClick();
        // Confirms in the dialog opened by the delete button. The stored text then changes to the
        // no data message once both nodes are gone.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        until(() -> stored.getText().toString().equals(screen.getString(R.string.data_privacy_no_data_stored)));
        assertNull(value("AssistantUser/" + appId));
        assertNull(value("AssistantMatch/4711"));
    }

    /** The backend's record of this app with the phrase 4711, once the assistant linked the given ids. */
    private static String linked(String... ids) {
        // Builds the record from fixed fields plus the id pairs. It writes the record on the
        // server side together with phrase 4711 pointing back to this app id. An odd number of ids
        // throws ArrayIndexOutOfBoundsException.
        String appId = AppUtils.getOrCreateAppId(RuntimeEnvironment.getApplication());
        Map<String, Object> record = new HashMap<>();
        record.put("appID", appId);
        record.put("registerToken", "token");
        record.put("timestamp", 1500L);
        record.put("phrase", "4711");
        for (int i = 0; i < ids.length; i += 2) {
            record.put(ids[i], ids[i + 1]);
        }
        FirebaseDatabase.getInstance().setServerValue("AssistantUser/" + appId, record);
        FirebaseDatabase.getInstance().setServerValue("AssistantMatch/4711", appId);
        return appId;
    }

    private static FragmentScreenActivity open(String name) {
        Application app = RuntimeEnvironment.getApplication();
        // Every screen these tests use is this same activity, told apart by the name in
        // extra_fragment.
        return Robolectric.buildActivity(FragmentScreenActivity.class,
                new Intent(app, FragmentScreenActivity.class).putExtra("extra_fragment", name)).setup().get();
    }

    /** Waits until the screen's status shows the text. */
    private static void shows(FragmentScreenActivity screen, int text) throws InterruptedException {
        TextSwitcher status = screen.findViewById(R.id.status_text);
        until(() -> texts(status).contains(screen.getString(text)));
    }

    /** The texts of the switcher's two views (which one shows is the switcher's business). */
    private static String texts(TextSwitcher status) {
        // Joins both children with " | " so that a check matches whichever one currently shows.
        return ((TextView) status.getChildAt(0)).getText() + " | " + ((TextView) status.getChildAt(1)).getText();
    }

    /** Runs the main looper and its clock until the condition holds (at most 500 rounds). */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round, so one that already holds returns at once.
        // The 500th failing round fails the test with "timed out".
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            idle();
            // Each round advances the looper clock by 100 ms and also lets 10 ms of real time
            // pass.
            Thread.sleep(10);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
