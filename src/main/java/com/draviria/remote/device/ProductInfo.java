/*
 * Product record extending BaseItem with a manufacturer, model, configuration URL, download count
 * and four category flags, read through getters; only the inherited active flag has a setter. Each
 * KEY_ constant equals the name of the field it pairs with, e.g. KEY_HIFI_TYPE is "hifiType".
 */
package com.draviria.remote.device;

public class ProductInfo extends BaseItem {
  public static final String KEY_CABLE_TYPE = "cableType";
  public static final String KEY_CONFIGURATION_URL = "configurationURL";
  public static final String KEY_DOWNLOAD_NUMBER = "downloadNumber";
  public static final String KEY_HIFI_TYPE = "hifiType";
  public static final String KEY_MANUFACTURER = "manufacturer";
  public static final String KEY_MEDIA_TYPE = "mediaType";
  public static final String KEY_MODEL = "model";
  public static final String KEY_TV_TYPE = "tvType";
  private boolean cableType;
  private String configurationURL;
  private int downloadNumber;
  private boolean hifiType;
  private String manufacturer;
  private boolean mediaType;
  private String model;
  /**
   * A boolean category flag read by isTVType, unrelated to the DeviceType tvType field of Device.
   */
  private boolean tvType;

  public boolean getActive() {
    return active;
  }

  public String getConfigurationURL() {
    return configurationURL;
  }

  public int getDownloadNumber() {
    return downloadNumber;
  }

  public String getManufacturer() {
    return manufacturer;
  }

  public String getModel() {
    return model;
  }

  public boolean isCableType() {
    return cableType;
  }

  public boolean isHifiType() {
    return hifiType;
  }

  public boolean isMediaType() {
    return mediaType;
  }

  public boolean isTVType() {
    return tvType;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

}
