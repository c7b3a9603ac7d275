/*
 * Variant of RemoteChannelDevice that connects over https on port 8002 and passes true as the
 * secure flag to TvConnection.connect; everything else is inherited.
 */
package com.draviria.remote.device;

import android.util.Base64;

public class SecureRemoteDevice extends RemoteChannelDevice {

  /**
   * Hides the parent's PORT of 8001; getUrl names this class to pick 8002.
   */
  private static final int PORT = 8002;

  public SecureRemoteDevice(DeviceType tvType) {
    super(tvType);
  }

  public SecureRemoteDevice(Device device, DeviceType tvType) {
    super(device, tvType);
  }

  @Override
  protected String getUrl() {
    final String url = "https://%s:%d/api/v2/channels/samsung.remote.control"
        + "?name=" + Base64.encodeToString("smartremote".getBytes(), Base64.DEFAULT).replaceAll("\n", "");
    String tvHost = getIpAddress();
    return String.format(url, tvHost, SecureRemoteDevice.PORT);
  }

  @Override
  protected boolean secureConnection() {
    return true;
  }
}
