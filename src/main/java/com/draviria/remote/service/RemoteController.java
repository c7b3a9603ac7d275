/*
 * Declares every action the app can send to the TV, together with the life of the connection
 * behind those actions. A caller picks a Device with setDevice or discoverDevices, then follows
 * the link through isConnected and registered ConnectionListeners. After that it calls the key,
 * channel and source methods. The channel-switching methods take a Context, and sendKeys and two
 * of them also take a holdWakeLock flag. saveDeviceInfo and hasStoredDevice keep the chosen device
 * for the next start.
 */
package com.draviria.remote.service;

import android.content.Context;

import com.draviria.remote.device.Device;
import com.draviria.remote.tv.RemoteKey;

/**
 * Controls the connected TV: the keys, channels and sources it is sent, and the connection to it.
 * {@link TvRemoteReceiver} is the application's implementation.
 */
public interface RemoteController {

    boolean isConnected();

    void channelUp(Context context);

    void channelDown(Context context);

    void volumeUp();

    void volumeDown();

    void sendText(String text);

    /**
     * sendEnterFirst and sendEnterLast are passed separately, so a caller can frame the digits
     * with ENTER on either side, both sides or neither.
     */
    void sendDigits(String digits, boolean sendEnterFirst, boolean sendEnterLast);

    void info();

    void showInfoDelayed();

    void channelList();

    void mute();

    void preChannel();

    void sendKeys(boolean holdWakeLock, RemoteKey... keys);

    void menu();

    void topMenu();

    void sendDirection(CursorDirection direction);

    void selectHdmiInput(HdmiPort port);

    void sendDigitKey(int digit);

    void guide();

    void enter();

    void rss();

    void tools();

    void sendColorKey(ButtonColor buttonColor);

    void back();

    void selectSource(InputSource source);

    void pictureSize();

    void exit();

    void turbo();

    void wLink();

    void panelChannelDown();

    void subTitleSecondary();

    void subTitle();

    void audioDescription();

    void rewind();

    void pause();

    void fastForward();

    void record();

    void play();

    void stop();

    void fastForwardSecondary();

    void rewindSecondary();

    void source();

    void ttxMix();

    void switchChannelWithConfirm(Context context, String channelNumber, boolean holdWakeLock);

    void switchChannel(Context context, String channelNumber);

    void switchChannelByName(Context context, String channelName, boolean holdWakeLock);

    void powerOff();

    void powerOffIfNeeded();

    void setDevice(Device device);

    Device getDevice();

    void discoverDevices();

    void addListener(ConnectionListener listener);

    void removeListener(ConnectionListener listener);

    void refreshState(boolean closeExistingConnection);

    void cancelRetry();

    void setSwitchChannelTimeout(int timeout);

    void setCommandTimeout(int timeout);

    void saveDeviceInfo();

    boolean hasStoredDevice();
}
