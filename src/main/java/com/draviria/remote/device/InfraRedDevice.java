/*
 * Device for infra-red control whose network operations do nothing: connect, disconnect, sendKey
 * and sendText are empty, and it reports that it can turn the TV on.
 */
package com.draviria.remote.device;

import android.content.Context;

import com.draviria.remote.tv.RemoteKey;

public class InfraRedDevice extends Device {

  public InfraRedDevice() {
    tvType = Device.DeviceType.INFRA_RED;
    keyMappingType = Device.DeviceType.INFRA_RED;
  }

  @Override
  public boolean canTurnDeviceOn() {
    return true;
  }

  @Override
  public void connect(Context context) {
    // no connection required
  }

  @Override
  public void disconnect() {
    // no disconnect required
  }

  @Override
  public void sendKey(RemoteKey key) {
    // not implemented here
  }

  @Override
  public void sendText(String text) {
    // not implemented here
  }

}
