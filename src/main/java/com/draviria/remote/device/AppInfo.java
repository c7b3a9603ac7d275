/*
 * Plain holder for an app type and a user hash, read through getters; each key constant equals a
 * field name.
 */
package com.draviria.remote.device;

public class AppInfo {
  public static final String KEY_APP_TYPE = "appType";
  public static final String KEY_USER_HASH = "userHash";
  private String appType;
  private String userHash;

  public String getAppType() {
    return appType;
  }

  public String getUserHash() {
    return userHash;
  }
}
