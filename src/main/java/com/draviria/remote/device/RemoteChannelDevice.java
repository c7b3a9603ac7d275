/*
 * Controls a TV through a TvConnection channel opened at a URL built from the stored IP address.
 * connect saves the application context and opens the channel. sendKey maps a few keys, wraps each
 * in a property map and sends it as a request. sendText connects on demand before sending Base64
 * text and an end marker. The channel and context fields are shared with the onDisconnect
 * callback, which broadcasts "connection_lost".
 */
package com.draviria.remote.device;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.draviria.remote.analytics.AnalyticsTracker;
import com.draviria.remote.connection.ConnectionListener;
import com.draviria.remote.connection.DisconnectListener;
import com.draviria.remote.connection.TvConnection;
import com.draviria.remote.tv.RemoteKey;
import com.draviria.remote.util.MacResolver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RemoteChannelDevice extends Device implements DisconnectListener {
  private static final String COMMAND_SEND_INPUT_END = "SendInputEnd";
  private static final String COMMAND_SEND_INPUT_STRING = "SendInputString";
  private static final String COMMAND_SEND_REMOTE_KEY = "SendRemoteKey";
  private static final int PORT = 8001;
  /**
   * Retries are used only on the power-key path; connect and sendText make a single attempt.
   */
  private static final int RETRY_COUNTER = 3;
  private static final String PROPERTY_COMMAND = "Cmd";
  private static final String PROPERTY_DATA_OF_COMMAND = "DataOfCmd";
  private static final String PROPERTY_OPTION = "Option";
  private static final String PROPERTY_TYPE_OF_REMOTE = "TypeOfRemote";
  private static final String PROPERTY_ENCODING_METHOD = "base64";

  protected TvConnection channel;
  /**
   * Set by connect and cleared by disconnect; connectInternal builds each TvConnection with it,
   * and onDisconnect broadcasts only while it is set.
   */
  protected Context ctx;

  RemoteChannelDevice(DeviceType tvType) {
    this.tvType = tvType;
    keyMappingType = tvType;
  }

  public RemoteChannelDevice(Device device, DeviceType tvType) {
    this(tvType);
    copy(device);
  }

  /**
   * KEY_RSS becomes KEY_SOURCE and KEY_POWEROFF becomes KEY_POWER, so a power-off key also takes
   * the power path in sendKeyInternal.
   */
  private RemoteKey adjustKeyForType(RemoteKey key) {
    RemoteKey newKey = key;
    switch (newKey) {
      case KEY_RSS: {
        newKey = RemoteKey.KEY_SOURCE;
        break;
      }
      case KEY_POWEROFF: {
        newKey = RemoteKey.KEY_POWER;
        break;
      }
      default:
        break;
    }
    return newKey;
  }

  private void connectInternal(final Runnable onConnected) throws IOException {
    connectInternal(onConnected, 0);
  }

  /**
   * Each attempt builds a new TvConnection and waits up to 10 s for either callback. A
   * retryCounter of N gives up to N+1 attempts, 1 s apart; with RETRY_COUNTER at 3 that is 4
   * attempts, roughly 43 s at worst. onConnected runs only after success, on the calling thread.
   */
  private void connectInternal(final Runnable onConnected, int retryCounter) throws IOException {
    final CountDownLatch doneSignal = new CountDownLatch(1);
    final TvConnection attempt = new TvConnection(ctx);
    channel = attempt;
    String url = getUrl();

    try {
      channel.connect(url, new ConnectionListener() {
        @Override
        public void onConnectionError() {
          // Clearing channel here makes isChannelConnected false, so this attempt counts as
          // failed. A late error closes only its own attempt and leaves a newer channel alone.
          // Exceptions from disconnect are swallowed.
          try {
            attempt.disconnect();
            if (channel == attempt) {
              channel = null;
            }
          } catch (Exception ex) {
            // ignore
          }
          doneSignal.countDown();
        }

        @Override
        public void onConnectionEstablished() {
          doneSignal.countDown();
        }
      }, this, secureConnection());

      // The await result is ignored: whether the latch was released or the wait timed out,
      // isChannelConnected below decides success.
      doneSignal.await(10, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      // not handling this
    }

    if (!isChannelConnected()) {
      // The failed or timed-out attempt is closed before a retry replaces it or the failure
      // clears it. At zero no further attempt is made, and the IOException carries no message.
      attempt.disconnect();
      if (retryCounter == 0) {
        channel = null;
        throw new IOException();
      } else {
        try {
          try {
            Thread.sleep(1000);
          } catch (InterruptedException e) {
            // nothing to be done
          }
          // Any failure of the nested attempts, including their own IOException, ends up here and
          // is rethrown as a new IOException with channel cleared.
          connectInternal(onConnected, retryCounter - 1);
        } catch (Exception e) {
          channel = null;
          throw new IOException();
        }
      }
    } else {
      if (onConnected != null) {
        onConnected.run();
      }
    }
  }

  private void disconnectInternal() {
    if (channel != null) {
      channel.disconnect();
      channel = null;
    }
  }

  private boolean isChannelConnected() {
    return channel != null && channel.isConnected();
  }

  private void sendKeyInternal(RemoteKey key) throws IOException {
    // With both addresses known, a power key first records the IP-to-MAC pair through MacResolver;
    // if no channel is open, it then connects with RETRY_COUNTER retries and returns without
    // sending the key.
    if (RemoteKey.KEY_POWER.equals(key) && hasIPAddress() && hasMacAddress()) {
      MacResolver.storeMacAddress(getIpAddress(), getMacAddress());
      if (!isChannelConnected()) {
        AnalyticsTracker.logWakeOnLanUsed();
        connectInternal(null, RETRY_COUNTER);
        return;
      }
    }

    sendRemoteKey(key, KeyAction.Click);

    AnalyticsTracker.logTvCommandSeries(tvType);

    // Sending a power key closes and clears the channel, so later keys need a new connection.
    if (RemoteKey.KEY_POWER.equals(key)) {
      disconnectInternal();
    }
  }

  /**
   * Builds TypeOfRemote=SendRemoteKey, Cmd=Click, DataOfCmd=the key's enum name and
   * Option="false". Any exception, including one from a null channel, is rethrown as an
   * IOException without a message.
   */
  private void sendRemoteKey(RemoteKey key, KeyAction action) throws IOException {
    try {
      Map<String, String> properties = new HashMap<>();
      properties.put(PROPERTY_TYPE_OF_REMOTE, COMMAND_SEND_REMOTE_KEY);
      properties.put(PROPERTY_COMMAND, action.toString());
      properties.put(PROPERTY_DATA_OF_COMMAND, key.name());
      properties.put(PROPERTY_OPTION, "false");
      channel.sendRequest("ms.remote.control", "", properties);
    } catch (Exception e) {
      throw new IOException();
    }
  }

  private void sendRemoteText(String text) throws IOException {
    try {
      Map<String, String> properties = new HashMap<>();
      properties.put(PROPERTY_TYPE_OF_REMOTE, COMMAND_SEND_INPUT_STRING);
      // The text's bytes in the default charset are Base64-encoded without line breaks and sent in
      // the Cmd field, with DataOfCmd naming the encoding.
      properties.put(PROPERTY_COMMAND, Base64.encodeToString(text.getBytes(), Base64.NO_WRAP));
      properties.put(PROPERTY_DATA_OF_COMMAND, PROPERTY_ENCODING_METHOD);
      channel.sendRequest("ms.remote.control", "", properties);

      properties = new HashMap<>();
      properties.put(PROPERTY_TYPE_OF_REMOTE, COMMAND_SEND_INPUT_END);
      channel.sendRequest("ms.remote.control", "", properties);
    } catch (Exception e) {
      throw new IOException();
    }
  }

  @Override
  public boolean canTurnDeviceOn() {
    return true;
  }

  @Override
  public void connect(Context context) {
    // Connection failures are swallowed, so connect returns normally even when no channel is open.
    try {
      ctx = context.getApplicationContext();
      connectInternal(null);
    } catch (Exception e) {
      // ignore
    }
  }

  @Override
  public void disconnect() {
    disconnectInternal();
    // Clearing ctx after closing the channel makes any later onDisconnect call do nothing, so no
    // broadcast follows an app-initiated disconnect.
    ctx = null;
  }

  protected String getUrl() {
    final String url = "http://%s:%d/api/v2/channels/samsung.remote.control"
        + "?name=" + Base64.encodeToString("smartremote".getBytes(), Base64.DEFAULT).replaceAll("\n", "");
    String tvHost = getIpAddress();
    return String.format(url, tvHost, RemoteChannelDevice.PORT);
  }

  @Override
  public void onDisconnect() {
    // Acts only while a context is held, between connect and disconnect, then drops the channel
    // reference without closing it.
    if (ctx != null) {
      ctx.sendBroadcast(new Intent("connection_lost"));
      channel = null;
    }
  }

  protected boolean secureConnection() {
    return false;
  }

  @Override
  public void sendKey(RemoteKey key) throws IOException {
    RemoteKey remoteKey = adjustKeyForType(key);
    sendKeyInternal(remoteKey);
  }

  @Override
  public void sendText(final String text) throws IOException {
    // When no channel is open, one attempt with no retries is made and the text is sent from the
    // callback. A send failure there is swallowed, while a failed connection throws IOException.
    if (isChannelConnected()) {
      sendRemoteText(text);
    } else {
      connectInternal(new Runnable() {
        @Override
        public void run() {
          try {
            sendRemoteText(text);
          } catch (IOException e) {
            // handling not necessary
          }
        }
      });
    }
  }

  private enum KeyAction {
    Click, Press, Release
  }
}
