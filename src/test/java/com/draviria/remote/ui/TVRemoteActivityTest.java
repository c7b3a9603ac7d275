/*
 * Runs the main remote screen, its tutorial, the settings dialogs and the touch pad with native
 * graphics, and checks the key records that reach a stub TV through the application's
 * RemoteController. setUp clears the process-wide ControlMode singleton by reflection and seeds
 * two channels, so every test starts from the same list and an unchosen mode. Tests that need a TV
 * call connect after startMainScreen, which sets the receiver's pauses to zero. send and press
 * then trigger one action at a time and wait for its key before the next. The main looper is
 * advanced by hand through idle, and tearDown stops the shared tv field when a test has set it.
 */
package com.draviria.remote.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.draviria.remote.BarTestTv;
import com.draviria.remote.TestChannels;
import com.draviria.remote.BaseApplication;
import com.draviria.remote.device.RotatingPathSprite;
import com.draviria.remote.phone.R;
import com.draviria.remote.provider.ChannelProvider;
import com.draviria.remote.service.RemoteController;
import com.draviria.remote.util.AppUtils;
import com.draviria.remote.ui.input.BrightnessController;
import com.draviria.remote.ui.mode.ControlMode;
import com.draviria.remote.ui.views.MultiTouchPanel;
import com.draviria.remote.util.ChildSafety;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tvstub.StubTv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1, 3, 7, 8 and 9 on the main screen, its keys reaching the stub TV through the application's own receiver. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TVRemoteActivityTest {

    private Context app;
    private SharedPreferences prefs;
    /**
     * The application's service: tests set its timeouts, query its connection and send mute
     * through it directly.
     */
    private RemoteController receiver;
    /**
     * Null unless a test connects or saves a TV, which is why tearDown checks before stopping it.
     */
    private StubTv tv;
    /**
     * Kept so tests can pause, stop or recreate the same screen that startMainScreen built.
     */
    private ActivityController<TVRemoteActivity> mainScreen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        receiver = ((BaseApplication) app).getService();
        // One control mode per process, picked by the first screen: each test starts without one.
        Field mode = ControlMode.class.getDeclaredField("instance");
        mode.setAccessible(true);
        // The null target marks a static field; without this reset, a mode chosen in an earlier
        // test would carry over.
        mode.set(null, null);
        // Two channels, numbers 1 and 2 in that order; grid tests click them by position.
        TestChannels.add(app, "ARD", "1", "ZDF", "2");
    }

    @After
    public void tearDown() {
        if (tv != null) {
            tv.stop();
        }
    }

    private void idle(long millis) {
        // Advances the paused looper's clock and runs messages due within that time; real
        // background threads do not advance with it, which is why some tests also sleep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private TVRemoteActivity startMainScreen() {
        // Clearing the tutorial flag and marking the privacy policy shown keep the screen from
        // starting the tutorial, unlike the first test.
        prefs.edit().putBoolean("key_show_tutorial", false).commit();
        AppUtils.setPrivacyPolicyShown(app);
        mainScreen = Robolectric.buildActivity(TVRemoteActivity.class).setup();
        // 600 ms of looper time lets the screen's delayed start-up work run before it is used.
        idle(600);
        return mainScreen.get();
    }

    /** The stub TV connected; the receiver no longer pauses after a key or before a delayed INFO. */
    private void connect() throws Exception {
        tv = BarTestTv.connect();
        receiver.setCommandTimeout(0);
        receiver.setSwitchChannelTimeout(0);
    }

    /** Runs the action and waits for its keys: the receiver drops keys while others are being sent. */
    private List<String> send(Runnable action) throws InterruptedException {
        // The count is taken before the action, so one more record means this action's first key
        // has arrived.
        int keys = tv.getReceived().size();
        action.run();
        tv.await("C:", keys + 1, 5000);
        // The extra 100 ms gives the rest of a multi-key action, such as a digit followed by
        // ENTER, time to arrive before the next action.
        Thread.sleep(100);
        return tv.getReceived();
    }

    private List<String> press(Activity screen, int... ids) throws InterruptedException {
        for (int id : ids) {
            // Each id gets its own send, so the keys arrive in the order given.
            send(screen.findViewById(id)::performClick);
        }
        return tv.getReceived();
    }

    @Test
    public void firstStartRunsTheTutorialThenShowsTheChannels() {
        // No tutorial flag is cleared here, so the first start opens the tutorial for a result.
        TVRemoteActivity main = Robolectric.buildActivity(TVRemoteActivity.class).setup().get();
        idle(600);
        ShadowActivity.IntentForResult tutorialIntent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TutorialActivity.class.getName(), tutorialIntent.intent.getComponent().getClassName());
        // receiveResult below hands back this same intent, which the main screen matches by its
        // request code.
        assertEquals(345, tutorialIntent.requestCode);

        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, tutorialIntent.intent).setup().get();
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.cookie_panel).getVisibility());
        // The cookie and the analytics panels must each be accepted before the tutorial pages
        // appear.
        tutorial.findViewById(R.id.cookie_accept_button).performClick();
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.analytics_panel).getVisibility());
        tutorial.findViewById(R.id.analytics_accept_button).performClick();
        idle(600);
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.tutorial_panel).getVisibility());
        assertEquals(5, ((ViewPager) tutorial.findViewById(R.id.tutorial_pager)).getAdapter().getCount());
        tutorial.findViewById(R.id.tutorial_close_button).performClick();
        assertTrue(tutorial.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
        assertFalse(TutorialActivity.shouldShowTutorial(app));
        assertTrue(AppUtils.isPrivacyPolicyShown(app));

        // Returning RESULT_OK keeps the main screen open and loads the grid; its two entries are
        // the seeded channels.
        shadowOf(main).receiveResult(tutorialIntent.intent, Activity.RESULT_OK, null);
        idle(600);
        assertFalse(main.isFinishing());
        GridView grid = (GridView) main.findViewById(R.id.channel_grid);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.quick_menu_panel).getVisibility());
    }

    @Test
    public void leavingTheTutorialClosesTheApp() {
        TVRemoteActivity main = Robolectric.buildActivity(TVRemoteActivity.class).setup().get();
        ShadowActivity.IntentForResult tutorialIntent = shadowOf(main).getNextStartedActivityForResult();
        // A cancelled tutorial finishes the main screen, with no idling needed.
        shadowOf(main).receiveResult(tutorialIntent.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void gridAndKeysReachTheTv() throws Exception {
        TVRemoteActivity main = startMainScreen();
        // Without a TV the volume keys stay the phone's.
        assertFalse(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        connect();
        GridView grid = (GridView) main.findViewById(R.id.channel_grid);
        // The second grid item, channel number 2, sends its digit and then KEY_ENTER.
        send(() -> grid.performItemClick(grid.getChildAt(1), 1, grid.getAdapter().getItemId(1)));
        press(main, R.id.channel_up, R.id.channel_down, R.id.vol_up, R.id.vol_down, R.id.vol_mute, R.id.channel_info);
        // Once connected, the screen consumes the volume key: the down event sends KEY_VOLUP and
        // the up event is consumed without adding a record.
        send(() -> assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))));
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
        // The record list is cumulative: the channel's two keys, one key per button in click
        // order, the volume-up key, then this volume-down key.
        assertEquals(Arrays.asList("C:KEY_2", "C:KEY_ENTER", "C:KEY_CHUP", "C:KEY_CHDOWN", "C:KEY_VOLUP", "C:KEY_VOLDOWN", "C:KEY_MUTE",
                "C:KEY_INFO", "C:KEY_VOLUP", "C:KEY_VOLDOWN"),
                send(() -> assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)))));
    }

    @Test
    public void aChannelWhoseLogoCannotBeReadShowsItsName() throws Exception {
        ContentValues values = new ContentValues();
        values.put("channel_id", "RTL");
        values.put("channel_list_number", "3");
        // A logo blob the grid cannot show as an image; order 2 puts this channel third in the
        // grid.
        values.put("channel_logo", new byte[] {1, 2, 3, 4});
        values.put("channel_order", 2);
        app.getContentResolver().insert(ChannelProvider.CONTENT_URI, values);
        TVRemoteActivity main = startMainScreen();
        GridView grid = (GridView) main.findViewById(R.id.channel_grid);
        // Cell 0 is built first so it can be passed back as the recycled view for position 2.
        View cell = grid.getAdapter().getView(0, null, grid);
        // the grid reuses the cell of ARD for RTL
        grid.getAdapter().getView(2, cell, grid);
        // The real sleep and the looper idle give any asynchronous logo loading time to finish and
        // post back to the cell.
        Thread.sleep(200);
        idle(100);
        // The reused cell must show the third channel's name and make it visible.
        assertEquals("RTL", ((TextView) cell.findViewById(R.id.channel_name)).getText().toString());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.channel_name).getVisibility());
    }

    @Test
    public void theScreenReconnectsTheSavedTvAndStopsWithoutTheStopKey() throws Exception {
        // The receiver binds with no saved TV: only the screen's start connects it.
        idle(600);
        tv = BarTestTv.save();
        tv.start();
        startMainScreen();
        // Polls up to 500 rounds for the connection that the screen's start makes to the saved,
        // running TV.
        for (int i = 0; i < 500 && !receiver.isConnected(); i++) {
            Thread.sleep(10);
            idle(600);
        }
        // Pausing and stopping the screen must send no key, so the only record expected is the
        // mute sent afterwards.
        mainScreen.pause().stop();
        Thread.sleep(200); // time for a wrong STOP key to go out first
        receiver.mute();
        assertEquals(Arrays.asList("C:KEY_MUTE"), tv.await("C:", 1, 5000));
    }

    @Test
    public void padPagesSendTheirKeys() throws Exception {
        TVRemoteActivity main = startMainScreen();
        connect();
        // The action bar opens the pad pager on its middle page, index 1, and hides the quick
        // menu.
        main.findViewById(R.id.smart_action_bar).performClick();
        idle(600);
        ViewPager pager = (ViewPager) main.findViewById(R.id.smart_view_pager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.quick_menu_panel).getVisibility());
        assertEquals(1, pager.getCurrentItem());
        press(main, R.id.arrow_up, R.id.button_red, R.id.button_return);
        // Page 0 holds the number keys and page 2 the media keys; each page change is idled so the
        // page's views exist before their ids are looked up.
        pager.setCurrentItem(0);
        idle(600);
        press(main, R.id.channel_key5, R.id.channel_key_pre_ch);
        pager.setCurrentItem(2);
        idle(600);
        // The list accumulates over all three pages: three, two and three keys in click order.
        assertEquals(Arrays.asList("C:KEY_UP", "C:KEY_RED", "C:KEY_RETURN", "C:KEY_5", "C:KEY_PRECH", "C:KEY_PLAY", "C:KEY_STOP",
                "C:KEY_PANNEL_CHDOWN"), press(main, R.id.media_key_play, R.id.media_key_stop, R.id.media_key_3d));

        // Back sets the pager to GONE and shows the quick menu again.
        main.onBackPressed();
        assertEquals(View.GONE, pager.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.quick_menu_panel).getVisibility());
    }

    @Test
    public void padPagesStillSendTheirKeysAfterTheScreenIsRecreated() throws Exception {
        startMainScreen().findViewById(R.id.smart_action_bar).performClick();
        idle(600);
        // The bar is opened and the TV connected before the recreate, so the pad pages are rebuilt
        // on a new activity.
        connect();
        mainScreen.recreate();
        idle(600);
        // The recreated activity is a new instance, so it is read from the controller again and
        // its bar clicked once more.
        TVRemoteActivity main = mainScreen.get();
        main.findViewById(R.id.smart_action_bar).performClick();
        idle(600);
        ViewPager pager = (ViewPager) main.findViewById(R.id.smart_view_pager);
        press(main, R.id.arrow_up);
        pager.setCurrentItem(0);
        idle(600);
        press(main, R.id.channel_key5);
        pager.setCurrentItem(2);
        idle(600);
        press(main, R.id.media_key_play);
        // A long press on rewind gives its own key, after one key from each page.
        assertEquals(Arrays.asList("C:KEY_UP", "C:KEY_5", "C:KEY_PLAY", "C:KEY_REWIND_"),
                send(main.findViewById(R.id.media_key_rew)::performLongClick));
    }

    @Test
    public void lockButtonSendsTheChildSafetyPin() throws Exception {
        TVRemoteActivity main = startMainScreen();
        connect();
        // Before a PIN is stored, the lock button opens settings on the child-safety dialog
        // instead of sending keys.
        main.findViewById(R.id.child_safety_lock).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals("preference_child_safety_dialog", settings.getStringExtra("action_open_preference"));

        Robolectric.buildActivity(SettingsActivity.class, settings).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edittext)).setText("1234");
        ((CheckBox) dialog.findViewById(R.id.pre_enter_checkbox)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.post_enter_checkbox)).setChecked(false);
        dialog.findViewById(R.id.dialog_confirm_button).performClick();
        assertEquals("1234", ChildSafety.getPinCode(app));

        // Handing RESULT_OK back to the main screen lets the second click send the stored PIN.
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        main.findViewById(R.id.child_safety_lock).performClick();
        // ENTER first, then one key per digit of 1234.
        assertEquals(Arrays.asList("C:KEY_ENTER", "C:KEY_1", "C:KEY_2", "C:KEY_3", "C:KEY_4"), tv.await("C:", 5, 5000));
    }

    private void setTimeout(SettingsActivity settings, String key, String value) {
        // Calls the preference click directly, then fills in and confirms the dialog it opens.
        settings.onPreferenceClick(settings.findPreference(key));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edittext)).setText(value);
        dialog.findViewById(R.id.dialog_confirm_button).performClick();
    }

    @Test
    public void timeoutDialogsStoreTheirValueAndPaceTheKeys() throws Exception {
        TVRemoteActivity main = startMainScreen();
        connect();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Values below the floors (command_min_timeout, info_command_timeout) and text that is no number get the floor.
        setTimeout(settings, "command_timeout", "5");
        assertEquals(100, prefs.getInt("command_timeout", 0));
        // 700 is above the floor and stored as given; the empty text is no number, so
        // switch_channel_timeout gets 2000.
        setTimeout(settings, "command_timeout", "700");
        setTimeout(settings, "switch_channel_timeout", "");
        assertEquals(2000, prefs.getInt("switch_channel_timeout", 0));

        // The running receiver now waits 700 ms after a channel's digit and 2 s before its INFO.
        prefs.edit().putBoolean("switch_chanel", true).commit();
        GridView grid = (GridView) main.findViewById(R.id.channel_grid);
        long start = System.currentTimeMillis();
        // The first item, channel 1, goes out as KEY_1, ENTER and later INFO under the stored
        // settings, not the zero pauses connect set.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
        assertEquals(Arrays.asList("C:KEY_1", "C:KEY_ENTER", "C:KEY_INFO"), tv.await("C:", 3, 5000));
        // 700 ms after the digit plus 2000 ms before INFO adds up to 2700 ms, so 2600 leaves 100
        // ms of margin.
        assertTrue(System.currentTimeMillis() - start >= 2600);
    }

    /**
     * Pointer ids run from 0 to n-1 in finger order, each at its given coordinates, with down and
     * event time both now.
     */
    private static MotionEvent touch(int action, float[][] fingers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers.length];
        for (int i = 0; i < fingers.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = fingers[i][0];
            coords[i].y = fingers[i][1];
        }
        long now = SystemClock.uptimeMillis();
        // Meta and button state 0, x and y precision 1, then device id, edge flags, source and
        // flags 0.
        return MotionEvent.obtain(now, now, action, fingers.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private MultiTouchPanel openTouchPad(TVRemoteActivity main) throws InterruptedException {
        main.findViewById(R.id.touch_droid).performClick();
        MultiTouchPanel panel = (MultiTouchPanel) main.findViewById(R.id.multitouch_panel);
        // Polls up to 200 rounds for the panel to become visible after the touch-pad button was
        // clicked.
        for (int i = 0; i < 200 && panel.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            idle(600);
        }
        assertEquals(View.VISIBLE, panel.getVisibility());
        return panel;
    }

    /** Puts the first count fingers down one after another. */
    private static void fingersDown(MultiTouchPanel panel, float[][] fingers, int count) {
        panel.onTouchEvent(touch(MotionEvent.ACTION_DOWN, Arrays.copyOf(fingers, 1)));
        for (int i = 1; i < count; i++) {
            // Each later finger is a pointer-down with its index shifted into the action, and the
            // event carries every finger down so far; with count 4 this is ACTION_DOWN, then
            // pointer-downs for indices 1, 2 and 3.
            panel.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (i << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                    Arrays.copyOf(fingers, i + 1)));
        }
    }

    @Test
    public void touchPadSendsChannelAndVolumeKeysForItsPoints() throws Exception {
        TVRemoteActivity main = startMainScreen();
        connect();
        MultiTouchPanel panel = openTouchPad(main);

        // Four fingers open the pad; its points then fly out.
        float[][] fingers = {{60, 300}, {120, 300}, {180, 300}, {240, 300}};
        fingersDown(panel, fingers, fingers.length);
        // 3 s of looper time let the points finish flying out before their positions are read.
        idle(3000);
        Field sorted = MultiTouchPanel.class.getDeclaredField("sortedPoints");
        sorted.setAccessible(true);
        List<RotatingPathSprite> points = new ArrayList<>((List<RotatingPathSprite>) sorted.get(panel));
        // sortedPoints is read by reflection and copied, and the copy is sorted by touch id so the
        // presses go in a fixed order.
        points.sort((a, b) -> a.getTouchID() - b.getTouchID());
        for (RotatingPathSprite point : points) {
            float[][] withPress = Arrays.copyOf(fingers, 5);
            // A fifth pointer, index 4, presses each point at its current position while the four
            // fingers stay down.
            withPress[4] = new float[] {point.getXPos(), point.getYPos()};
            send(() -> panel.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (4 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), withPress)));
        }
        // Sorted by touch id, the points give channel up, channel down, volume up and volume down.
        assertEquals(Arrays.asList("C:KEY_CHUP", "C:KEY_CHDOWN", "C:KEY_VOLUP", "C:KEY_VOLDOWN"), tv.getReceived());
    }

    @Test
    public void touchPadOpensOnceWithAFingerOnItsCentreAndAFifthWhileItActivates() throws Exception {
        TVRemoteActivity main = startMainScreen();
        MultiTouchPanel panel = openTouchPad(main);
        int[] opened = {0};
        // The anonymous controller only counts how often the pad activates.
        panel.addListener(new BrightnessController(main, receiver) {
            @Override
            public void onActive() {
                opened[0]++;
            }
        });
        // the pad knows its centre once it has drawn
        panel.draw(new Canvas(Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888)));
        // The first finger lands on the pad's centre and the other four along y 300; only the
        // first four go down at first.
        float[][] fingers = {{panel.getWidth() / 2, panel.getHeight() / 2}, {60, 300}, {120, 300}, {180, 300}, {240, 300}};
        fingersDown(panel, fingers, 4);
        // 50 ms is short enough that the pad is still activating when the fifth finger lands.
        idle(50);
        // a fifth finger while the pad activates
        panel.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (4 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fingers));
        idle(3000);
        // The pad must activate exactly once despite the fifth finger.
        assertEquals(1, opened[0]);
    }

    @Test
    public void theQuickMenuStaysUnderThePadsAfterTheListScrolled() {
        TVRemoteActivity main = startMainScreen();
        GridView grid = (GridView) main.findViewById(R.id.channel_grid);
        View quickMenu = main.findViewById(R.id.quick_menu_panel);
        // The scroll listener is driven directly instead of through a real fling.
        AbsListView.OnScrollListener scroll = ControlMode.getInstance(main).getScrollListener();
        scroll.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        idle(600);
        // The scroll starts and stops before the pads open, and the menu must still end up hidden
        // under them.
        scroll.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        main.findViewById(R.id.smart_action_bar).performClick();
        idle(1000);
        assertEquals(View.INVISIBLE, quickMenu.getVisibility());

        // Back on the list, a scroll slides the menu out again.
        main.onBackPressed();
        // Back shows the menu again at once.
        assertEquals(View.VISIBLE, quickMenu.getVisibility());
        scroll.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        idle(600);
        // A fresh touch scroll on the list hides the menu after 600 ms.
        assertEquals(View.INVISIBLE, quickMenu.getVisibility());
    }

    /**
     * The qualifiers pick a large landscape screen, whose layout holds the extra keys used here.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletKeysReachTheTv() throws Exception {
        TVRemoteActivity main = startMainScreen();
        connect();
        press(main, R.id.button_smart, R.id.channel_key_txt, R.id.media_key_search, R.id.media_key_ad_subt);
        send(main.findViewById(R.id.media_key_rew)::performLongClick);
        main.findViewById(R.id.smart_action_bar).performClick();
        idle(600);
        ((EditText) main.findViewById(R.id.smart_edit_text)).setText("news");
        // The typed text arrives as one text record after the key records, not as separate keys.
        assertEquals(Arrays.asList("C:KEY_RSS", "C:KEY_TTX_MIX", "C:KEY_W_LINK", "C:KEY_SUB_TITLE", "C:KEY_REWIND_", "C:text:news"),
                press(main, R.id.button_send_text));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void aQuickLaunchButtonStartsTheAppPickedForIt() {
        ComponentName player = new ComponentName("com.example.player", "com.example.player.Main");
        // Registers a launchable activity with the shadow package manager, so the app list has at
        // least one entry.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, launcher);
        TVRemoteActivity main = startMainScreen();

        // An empty button opens the app list; the app picked there is pinned to it.
        main.findViewById(R.id.quick_lauch_app_two).performClick();
        Intent apps = shadowOf(main).getNextStartedActivity();
        FragmentScreenActivity list = Robolectric.buildActivity(FragmentScreenActivity.class, apps).setup().get();
        GridView grid = (GridView) list.findViewById(R.id.application_grid);
        // The list's first entry is picked, and the list's intent is handed back to the main
        // screen as a RESULT_OK result.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
        shadowOf(main).receiveResult(apps, Activity.RESULT_OK, null);

        main.findViewById(R.id.quick_lauch_app_two).performClick();
        // The second click on the same button starts the pinned component directly.
        assertEquals(player, shadowOf(main).getNextStartedActivity().getComponent());
    }

    @Test
    public void holdingChannelUpRepeatsThenShowsTheChannelInfo() throws Exception {
        TVRemoteActivity main = startMainScreen();
        connect();
        prefs.edit().putBoolean("switch_chanel", true).commit();
        View up = main.findViewById(R.id.channel_up);
        // A touch that a scroll takes away is cancelled: no click, and no release for the next hold.
        up.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, new float[][] {{10, 10}}));
        up.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, new float[][] {{10, 10}}));
        // A fresh down starts the hold; the four KEY_CHUP records expected below show the
        // cancelled touch added none.
        up.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, new float[][] {{10, 10}}));
        // Repeats after 500 ms, then every 200 ms (repeat_button_timeout).
        for (int wait : new int[] {500, 200, 200}) {
            // Each send advances the looper by one interval and waits for that interval's key.
            send(() -> idle(wait));
        }
        // Releasing and then running due messages ends the repeat; the INFO key follows because
        // switch_chanel is on.
        send(() -> {
            up.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, new float[][] {{10, 10}}));
            idle(0);
        });
        // One key on press, three repeats, then INFO once the key is released and 50 ms more pass.
        assertEquals(Arrays.asList("C:KEY_CHUP", "C:KEY_CHUP", "C:KEY_CHUP", "C:KEY_CHUP", "C:KEY_INFO"),
                send(() -> idle(50)));
    }

    @Test
    public void deleteAllChannelsEmptiesTheList() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The preference key comes from resources; confirming the dialog it opens must leave the
        // provider empty.
        settings.onPreferenceClick(settings.findPreference(app.getString(R.string.settings_key_delete_all_channels)));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        assertEquals(0, app.getContentResolver().query(ChannelProvider.CONTENT_URI, null, null, null, null).getCount());
    }
}
