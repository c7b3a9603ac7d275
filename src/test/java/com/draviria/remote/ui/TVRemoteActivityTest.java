package com.draviria.remote.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import com.draviria.remote.TestChannels;
import com.draviria.remote.BaseApplication;
import com.draviria.remote.device.RotatingPathSprite;
import com.draviria.remote.phone.R;
import com.draviria.remote.provider.ChannelProvider;
import com.draviria.remote.service.RemoteController;
import com.draviria.remote.util.AppUtils;
import com.draviria.remote.ui.mode.ControlMode;
import com.draviria.remote.ui.views.MultiTouchPanel;
import com.draviria.remote.util.ChildSafety;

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
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1, 3, 8 and 9 on the main screen: the application starts as in the manifest; its RemoteController is
 * replaced by one that records every call (the TV side is tested with the receiver itself).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TVRemoteActivityTest {

    private final List<String> sent = new ArrayList<String>();
    private boolean connected = true;
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        RemoteController recorder = (RemoteController) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {RemoteController.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("isConnected")) {
                            return connected;
                        }
                        if (method.getReturnType() != void.class) {
                            return method.getReturnType() == boolean.class ? false : null;
                        }
                        List<Object> shown = new ArrayList<Object>();
                        for (Object arg : args == null ? new Object[0] : args) {
                            shown.add(arg instanceof Context ? "context" : arg);
                        }
                        sent.add(method.getName() + shown);
                        return null;
                    }
                });
        // One control mode per process, picked by the first screen: each test starts without one.
        Field mode = ControlMode.class.getDeclaredField("instance");
        mode.setAccessible(true);
        mode.set(null, null);
        Field service = BaseApplication.class.getDeclaredField("service");
        service.setAccessible(true);
        service.set(app, recorder);
        TestChannels.add(app, "ARD", "1", "ZDF", "2");
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private TVRemoteActivity startMainScreen() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_show_tutorial", false).commit();
        AppUtils.setPrivacyPolicyShown(app);
        TVRemoteActivity activity = Robolectric.buildActivity(TVRemoteActivity.class).setup().get();
        idle();
        sent.clear();
        return activity;
    }

    @Test
    public void firstStartRunsTheTutorialThenShowsTheChannels() {
        ActivityController<TVRemoteActivity> controller = Robolectric.buildActivity(TVRemoteActivity.class).setup();
        TVRemoteActivity main = controller.get();
        idle();
        ShadowActivity.IntentForResult tutorialIntent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TutorialActivity.class.getName(), tutorialIntent.intent.getComponent().getClassName());
        assertEquals(345, tutorialIntent.requestCode);

        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, tutorialIntent.intent).setup().get();
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.cookie_panel).getVisibility());
        tutorial.findViewById(R.id.cookie_accept_button).performClick();
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.analytics_panel).getVisibility());
        tutorial.findViewById(R.id.analytics_accept_button).performClick();
        idle();
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.tutorial_panel).getVisibility());
        assertEquals(5, ((ViewPager) tutorial.findViewById(R.id.tutorial_pager)).getAdapter().getCount());
        tutorial.findViewById(R.id.tutorial_close_button).performClick();
        assertTrue(tutorial.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
        assertFalse(TutorialActivity.shouldShowTutorial(app));
        assertTrue(AppUtils.isPrivacyPolicyShown(app));

        shadowOf(main).receiveResult(tutorialIntent.intent, Activity.RESULT_OK, null);
        idle();
        assertFalse(main.isFinishing());
        GridView grid = (GridView) main.findViewById(R.id.channel_grid);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.quick_menu_panel).getVisibility());
    }

    @Test
    public void leavingTheTutorialClosesTheApp() {
        TVRemoteActivity main = Robolectric.buildActivity(TVRemoteActivity.class).setup().get();
        ShadowActivity.IntentForResult tutorialIntent = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(tutorialIntent.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void gridAndKeysReachTheController() {
        TVRemoteActivity main = startMainScreen();
        GridView grid = (GridView) main.findViewById(R.id.channel_grid);
        grid.performItemClick(grid.getChildAt(1), 1, grid.getAdapter().getItemId(1));
        for (int id : new int[] {R.id.channel_up, R.id.channel_down, R.id.vol_up, R.id.vol_down, R.id.vol_mute, R.id.channel_info}) {
            main.findViewById(id).performClick();
        }
        assertEquals(Arrays.asList("switchChannel[context, 2]", "channelUp[null]", "channelDown[null]", "volumeUp[]",
                "volumeDown[]", "mute[]", "info[]"), sent);

        sent.clear();
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(Arrays.asList("volumeUp[]", "volumeDown[]"), sent);

        // Without a TV the volume keys stay the phone's.
        connected = false;
        sent.clear();
        assertFalse(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(Arrays.asList(), sent);
    }

    @Test
    public void stoppingTheScreenDoesNotSendTheStopKey() {
        ActivityController<TVRemoteActivity> controller = Robolectric.buildActivity(TVRemoteActivity.class);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_show_tutorial", false).commit();
        AppUtils.setPrivacyPolicyShown(app);
        controller.setup();
        assertTrue(sent.contains("refreshState[true]"));
        sent.clear();
        controller.pause().stop();
        assertEquals(Arrays.asList("cancelRetry[]"), sent);
    }

    @Test
    public void padPagesSendTheirKeys() {
        TVRemoteActivity main = startMainScreen();
        main.findViewById(R.id.smart_action_bar).performClick();
        idle();
        ViewPager pager = (ViewPager) main.findViewById(R.id.smart_view_pager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.quick_menu_panel).getVisibility());
        assertEquals(1, pager.getCurrentItem());
        main.findViewById(R.id.arrow_up).performClick();
        main.findViewById(R.id.button_red).performClick();
        main.findViewById(R.id.button_return).performClick();
        pager.setCurrentItem(0);
        idle();
        main.findViewById(R.id.channel_key5).performClick();
        main.findViewById(R.id.channel_key_pre_ch).performClick();
        pager.setCurrentItem(2);
        idle();
        main.findViewById(R.id.media_key_play).performClick();
        main.findViewById(R.id.media_key_stop).performClick();
        main.findViewById(R.id.media_key_3d).performClick();
        assertEquals(Arrays.asList("sendDirection[UP]", "sendColorKey[RED]", "back[]", "sendDigitKey[5]", "preChannel[]",
                "play[]", "stop[]", "panelChannelDown[]"), sent);

        main.onBackPressed();
        assertEquals(View.GONE, pager.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.quick_menu_panel).getVisibility());
    }

    @Test
    public void lockButtonSendsTheChildSafetyPin() {
        TVRemoteActivity main = startMainScreen();
        main.findViewById(R.id.child_safety_lock).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals("preference_child_safety_dialog", settings.getStringExtra("action_open_preference"));
        assertEquals(Arrays.asList(), sent);

        Robolectric.buildActivity(SettingsActivity.class, settings).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edittext)).setText("1234");
        ((CheckBox) dialog.findViewById(R.id.pre_enter_checkbox)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.post_enter_checkbox)).setChecked(false);
        dialog.findViewById(R.id.dialog_confirm_button).performClick();
        assertEquals("1234", ChildSafety.getPinCode(app));

        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        main.findViewById(R.id.child_safety_lock).performClick();
        assertEquals(Arrays.asList("sendDigits[1234, true, false]"), sent);
    }

    private void setTimeout(SettingsActivity settings, int key, String value) {
        settings.onPreferenceClick(settings.findPreference(app.getString(key)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edittext)).setText(value);
        dialog.findViewById(R.id.dialog_confirm_button).performClick();
    }

    @Test
    public void timeoutDialogsStoreTheirValueAndPushIt() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        sent.clear();
        setTimeout(settings, R.string.settings_key_command_timeout, "700");
        setTimeout(settings, R.string.settings_key_switch_channel_timeout, "5000");
        assertEquals(700, PreferenceManager.getDefaultSharedPreferences(app).getInt(app.getString(R.string.settings_key_command_timeout), 0));
        assertEquals(5000, PreferenceManager.getDefaultSharedPreferences(app).getInt(app.getString(R.string.settings_key_switch_channel_timeout), 0));
        // Values below the floors (command_min_timeout, info_command_timeout) and text that is no number get the floor.
        setTimeout(settings, R.string.settings_key_command_timeout, "5");
        setTimeout(settings, R.string.settings_key_switch_channel_timeout, "");
        assertEquals(Arrays.asList("setCommandTimeout[700]", "setSwitchChannelTimeout[5000]",
                "setCommandTimeout[" + app.getString(R.string.command_min_timeout) + "]",
                "setSwitchChannelTimeout[" + app.getString(R.string.info_command_timeout) + "]"), sent);
    }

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
        return MotionEvent.obtain(now, now, action, fingers.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchPadSendsChannelAndVolumeKeysForItsPoints() throws Exception {
        TVRemoteActivity main = startMainScreen();
        main.findViewById(R.id.touch_droid).performClick();
        MultiTouchPanel panel = (MultiTouchPanel) main.findViewById(R.id.multitouch_panel);
        for (int i = 0; i < 200 && panel.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(View.VISIBLE, panel.getVisibility());

        // Four fingers open the pad; its points then fly out.
        float[][] fingers = {{60, 300}, {120, 300}, {180, 300}, {240, 300}};
        panel.onTouchEvent(touch(MotionEvent.ACTION_DOWN, Arrays.copyOf(fingers, 1)));
        for (int i = 1; i < fingers.length; i++) {
            panel.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (i << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                    Arrays.copyOf(fingers, i + 1)));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Field sorted = MultiTouchPanel.class.getDeclaredField("sortedPoints");
        sorted.setAccessible(true);
        List<RotatingPathSprite> points = new ArrayList<RotatingPathSprite>((List<RotatingPathSprite>) sorted.get(panel));
        java.util.Collections.sort(points, new java.util.Comparator<RotatingPathSprite>() {
            @Override
            public int compare(RotatingPathSprite a, RotatingPathSprite b) {
                return a.getTouchID() - b.getTouchID();
            }
        });
        for (RotatingPathSprite point : points) {
            float[][] withPress = Arrays.copyOf(fingers, 5);
            withPress[4] = new float[] {point.getXPos(), point.getYPos()};
            panel.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (4 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), withPress));
        }
        assertEquals(Arrays.asList("channelUp[context]", "channelDown[context]", "volumeUp[]", "volumeDown[]"), sent);
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletKeysReachTheController() {
        TVRemoteActivity main = startMainScreen();
        for (int id : new int[] {R.id.arrow_up, R.id.button_smart, R.id.channel_key7, R.id.channel_key_txt, R.id.media_key_play,
                R.id.media_key_search, R.id.media_key_ad_subt, R.id.button_blue}) {
            main.findViewById(id).performClick();
        }
        main.findViewById(R.id.media_key_rew).performLongClick();
        main.findViewById(R.id.smart_action_bar).performClick();
        idle();
        ((EditText) main.findViewById(R.id.smart_edit_text)).setText("news");
        main.findViewById(R.id.button_send_text).performClick();
        assertEquals(Arrays.asList("sendDirection[UP]", "rss[]", "sendDigitKey[7]", "ttxMix[]", "play[]", "wLink[]",
                "subTitleSecondary[]", "sendColorKey[BLUE]", "rewindSecondary[]", "sendText[news]"), sent);

        // A quick-launch button with no app opens the app list for that button.
        main.findViewById(R.id.quick_lauch_app_two).performClick();
        Intent apps = shadowOf(main).getNextStartedActivity();
        assertEquals("AppListFragment", apps.getStringExtra("extra_fragment"));
        assertEquals("quick_lauch_app_two", apps.getBundleExtra("extra_fragment_args").getString("extra_button_id"));
    }

    @Test
    public void holdingChannelUpRepeatsThenShowsTheChannelInfo() {
        TVRemoteActivity main = startMainScreen();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.settings_key_switch_chanel), true).commit();
        View up = main.findViewById(R.id.channel_up);
        up.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, new float[][] {{10, 10}}));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500 + 2 * Integer.parseInt(app.getString(R.string.repeat_button_timeout))));
        up.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, new float[][] {{10, 10}}));
        idle();
        assertEquals(Arrays.asList("channelUp[null]", "channelUp[null]", "channelUp[null]", "channelUp[null]", "showInfoDelayed[]"), sent);
    }

    @Test
    public void deleteAllChannelsEmptiesTheList() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.onPreferenceClick(settings.findPreference(app.getString(R.string.settings_key_delete_all_channels)));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        assertEquals(0, app.getContentResolver().query(ChannelProvider.CONTENT_URI, null, null, null, null).getCount());
    }
}
