package com.draviria.remote.device;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.draviria.remote.phone.R;
import com.draviria.remote.analytics.AnalyticsTracker;
import com.draviria.remote.tv.RemoteConnection;
import com.draviria.remote.tv.RemoteKey;
import com.draviria.remote.tv.SocketRemoteConnection;

import java.io.IOException;

/**
 * getDeviceForType uses this class for the C, D, E and F series. It keeps one open session and
 * sends keys through it.
 */
public class CSeriesDevice extends Device {

  private volatile RemoteConnection session;
  private Thread workerThread;

  public CSeriesDevice() {
    tvType = Device.DeviceType.C_SERIES;
    keyMappingType = Device.DeviceType.C_SERIES;
  }

  public CSeriesDevice(Device device) {
    this();
    copy(device);
  }

  private RemoteKey adjustKeyForType(RemoteKey key) {
    RemoteKey remoteKey = key;
    // RSS becomes W_LINK only when the key mapping is F_SERIES. The constructor sets it to
    // C_SERIES, so setKeyMappingType must change it first.
    if (RemoteKey.KEY_RSS.equals(remoteKey) && DeviceType.F_SERIES.equals(getKeyMappingType())) {
      remoteKey = RemoteKey.KEY_W_LINK;
    }
    return remoteKey;
  }

  @Override
  public boolean canTurnDeviceOn() {
    return false;
  }

  @Override
  public void connect(Context context) throws IOException {
    WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    WifiInfo info = wifi.getConnectionInfo();
    // This is the phone's own Wi-Fi MAC, not the TV's. It is handed to open together with the
    // application name.
    String macAddress = info.getMacAddress();

    int timeout = Integer.valueOf(context.getString(R.string.connection_socket_timeout));
    String host = getIpAddress();
    int port = Integer.valueOf(context.getString(R.string.connection_dst_port_c_sersies));
    session = SocketRemoteConnection.open(context.getString(R.string.application_name), macAddress,
    host, port, timeout);

    // At most one monitor runs. A reconnect while it is alive reuses it, and it reads whichever
    // session is current.
    if (workerThread == null) {
      workerThread = new ConnectionMonitor(context.getApplicationContext());
      workerThread.setPriority(Thread.MIN_PRIORITY);
      workerThread.start();
    }
  }

  @Override
  public void disconnect() {
    // The session is cleared before it is closed, so the monitor can tell this from the TV's end.
    RemoteConnection closing = session;
    session = null;
    if (closing != null) {
      closing.disconnect();
    }
  }

  @Override
  public void sendKey(RemoteKey key) throws IOException {
    // Without a session, keys and text are dropped silently and no exception is thrown. The
    // session is read once, as a disconnect on another thread may clear it.
    RemoteConnection current = session;
    if (current != null) {
      RemoteKey newKey = adjustKeyForType(key);
      current.sendKey(newKey);

      AnalyticsTracker.logTvCommandSeries(getKeyMappingType());
    }
  }

  @Override
  public void sendText(String text) throws IOException {
    RemoteConnection current = session;
    if (current != null) {
      current.sendText(text);
    }
  }

  // Watches the session and broadcasts a lost connection once the stream ends
  private class ConnectionMonitor extends Thread {

    private Context ctx;

    ConnectionMonitor(Context ctx) {
      this.ctx = ctx;
    }

    @Override
    public void run() {

      int value;
      boolean status = true;
      while (status) {
        RemoteConnection current = session;
        if (current != null) {
          value = current.readByte();

          // -1 from the current session marks the TV's end of the stream. Clearing workerThread
          // lets the next connect start a new monitor, and the "connection_lost" broadcast goes
          // out only after the session is closed. A session the app replaced is not reported.
          if (value == -1 && session == current) {
            disconnect();
            workerThread = null;
            status = false;
            ctx.sendBroadcast(new Intent("connection_lost"));
          }
        } else {
          // The app's own disconnect cleared the session: the monitor ends without a broadcast.
          workerThread = null;
          status = false;
        }
      }
    }
  }
}
