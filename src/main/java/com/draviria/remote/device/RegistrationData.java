/*
 * Registration record whose public fields are checked by three state tests; each KEY_ constant
 * equals a field name.
 */
package com.draviria.remote.device;

import android.text.TextUtils;

public class RegistrationData {
  public static final String KEY_APP_ID = "appID";
  public static final String KEY_ASSISTANT_ID = "assistantID";
  public static final String KEY_FCM_REGISTER_TOKEN = "registerToken";
  public static final String KEY_PHRASE = "phrase";
  public static final String KEY_TIMESTAMP = "timestamp";
  public static final String KEY_USER_ID = "userID";
  public String appID;
  public String assistantID;
  public String phrase;
  public String registerToken;
  public long timestamp;
  public String userID;

  /**
   * True only when appID, assistantID and registerToken are all non-empty; TextUtils.isEmpty
   * counts null as empty.
   */
  public boolean isDeviceRegistered() {
    boolean registered = !TextUtils.isEmpty(appID);
    registered = registered && !TextUtils.isEmpty(assistantID);
    registered = registered && !TextUtils.isEmpty(registerToken);

    return registered;
  }

  public boolean isRegistrationStarted() {
    return !TextUtils.isEmpty(phrase);
  }

  /**
   * Same as isDeviceRegistered but requires userID in place of assistantID; phrase and timestamp
   * are not consulted.
   */
  public boolean isUserRegistered() {
    boolean registered = !TextUtils.isEmpty(appID);
    registered = registered && !TextUtils.isEmpty(userID);
    registered = registered && !TextUtils.isEmpty(registerToken);

    return registered;
  }

}
