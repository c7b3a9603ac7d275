package com.draviria.remote.fcm;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.draviria.remote.BaseApplication;
import com.draviria.remote.service.RemoteController;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FCMMessagingServiceTest {

    /** The calls that reached the TV remote, e.g. "switchChannelWithConfirm ctx 12 true" (ctx: a Context). */
    private final List<String> calls = new ArrayList<>();
    private boolean connected;
    private FCMMessagingService service;

    @Before
    public void recordTheRemote() throws Exception {
        RemoteController recorder = (RemoteController) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{RemoteController.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("isConnected")) {
                            return connected;
                        }
                        StringBuilder call = new StringBuilder(method.getName());
                        for (Object arg : args == null ? new Object[0] : args) {
                            call.append(' ').append(arg instanceof Object[] ? Arrays.toString((Object[]) arg)
                                    : arg instanceof android.content.Context ? "ctx" : arg);
                        }
                        calls.add(call.toString());
                        return null;
                    }
                });
        Field field = BaseApplication.class.getDeclaredField("service");
        field.setAccessible(true);
        field.set(RuntimeEnvironment.getApplication(), recorder);
        service = Robolectric.buildService(FCMMessagingService.class).create().get();
        // only what the pushes cause (the app's own parts register with the remote as they start)
        calls.clear();
    }

    private void push(String subtype, String payload) {
        Intent message = new Intent(FirebaseMessagingService.ACTION)
                .putExtra("type", "assistant").putExtra("subtype", subtype).putExtra("payload", payload);
        service.onStartCommand(message, 0, 1);
    }

    @Test
    public void assistantCommandsReachTheTv() {
        connected = true;
        push("channel", "{\"channelNumber\":\"12\"}");
        push("channel", "{\"channelName\":\"Arte\"}");
        push("key", "{\"keys\":[\"KEY_VOLUP\",\"KEY_MUTE\"]}");
        assertEquals(Arrays.asList("removeListener ctx", "switchChannelWithConfirm ctx 12 true",
                "removeListener ctx", "switchChannelByName ctx Arte true",
                "removeListener ctx", "sendKeys true [KEY_VOLUP, KEY_MUTE]"), calls);
    }

    @Test
    public void withoutAConnectionTheCommandWaitsForIt() {
        push("channel", "{\"channelNumber\":\"7\"}");
        assertEquals(Arrays.asList("addListener ctx", "refreshState false"), calls);
        service.onDeviceConnected(null);
        assertEquals("switchChannelWithConfirm ctx 7 true", calls.get(2));
    }

    @Test
    public void nothingIsSentWhileTheAssistantIsOff() {
        PreferenceManager.getDefaultSharedPreferences(service).edit().putBoolean("settings_key_assistant", false).commit();
        connected = true;
        push("channel", "{\"channelNumber\":\"12\"}");
        assertEquals(0, calls.size());
    }
}
