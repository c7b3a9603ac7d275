/*
 * Sends remote keys to the TV over short-lived TCP connections, one socket per message. connect
 * reads the timeout and port from string resources, opens a socket to the stored IP address,
 * writes one number as a text line and closes it. sendKey then reuses that port, opening a fresh
 * socket for each key and writing its code the same way. Text input, disconnecting and power-on
 * are not supported.
 */
package com.draviria.remote.device;

import android.content.Context;

import com.draviria.remote.phone.R;
import com.draviria.remote.analytics.AnalyticsTracker;
import com.draviria.remote.tv.RemoteKey;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

public class BSeriesDevice extends Device {

  /**
   * Set only by connect and read by sendKey, so connect has to run first.
   */
  private int portBSeries;
  private Socket socketBSeries;

  public BSeriesDevice() {
    tvType = Device.DeviceType.B_SERIES;
    keyMappingType = Device.DeviceType.B_SERIES;
  }

  public BSeriesDevice(Device device) {
    this();
    copy(device);
  }

  /**
   * Replaces KEY_RSS with KEY_W_LINK for every device of this class and passes all other keys
   * through unchanged.
   */
  private RemoteKey getKeyForSmartTv(RemoteKey key) {
    RemoteKey remoteKey = key;
    if (RemoteKey.KEY_RSS.equals(remoteKey)) {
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
    int timeout = Integer.valueOf(context.getString(R.string.connection_socket_timeout));

    String hostIp = getIpAddress();
    portBSeries = Integer.valueOf(context.getString(R.string.connection_dst_port_b_sersies));

    socketBSeries = new Socket();
    // The socket is closed also when connecting or writing fails.
    try {
      socketBSeries.connect(new InetSocketAddress(hostIp, portBSeries), timeout);

      OutputStream outToServer = socketBSeries.getOutputStream();
      OutputStreamWriter out = new OutputStreamWriter(outToServer);

      out.write(Integer.toString(237));
      out.write('\n');
      out.flush();
    } finally {
      socketBSeries.close();
    }
  }

  @Override
  public void disconnect() {
    // nothing to be done to disconnect
  }

  @Override
  public void sendKey(RemoteKey key) throws IOException {
    String hostIp = getIpAddress();
    // This constructor connects at once without the timeout connect uses; the finally block closes
    // the socket even if writing fails.
    socketBSeries = new Socket(hostIp, portBSeries);

    try {
      OutputStream outToServer = socketBSeries.getOutputStream();
      OutputStreamWriter out = new OutputStreamWriter(outToServer);

      out.write(Integer.toString(getKeyForSmartTv(key).getCode()));
      out.write('\n');
      out.flush();
    } finally {
      socketBSeries.close();
    }

    // Reached only when the write succeeded, since an IOException skips the logging.
    AnalyticsTracker.logTvCommandSeries(DeviceType.B_SERIES);
  }

  @Override
  public void sendText(String text) {
    // don't bother
  }

}
