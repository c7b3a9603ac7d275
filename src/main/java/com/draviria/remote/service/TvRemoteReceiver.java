/*
 * Acts as the phone-side remote control for a TV. Each public command first checks for a live
 * connection, then gives one or more RemoteKey values to a small background task that sends them
 * through the TvConnectionApi obtained by binding TvConnectionServiceImpl. The tasks share one
 * busy flag, so a task that starts while another send is running sends nothing; they also share
 * one partial wake lock and the command and channel-switch pause lengths. Connecting goes through
 * setDevice, which runs ConnectionRetryTask every 10 seconds until it connects, finds the device
 * unreachable or sees an existing connection. Connected devices are saved to default
 * SharedPreferences for reconnectSavedDevice, and listeners hear of connects, aborts, drops and
 * discovered devices.
 */
package com.draviria.remote.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.draviria.remote.device.Device;
import com.draviria.remote.provider.ChannelProvider;
import com.draviria.remote.tv.DeviceCategory;
import com.draviria.remote.tv.RemoteKey;
import com.draviria.remote.tv.SsdpDiscoveryTask;
import com.draviria.remote.util.BackgroundTask;
import com.draviria.remote.util.KeyMapper;
import com.draviria.remote.util.MacResolver;
import com.draviria.remote.phone.R;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class TvRemoteReceiver extends BroadcastReceiver implements RemoteController {

    private final Context context;
    /**
     * Set when the service binds and cleared when it disconnects; every send path reads it, and
     * isConnected rebinds the service while it is null.
     */
    private TvConnectionApi connection;
    /**
     * One partial wake lock shared by the retry task and by senders created with holdWakeLock;
     * each acquires only when it is not held and releases only when it is held.
     */
    private final PowerManager.WakeLock wakeLock;

    private Handler mainHandler;
    private ConnectionRetryTask retryTask;
    /**
     * Handle of the current fixed-rate retry loop; scheduleRetry cancels it before scheduling a
     * new one, so this field tracks a single loop.
     */
    private ScheduledFuture<?> retryFuture;
    /**
     * Replaced by a fresh single-thread executor whenever it is found shut down, because
     * cancelRetry shuts it down after a successful connect.
     */
    private ScheduledExecutorService executor;
    private final List<ConnectionListener> listeners;

    /**
     * Both HDMI pauses are parsed from string resources in the constructor with no fallback,
     * unlike the two timeouts below.
     */
    private final int hdmiDelayMs;
    private final int preHdmiDelayMs;
    /**
     * Milliseconds, read from preferences with a resource default, set to 400 when that default
     * cannot be parsed, and changeable later through the setters.
     */
    private int commandTimeout, switchChannelTimeout;

    /**
     * Guards against overlapping sends; only acquireBusyFlag and releaseBusyFlag change it, and
     * both hold this object's lock while doing so.
     */
    private final AtomicBoolean busy;

    /**
     * Ties the broadcast registration to the service binding: the receiver is registered when the
     * service connects and unregistered when it disconnects, so connection_lost is heard only
     * while a connection object exists.
     */
    private final ServiceConnection connectionCallback = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            connection = null;
            context.unregisterReceiver(TvRemoteReceiver.this);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            connection = ((TvConnectionServiceImpl.LocalBinder) service).getService();
            context.registerReceiver(TvRemoteReceiver.this, new IntentFilter("connection_lost"));
            // With the start behavior enabled, binding is also where the last saved device is
            // reconnected automatically.
            if (isStartBehaviorEnabled()) {
                reconnectSavedDevice();
            }
        }
    };

    /**
     * Check-and-set under the monitor so that two tasks cannot both see the flag clear; returns
     * false while another send holds it, and the caller then skips its work instead of waiting.
     */
    private synchronized boolean acquireBusyFlag() {
        final boolean acquired = !busy.get();
        if (acquired) {
            busy.set(true);
        }
        return acquired;
    }

    private synchronized void releaseBusyFlag() {
        busy.set(false);
    }

    /**
     * Reads the timings and prepares the wake lock, retry executor and main-thread handler, then
     * binds the service last, so connection stays null and commands do nothing until
     * onServiceConnected runs.
     */
    public TvRemoteReceiver(final Context context) {
        this.context = context;

        hdmiDelayMs = Integer.valueOf(context.getString(R.string.hdmi_timeout));
        preHdmiDelayMs = Integer.valueOf(context.getString(R.string.pre_hdmi_timeout));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // The resource default is parsed before getInt is called, so an unparseable resource
            // makes this read fall back to 400 ms even when a stored value exists.
            switchChannelTimeout = prefs.getInt(context.getString(R.string.settings_key_switch_channel_timeout),
                    Integer.valueOf(context.getString(R.string.info_command_timeout)));
        } catch (NumberFormatException ignore) {
            switchChannelTimeout = 400;
        }
        try {
            commandTimeout = prefs.getInt(context.getString(R.string.settings_key_command_timeout),
                    Integer.valueOf(context.getString(R.string.command_timeout)));
        } catch (NumberFormatException ignore) {
            commandTimeout = 400;
        }

        // A listener may remove itself while it is being notified.
        listeners = new CopyOnWriteArrayList<ConnectionListener>();

        busy = new AtomicBoolean(false);
        wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "com.draviria.remote.service.CONNECTION_RETRY_WAKELOG_TAG");

        executor = Executors.newSingleThreadScheduledExecutor();
        retryTask = new ConnectionRetryTask();

        // Listener notifications from the retry thread are posted through this handler so that
        // they run on the main looper.
        mainHandler = new Handler(Looper.getMainLooper());

        bindConnectionService();
    }

    /**
     * Defaults to false, so auto-reconnect on bind and refreshState do nothing until a successful
     * connect has stored true through saveStartBehavior.
     */
    private boolean isStartBehaviorEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                context.getString(R.string.settings_key_start_behavior), false);
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed; the binder arrives later, asynchronously, in
     * connectionCallback.
     */
    void bindConnectionService() {
        context.bindService(new Intent(context, TvConnectionServiceImpl.class), connectionCallback, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the connection_lost action is handled. The dead connection is closed, then the
        // listeners are told it dropped.
        if ("connection_lost".equals(intent.getAction())) {
            closeConnection();
            synchronized (this) {
                for (ConnectionListener listener : listeners) {
                    listener.onDisconnected();
                }
            }
        }
    }

    /**
     * Off by default and when no context is given; when on, channel changes are followed by a
     * delayed info key.
     */
    private boolean isSwitchChannelEnabled(final Context context) {
        if (context != null) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                    context.getString(R.string.settings_key_switch_chanel), false);
        }
        return false;
    }

    /**
     * On by default, and also true when context is null, so channel numbers are confirmed with
     * Enter unless the setting turns this off.
     */
    private boolean isChannelConfirmationEnabled(final Context context) {
        if (context != null) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                    context.getString(R.string.settings_key_send_channel_confirmation), true);
        }
        return true;
    }

    /**
     * Maps 0 to 8 to their own keys; 9 and any other value, for example -1 or 12, fall through to
     * KEY_9.
     */
    private RemoteKey keyForDigit(int digit) {
        RemoteKey key;
        switch (digit) {
            case 0:
                key = RemoteKey.KEY_0;
                break;
            case 1:
                key = RemoteKey.KEY_1;
                break;
            case 2:
                key = RemoteKey.KEY_2;
                break;
            case 3:
                key = RemoteKey.KEY_3;
                break;
            case 4:
                key = RemoteKey.KEY_4;
                break;
            case 5:
                key = RemoteKey.KEY_5;
                break;
            case 6:
                key = RemoteKey.KEY_6;
                break;
            case 7:
                key = RemoteKey.KEY_7;
                break;
            case 8:
                key = RemoteKey.KEY_8;
                break;
            case 9:
            default:
                key = RemoteKey.KEY_9;
                break;
        }
        return key;
    }

    /**
     * Persists the connected device for reconnectSavedDevice. Network devices store the host name,
     * the address when present, the key-mapping ordinal and the MAC when present; infrared devices
     * clear those keys. Both kinds store the device type ordinal, so reordering Device.DeviceType
     * changes what saved values mean.
     */
    private class DevicePrefsSaver extends BackgroundTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            final Device device = connection.getDevice();

            if (device != null) {
                //we only care about the device, if we had an active connection
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                SharedPreferences.Editor editor = prefs.edit();
                if (!device.isInfraRedDevice()) {
                    editor.putString("connected_tv_device_name", device.getHostName());
                    if (device.hasIPAddress()) {
                        editor.putString("connected_tv_device_address", device.getIpAddress());
                    }
                    editor.putInt("connected_tv_device_key_mapping_type", device.getKeyMappingType().ordinal());
                    if (device.hasMacAddress()) {
                        editor.putString("connected_tv_device_mac_address", device.getMacAddress());
                    }
                } else {
                    editor.remove("connected_tv_device_name");
                    editor.remove("connected_tv_device_address");
                    editor.remove("connected_tv_device_key_mapping_type");
                    editor.remove("connected_tv_device_mac_address");
                }
                editor.putInt("connected_tv_device_type", device.getTVDeviceType().ordinal());
                // commit writes synchronously, which this runs off the calling thread inside the
                // task's background step.
                editor.commit();
            }
            return null;
        }

    }

    /**
     * Sends each given key in order with commandTimeout milliseconds after each one; a key that
     * fails is skipped and the rest still go out. Subclasses change the timing through the
     * prepareSend and pause hooks, and finishSend receives the same keys from the post-execute
     * hook.
     */
    private class KeySender extends BackgroundTask<RemoteKey, Void, RemoteKey[]> {

        /**
         * When true, the shared wake lock is taken before the send and released in finishSend,
         * keeping the device awake across the pauses.
         */
        private boolean holdWakeLock;

        private KeySender() {

        }

        private KeySender(boolean holdWakeLock) {
            this.holdWakeLock = holdWakeLock;
        }

        protected void pause(int millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException ignore) {
            }
        }

        protected void prepareSend() {

        }

        /**
         * A device that the remote cannot turn back on is treated as off once KEY_POWEROFF was
         * among the keys, so the connection is closed and listeners are told of the disconnect.
         */
        protected void finishSend(RemoteKey... keys) {
            final Device device = getDevice();
            if (device != null && !device.canTurnDeviceOn()) {
                // check if we need to close the tv connection -> for tv devices the power off command does turn it off
                for (RemoteKey key : keys) {
                    if (RemoteKey.KEY_POWEROFF.equals(key)) {
                        powerOffIfNeeded();
                        break;
                    }
                }
            }
            if (holdWakeLock) {
                releaseLock();
            }
        }

        @Override
        protected RemoteKey[] doInBackground(RemoteKey... params) {
            prepareSend();
            // If another task holds the busy flag, no key is sent but params are still returned,
            // so finishSend still runs its power-off check and lock release.
            if (acquireBusyFlag()) {
                for (RemoteKey key : params) {
                    try {
                        connection.sendKey(key);
                        pause(commandTimeout);
                    } catch (IOException e) {
                    }
                }
                releaseBusyFlag();
            }
            return params;
        }

        /**
         * Acquires only when not held, because a PowerManager wake lock counts acquires by default
         * and the single release in finishSend would leave it held after a second acquire.
         */
        private void acquireLock() {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }

        private void releaseLock() {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

        @Override
        protected void onPreExecute() {
            if (holdWakeLock) {
                acquireLock();
            }
        }

        @Override
        protected void onPostExecute(RemoteKey[] params) {
            finishSend(params);
        }

    }

    /**
     * Sends the info key after a channel change. It waits switchChannelTimeout before sending and
     * drops the pause after each key. Because the wait runs in prepareSend, before the busy flag
     * is tried, the preceding channel key's task has that long to finish and free the flag; if the
     * flag is still held, the info key is not sent.
     */
    private class SwitchChannelKeySender extends KeySender {

        @Override
        protected void prepareSend() {
            try {
                Thread.sleep(switchChannelTimeout);
            } catch (InterruptedException ignore) {
            }
        }

        @Override
        protected void pause(int millis) {
            // suppress timeout between keys to make sure the info key is send the right time
        }

    }

    /**
     * Selects an HDMI input by pressing TV, waiting preHdmiDelayMs, then pressing HDMI params[0]
     * times with hdmiDelayMs after each press; for example, params[0] = 3 gives TV followed by
     * three HDMI presses. An IOException stops the remaining presses.
     */
    private class HdmiInputSwitcher extends BackgroundTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
            if (acquireBusyFlag()) {
                try {
                    // press tv source button before hdmi source selection
                    connection.sendKey(RemoteKey.KEY_TV);
                    pause(preHdmiDelayMs);

                    for (int i = 0; i < params[0]; i++) {
                        connection.sendKey(RemoteKey.KEY_HDMI);
                        pause(hdmiDelayMs);
                    }
                } catch (IOException ignore) {
                }
                releaseBusyFlag();
            }
            return null;
        }

        private void pause(int millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException ignore) {
            }
        }

    }

    /**
     * Types a channel number one character per key, then optionally confirms it with Enter and
     * shows the info key, all under one hold of the busy flag.
     */
    private class ChannelInputSender extends BackgroundTask<String, Void, Void> {

        private boolean holdWakeLock, sendEnter, showInfo;

        public ChannelInputSender(boolean showInfo, boolean holdWakeLock, boolean sendEnter) {
            this.showInfo = showInfo;
            this.holdWakeLock = holdWakeLock;
            this.sendEnter = sendEnter;
        }

        @Override
        protected void onPreExecute() {
            if (holdWakeLock) {
                acquireLock();
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            if (acquireBusyFlag()) {
                boolean hasDash = false;
                boolean sendFailed = false;
                for (String digit : params) {
                    RemoteKey key;
                    // A dash becomes KEY_PLUS100 and marks the number as dashed, which raises the
                    // length limit for the final Enter.
                    if ("-".equals(digit)) {
                        key = RemoteKey.KEY_PLUS100;
                        hasDash = true;
                    } else {
                        try {
                            key = KeyMapper.getKeyForDigit(Integer.valueOf(digit));
                        } catch (NumberFormatException e) {
                            // not a channel number -> send nothing more
                            releaseBusyFlag();
                            return null;
                        }
                    }
                    // A null key from KeyMapper skips that character without a pause.
                    if (key != null) {
                        try {
                            connection.sendKey(key);
                            System.out.println(key);
                            pause(commandTimeout);
                        } catch (IOException e) {
                            // suppress info command if the digit command failed
                            showInfo = false;
                            sendFailed = true;
                            break;
                        }
                    }
                }
                // Enter is sent only when it was requested, all digits went out and the input is
                // short. Without a dash it must have fewer than 4 characters, so "123" is
                // confirmed but "1234" is not. With a dash it must have fewer than 7, so "12-345"
                // (6 characters) is confirmed.
                if (sendEnter && !sendFailed
                        && (params == null || (hasDash ? params.length < 7 : params.length < 4))) {
                    // confirm the entered channel number
                    sendEnterKey();
                }

                // The info key waits switchChannelTimeout after the last key and is sent whether
                // or not Enter was sent.
                if (showInfo) {
                    pause(switchChannelTimeout);
                    sendInfoKey();
                }

                releaseBusyFlag();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            if (holdWakeLock) {
                releaseLock();
            }
        }

        private void pause(int millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException ignore) {
            }
        }

        private void sendInfoKey() {
            try {
                connection.sendKey(RemoteKey.KEY_INFO);
            } catch (IOException ignore) {
            }
        }

        /**
         * Checks the connection again because it may have dropped during the digit pauses.
         */
        private void sendEnterKey() {
            try {
                if (connection.isConnected()) {
                    if (connection.getDevice().isInfraRedDevice()) {
                        // infrared devices send the enter key in the cable box category
                        RemoteKey.KEY_ENTER.setActiveCategory(DeviceCategory.CABLE_BOX);
                    }
                    connection.sendKey(RemoteKey.KEY_ENTER);
                }
            } catch (IOException ignore) {
            }
        }

        private void acquireLock() {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }

        private void releaseLock() {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

    }

    /**
     * Sends a plain digit sequence with Enter optionally before and after it, for callers that
     * choose where Enter goes instead of using the channel-length rule.
     */
    private class DigitSender extends BackgroundTask<String, Void, Void> {

        private boolean sendEnterFirst;
        private boolean sendEnterLast;

        public DigitSender(boolean sendEnterFirst, boolean sendEnterLast) {
            this.sendEnterFirst = sendEnterFirst;
            this.sendEnterLast = sendEnterLast;
        }

        @Override
        protected Void doInBackground(String... params) {
            if (acquireBusyFlag()) {
                try {
                    // Enter first is followed by a pause. Each digit is followed by a pause. The
                    // final Enter has no pause after it. The first IOException or non-digit
                    // character skips everything after it.
                    if (sendEnterFirst) {
                        connection.sendKey(RemoteKey.KEY_ENTER);
                        pause(commandTimeout);
                    }
                    for (String digit : params) {
                        RemoteKey key = KeyMapper.getKeyForDigit(Integer.valueOf(digit));
                        connection.sendKey(key);
                        pause(commandTimeout);
                    }
                    if (sendEnterLast) {
                        connection.sendKey(RemoteKey.KEY_ENTER);
                    }
                } catch (IOException | NumberFormatException ignore) {
                }

                // Released after the catch, so the flag is freed whether the sequence finished or
                // stopped early.
                releaseBusyFlag();
            }
            return null;
        }

        private void pause(int millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException ignore) {
            }
        }

    }

    /**
     * Sends only the first string, as one text command; any further params are ignored.
     */
    private class TextSender extends BackgroundTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            if (acquireBusyFlag()) {
                try {
                    connection.sendText(params[0]);
                } catch (IOException ignore) {
                }
                releaseBusyFlag();
            }
            return null;
        }

    }

    /**
     * Run at a fixed 10 second rate by scheduleRetry for the device set last; each run either ends
     * the loop or leaves it to try again.
     */
    public class ConnectionRetryTask implements Runnable {

        private Device device;

        public void setDevice(Device device) {
            this.device = device;
        }

        @Override
        public void run() {
            if (isConnected()) {
                //we already have a connection, could happen if we changed the device, and call setDevice, while auto reconnect is still running
                //do not retry to reconnect
                retryFuture.cancel(true);

                notifyDeviceChanged(device);
                return;
            }
            // The connection object is prepared for the device before reachability is checked; an
            // unreachable device ends the loop until setDevice is called again.
            connection.createConnection(device);

            if (!connection.isReachable(device)) {
                //device is not available -> stop retrying
                retryFuture.cancel(true);
                return;
            }
            acquireWakeLock();
            // A network device with no known MAC gets one resolved from its IP address before
            // connecting, so the MAC is saved along with the device.
            if (!device.isInfraRedDevice() && !device.hasMacAddress()) {
                //try to look up the mac address from the ip address
                device.setMacAddress(MacResolver.getMacAddress(device.getIpAddress()));
            }
            try {
                //create the connection to the host
                connection.connect(device);

                //store the connected device
                saveDeviceInfo();

                //start was successfull, so it is ok to always try to restore the connection from now on
                saveStartBehavior();

                //notify user
                notifyDeviceChanged(device);
                releaseWakeLock();

                //all done - no need to retry
                cancelRetry();

            } catch (Exception e) {
                // A failed connect reports an abort to listeners but leaves the schedule running,
                // so the next run 10 seconds later tries again and each failure notifies listeners
                // again.
                notifyDeviceChanged(null);
                releaseWakeLock();
            }

        }

        private void acquireWakeLock() {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }

        private void releaseWakeLock() {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

    }

    /**
     * Finds the first channel whose channel_id contains the name, using the LIKE pattern %name%,
     * and returns its channel_list_number; -1 means no row matched or no cursor was returned. A %
     * or _ inside the name acts as a LIKE wildcard.
     */
    private int findChannelNumber(String channelName) {
        Cursor query = context.getContentResolver().query(ChannelProvider.CONTENT_URI, new String[] { "channel_list_number" },
                "channel_id LIKE ?",
                new String[] { "%" + channelName + "%" }, null, null);
        if (query != null) {
            int number = -1;
            if (query.moveToNext()) {
                number = query.getInt(0);
            }
            query.close();
            return number;
        }
        return -1;
    }

    /**
     * Rebuilds the last saved device and starts the retry loop for it. Nothing happens while the
     * service is unbound, while already connected, or when a network device lacks a saved host
     * name or address.
     */
    private void reconnectSavedDevice() {
        if (connection != null && !isConnected()) {
            if (executor.isShutdown() || executor.isTerminated()) {
                executor = Executors.newSingleThreadScheduledExecutor();
            }
            //fetch last used deviceType
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // With no saved type the C_SERIES ordinal is used, and the key mapping defaults to the
            // same ordinal as the type.
            final Device.DeviceType deviceType = Device.DeviceType.values()[prefs.getInt("connected_tv_device_type",
                    Device.DeviceType.C_SERIES.ordinal())];
            Device deviceToConnect = null;

            //try to build a device with the stored information
            if (Device.DeviceType.INFRA_RED.equals(deviceType)) {
                // Infrared devices need no stored address, which matches DevicePrefsSaver clearing
                // those keys for them.
                deviceToConnect = Device.getIRDevice();
            } else {
                //fetch stored values
                final String deviceHost = prefs.getString("connected_tv_device_name", null);
                final String deviceAddress = prefs.getString("connected_tv_device_address", null);

                final Device.DeviceType keyMappingType = Device.DeviceType.values()[
                        prefs.getInt("connected_tv_device_key_mapping_type", deviceType.ordinal())];
                final String deviceMacAddress = prefs.getString("connected_tv_device_mac_address", null);

                if (!TextUtils.isEmpty(deviceHost) && !TextUtils.isEmpty(deviceAddress)) {
                    deviceToConnect = Device.getDeviceForType(deviceType);
                    deviceToConnect.setKeyMappingType(keyMappingType);
                    deviceToConnect.setHostName(deviceHost);
                    deviceToConnect.setIpAddress(deviceAddress);
                    deviceToConnect.setMacAddress(deviceMacAddress);
                }
            }
            //did not find any storage -> do nothing
            if (deviceToConnect != null) {
                setDevice(deviceToConnect);
            }
        }
    }

    /**
     * Saves the start behavior
     */
    private void saveStartBehavior() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(context.getString(R.string.settings_key_start_behavior), true);
        editor.commit();
    }


    /**
     * Does nothing while the service is unbound; listeners are notified by the callers, not here.
     */
    private void closeConnection() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    // ------------------------------ Scheduling --------------------------------

    private void scheduleRetry(Runnable command) {
        // A shut-down executor cannot take new work, so a fresh one is made. Both branches then
        // schedule the command with no initial delay and a 10 second period, and any earlier loop
        // is cancelled first.
        if (executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newSingleThreadScheduledExecutor();
        }
        if (retryFuture == null) {
            retryFuture = executor.scheduleAtFixedRate(command, 0, 10, TimeUnit.SECONDS);
        } else {
            retryFuture.cancel(true);
            retryFuture = executor.scheduleAtFixedRate(command, 0, 10, TimeUnit.SECONDS);
        }
    }

    /**
     * A non-null device also records the start behavior. The listener loop is posted to the main
     * looper, and a null device is reported to listeners as onConnectionAborted.
     */
    private void notifyDeviceChanged(final Device device) {
        if (device != null) {
            saveStartBehavior();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (TvRemoteReceiver.this) {
                    for (ConnectionListener listener : listeners) {
                        if (device != null) {
                            listener.onDeviceConnected(device);
                        } else {
                            listener.onConnectionAborted();
                        }
                    }
                }
            }
        });
    }

    private void sendChannelDigits(String channelNumber, boolean showInfo, boolean sendEnter, boolean holdWakeLock) {
        if (isConnected() && !TextUtils.isEmpty(channelNumber)) {
            // The empty lookahead (?!^) splits the string into single characters; for example
            // "12-3" becomes 1, 2, -, 3. Empty or null input sends nothing.
            String[] digits = channelNumber.split("(?!^)");

            new ChannelInputSender(showInfo, holdWakeLock, sendEnter)
                    .executeOnExecutor(BackgroundTask.EXECUTOR, digits);
        }
    }

    /**
     * Besides answering, this rebinds the service when no connection object exists, so every
     * command method also starts a bind attempt while unbound.
     */
    @Override
    public boolean isConnected() {
        if (connection != null) {
            return connection.isConnected();
        }
        //we have no valid connection instance -> try to bind to the service
        bindConnectionService();
        return false;
    }

    @Override
    public void channelUp(Context context) {
        // The channel key and the delayed info key run as separate tasks; the info task's wait
        // before it tries the busy flag is what lets the channel key go first.
        if (isConnected()) {
            new KeySender().executeOnExecutor(BackgroundTask.EXECUTOR, RemoteKey.KEY_CHUP);
            if (isSwitchChannelEnabled(context)) {
                showInfoDelayed();
            }
        }
    }

    @Override
    public void channelDown(Context context) {
        if (isConnected()) {
            new KeySender().executeOnExecutor(BackgroundTask.EXECUTOR, RemoteKey.KEY_CHDOWN);
            if (isSwitchChannelEnabled(context)) {
                showInfoDelayed();
            }
        }
    }

    @Override
    public void volumeUp() {
        if (isConnected()) {
            new KeySender().executeOnExecutor(BackgroundTask.EXECUTOR, RemoteKey.KEY_VOLUP);
        }
    }

    @Override
    public void volumeDown() {
        if (isConnected()) {
            new KeySender().executeOnExecutor(BackgroundTask.EXECUTOR, RemoteKey.KEY_VOLDOWN);
        }
    }

    @Override
    public void sendText(String text) {
        if (isConnected()) {
            new TextSender().executeOnExecutor(BackgroundTask.EXECUTOR, text);
        }
    }

    @Override
    public void sendDigits(String digits, boolean sendEnterFirst, boolean sendEnterLast) {
        if (isConnected() && !TextUtils.isEmpty(digits)) {
            String[] digitArray = digits.split("(?!^)");
            new DigitSender(sendEnterFirst, sendEnterLast).executeOnExecutor(BackgroundTask.EXECUTOR, digitArray);
        }
    }

    @Override
    public void info() {
        if (isConnected()) {
            new KeySender().executeOnExecutor(BackgroundTask.EXECUTOR, RemoteKey.KEY_INFO);
        }
    }

    @Override
    public void showInfoDelayed() {
        if (isConnected()) {
            new SwitchChannelKeySender().executeOnExecutor(BackgroundTask.EXECUTOR, RemoteKey.KEY_INFO);
        }
    }

    @Override
    public void channelList() {
        if (isConnected()) {
            new KeySender().executeOnExecutor(BackgroundTask.EXECUTOR, RemoteKey.KEY_CH_LIST);
        }
    }

    @Override
    public void mute() {
        if (isConnected()) {
            new KeySender().executeOnExecutor(BackgroundTask.EXECUTOR, RemoteKey.KEY_MUTE);
        }
    }

    @Override
    public void preChannel() {
        if (isConnected()) {
            new KeySender().executeOnExecutor(BackgroundTask.EXECUTOR, RemoteKey.KEY_PRECH);
        }
    }

    @Override
    public void sendKeys(boolean holdWakeLock, RemoteKey... keys) {
        // A null array sends nothing; an empty array still runs a task that sends no key.
        if (isConnected() && keys != null) {
            new KeySender(holdWakeLock).executeOnExecutor(BackgroundTask.EXECUTOR, keys);
        }
    }

    @Override
    public void menu() {
        if (isConnected()) {
            new KeySender().executeOnExecutor(BackgroundTask.EXECUTOR, RemoteKey.KEY_MENU);
        }
    }

    @Override
    public void topMenu() {
        if (isConnected()) {
            new KeySender().executeOnExecutor(BackgroundTask.EXECUTOR, RemoteKey.KEY_TOPMENU);
        }
    }

    @Override
    public void sendDirection(CursorDirection direction) {
        if (isConnected()) {
            RemoteKey key = null;
            // A direction with no case here leaves key null, and nothing is sent.
            switch (direction) {
                case UP:
                    key = RemoteKey.KEY_UP;
                    break;
                case DOWN:
                    key = RemoteKey.KEY_DOWN;
                    break;
                case LEFT:
                    key = RemoteKey.KEY_LEFT;
                    break;
                case RIGHT:
                    key = RemoteKey.KEY_RIGHT;
                    break;
            }
            if (key != null) {
                new KeySender().executeOnExecutor(BackgroundTask.EXECUTOR, key);
            }
        }
    }

    @Override
    public void selectHdmiInput(HdmiPort port) {
        if (isConnected()) {
            // Ordinals count from 0, so the first HdmiPort constant gives one HDMI press and each
            // later port one press more.
            Integer hdmiInputNum = Integer.valueOf(port.ordinal() + 1);
            new HdmiInputSwitcher().executeOnExecutor(BackgroundTask.EXECUTOR, hdmiInputNum);
        }
    }

    @Override
    public void sendDigitKey(int digit) {
        if (isConnected()) {
            RemoteKey key = keyForDigit(digit);
            new KeySender().executeOnExecutor(BackgroundTask.EXECUTOR, key);
        }
    }

    @Override
    public void guide() {
        if (isConnected()) {
            new KeySender().executeOnExecutor(BackgroundTask.EXECUTOR, RemoteKey.KEY_GUIDE);
        }
    }

    @Override
    public void enter() {
        if (isConnected()) {
            new KeySender().executeOnExecutor(BackgroundTask.EXECUTOR, RemoteKey.KEY_ENTER);
        }
    }

    @Override
    public void rss() {
        if (isConnected()) {
            new KeySender().executeOnExecutor(BackgroundTask.EXECUTOR, RemoteKey.KEY_RSS);
        }
    }

    @Override
    public void tools() {
        if (isConnected()) {
            new KeySender().executeOnExecutor(BackgroundTask.EXECUTOR, RemoteKey.KEY_TOOLS);
        }
    }

    @Override
    public void sendColorKey(ButtonColor buttonColor) {
        if (isConnected()) {
            RemoteKey key = null;
            // BLUE is sent as KEY_CYAN; a color with no case leaves key null and sends nothing.
            switch (buttonColor) {
                case RED:
                    key = RemoteKey.KEY_RED;
                    break;
                case GREEN:
                    key = RemoteKey.KEY_GREEN;
                    break;
                case YELLOW:
                    key = RemoteKey.KEY_YELLOW;
                    break;
                case BLUE:
                    key = RemoteKey.KEY_CYAN;
                    break;
            }
            if (key != null) {
                new KeySender().executeOnExecutor(BackgroundTask.EXECUTOR, key);
            }
        }
    }

    @Override
    public void back() {
        if (isConnected()) {
            new KeySender().executeOnExecutor(BackgroundTask.EXECUTOR, RemoteKey.KEY_RETURN);
        }
    }

    @Override
    public void selectSource(InputSource source) {
        if (isConnected()) {
            RemoteKey key = null;
            switch (source) {
                case TV:
                    key = RemoteKey.KEY_TV;
                    break;
                case COMPONENT:
                    key = RemoteKey.KEY_COMPONENT1;
                    break;
                case PC:
                    key = RemoteKey.KEY_PCMODE;
                    break;
                case EXT1:
                    key = RemoteKey.KEY_AV1;
                    break;
            }
            if (key != null) {
                new KeySender().executeOnExecutor(BackgroundTask.EXECUTOR, key);
            }
        }
    }

    @Override
    public void pictureSize() {
        if (isConnected()) {
            new KeySender().executeOnExecutor(BackgroundTask.EXECUTOR, RemoteKey.KEY_PICTURE_SIZE);
        }
    }

    @Override
    public void exit() {
        if (isConnected()) {
            new KeySender().executeOnExecutor(BackgroundTask.EXECUTOR, RemoteKey.KEY_EXIT);
        }
    }

    @Override
    public void turbo() {
        if (isConnected()) {
            new KeySender().executeOnExecutor(BackgroundTask.EXECUTOR, RemoteKey.KEY_TURBO);
        }
    }

    @Override
    public void wLink() {
        if (isConnected()) {
            new KeySender().executeOnExecutor(BackgroundTask.EXECUTOR, RemoteKey.KEY_W_LINK);
        }
    }

    @Override
    public void panelChannelDown() {
        if (isConnected()) {
            new KeySender().executeOnExecutor(BackgroundTask.EXECUTOR, RemoteKey.KEY_PANNEL_CHDOWN);
        }
    }

    @Override
    public void subTitleSecondary() {
        if (isConnected()) {
            new KeySender().executeOnExecutor(BackgroundTask.EXECUTOR, RemoteKey.KEY_SUB_TITLE);
        }
    }

    @Override
    public void subTitle() {
        if (isConnected()) {
            new KeySender().executeOnExecutor(BackgroundTask.EXECUTOR, RemoteKey.KEY_SUB_TITLE);
        }
    }

    @Override
    public void audioDescription() {
        if (isConnected()) {
            new KeySender().executeOnExecutor(BackgroundTask.EXECUTOR, RemoteKey.KEY_AD);
        }
    }

    @Override
    public void rewind() {
        if (isConnected()) {
            new KeySender().executeOnExecutor(BackgroundTask.EXECUTOR, RemoteKey.KEY_REWIND);
        }
    }

    @Override
    public void pause() {
        if (isConnected()) {
            new KeySender().executeOnExecutor(BackgroundTask.EXECUTOR, RemoteKey.KEY_PAUSE);
        }
    }

    @Override
    public void fastForward() {
        if (isConnected()) {
            new KeySender().executeOnExecutor(BackgroundTask.EXECUTOR, RemoteKey.KEY_FF);
        }
    }

    @Override
    public void record() {
        if (isConnected()) {
            new KeySender().executeOnExecutor(BackgroundTask.EXECUTOR, RemoteKey.KEY_REC);
        }
    }

    @Override
    public void play() {
        if (isConnected()) {
            new KeySender().executeOnExecutor(BackgroundTask.EXECUTOR, RemoteKey.KEY_PLAY);
        }
    }

    @Override
    public void stop() {
        if (isConnected()) {
            new KeySender().executeOnExecutor(BackgroundTask.EXECUTOR, RemoteKey.KEY_STOP);
        }
    }

    @Override
    public void fastForwardSecondary() {
        if (isConnected()) {
            new KeySender().executeOnExecutor(BackgroundTask.EXECUTOR, RemoteKey.KEY_FF_);
        }
    }

    @Override
    public void rewindSecondary() {
        if (isConnected()) {
            new KeySender().executeOnExecutor(BackgroundTask.EXECUTOR, RemoteKey.KEY_REWIND_);
        }
    }

    @Override
    public void source() {
        if (isConnected()) {
            new KeySender().executeOnExecutor(BackgroundTask.EXECUTOR, RemoteKey.KEY_SOURCE);
        }
    }

    @Override
    public void ttxMix() {
        if (isConnected()) {
            new KeySender().executeOnExecutor(BackgroundTask.EXECUTOR, RemoteKey.KEY_TTX_MIX);
        }
    }

    @Override
    public void switchChannelWithConfirm(Context context, String channelNumber, boolean holdWakeLock) {
        if (context != null) {
            // Both settings come from the given context: switch-channel decides the info key and
            // confirmation decides Enter. A null context sends nothing.
            sendChannelDigits(channelNumber,
                    isSwitchChannelEnabled(context),
                    isChannelConfirmationEnabled(context),
                    holdWakeLock);
        }
    }

    @Override
    public void switchChannel(Context context, String channelNumber) {
        // This path never holds the wake lock.
        switchChannelWithConfirm(context, channelNumber, false);
    }

    @Override
    public void switchChannelByName(final Context context, final String channelName, final boolean holdWakeLock) {
        if (context != null) {
            // The found number goes through the same path as a typed one, so a number with four or
            // more digits, such as 1000, is not confirmed with Enter.
            int channelNumber = findChannelNumber(channelName);
            if (channelNumber != -1) {
                switchChannelWithConfirm(context, "" + channelNumber, holdWakeLock);
            }
        }
    }

    @Override
    public void powerOff() {
        if (isConnected()) {
            new KeySender().executeOnExecutor(BackgroundTask.EXECUTOR, RemoteKey.KEY_POWEROFF);
        }
    }

    /**
     * Closes the connection and notifies listeners only if it then reports closed; a connection
     * still reported as open causes no notification.
     */
    @Override
    public void powerOffIfNeeded() {
        if (isConnected()) {
            closeConnection();
            if (!connection.isConnected()) {
                synchronized (this) {
                    for (ConnectionListener listener : listeners) {
                        listener.onDisconnected();
                    }
                }
            }
        }
    }

    @Override
    public void setDevice(Device device) {
        //cancel active retry, set new device, and schedule new retry
        retryTask.setDevice(device);
        // retryTask is one shared instance, so the new device replaces the one an earlier loop was
        // using.
        scheduleRetry(retryTask);
    }

    @Override
    public Device getDevice() {
        if (connection != null) {
            return connection.getDevice();
        }
        return null;
    }

    @Override
    public void discoverDevices() {
        // Each call runs a new SSDP discovery task against the address taken from resources; found
        // devices go to every listener under this object's lock.
        new SsdpDiscoveryTask(context.getString(R.string.ssdp_address)) {

            @Override
            protected void onDevicesFound(final List<Device> devices) {
                synchronized (TvRemoteReceiver.this) {
                    for (ConnectionListener listener : listeners) {
                        listener.onDevicesFound(devices);
                    }
                }
            }

        }.executeOnExecutor(BackgroundTask.EXECUTOR);
    }

    /**
     * Adding the same listener twice has no effect.
     */
    @Override
    public void addListener(ConnectionListener listener) {
        synchronized (this) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    @Override
    public void removeListener(ConnectionListener listener) {
        synchronized (this) {
            listeners.remove(listener);
        }
    }

    /**
     * Does nothing unless the start behavior is enabled. With closeExistingConnection, network
     * connections are closed and infrared ones are kept. Then listeners get onDeviceConnected
     * directly on the calling thread if still connected; otherwise the saved device is
     * reconnected.
     */
    @Override
    public void refreshState(boolean closeExistingConnection) {
        if (isStartBehaviorEnabled()) {
            //check if we need to reset the connection
            if (closeExistingConnection) {
                if (isConnected()) {
                    final boolean isIRDevice = getDevice().isInfraRedDevice();
                    if (!isIRDevice) {
                        //close the connection of a non infrared device
                        closeConnection();
                    }
                }
            }
            //fire notification for our listener if we are connected, and if not -> try to connect - start settings enabled!
            if (isConnected()) {
                if (connection != null) {
                    synchronized (this) {
                        for (ConnectionListener listener : listeners) {
                            listener.onDeviceConnected(connection.getDevice());
                        }
                    }
                }
            } else {
                reconnectSavedDevice();
            }
        }
    }

    /**
     * Also shuts the executor down, which interrupts a running retry; scheduleRetry and
     * reconnectSavedDevice create a new executor the next time they need one.
     */
    @Override
    public void cancelRetry() {
        if (retryFuture != null) {
            retryFuture.cancel(true);
            executor.shutdownNow();
        }
    }

    /**
     * Tasks read this field when they pause, so a new value also affects sends that are already
     * queued.
     */
    @Override
    public void setSwitchChannelTimeout(int timeout) {
        this.switchChannelTimeout = timeout;
    }

    @Override
    public void setCommandTimeout(int timeout) {
        this.commandTimeout = timeout;
    }

    /**
     * Saves only while connected; the write itself runs in a background task.
     */
    @Override
    public void saveDeviceInfo() {
        if (isConnected()) {
            new DevicePrefsSaver().executeOnExecutor(BackgroundTask.EXECUTOR);
        }
    }

    /**
     * Checks only the host name and address, so a stored infrared device, whose keys are cleared,
     * counts as no stored device.
     */
    @Override
    public boolean hasStoredDevice() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String deviceHost = prefs.getString("connected_tv_device_name", null);
        final String deviceAddress = prefs.getString("connected_tv_device_address", null);
        return !TextUtils.isEmpty(deviceHost) && !TextUtils.isEmpty(deviceAddress);
    }

}
