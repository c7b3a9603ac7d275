/*
 * Base for items carrying an active flag and a key string, with DataType naming each kind of data
 * by a fixed string returned from getDataName.
 */
package com.draviria.remote.device;

public class BaseItem {
  public static final String KEY_ACTIVE = "active";
  public boolean active;
  public String key;

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public enum DataType {
    TYPE_APP_CONFIGURATION("AppConfiguration"),
    TYPE_USER("UserHash"),
    TYPE_APP("Apps"),
    TYPE_VIDEO("TutorialVideos"),
    TYPE_NEWS("News"),
    TYPE_FAQ("FAQ"),
    TYPE_IR_CONFIGURATION("IRConfiguration"),
    TYPE_APP_COMMAND("AppCommand"),
    TYPE_ASSISTANT_USER("AssistantUser"),
    TYPE_ASSISTANT_MATCH("AssistantMatch");

    /**
     * The string given to each constant, e.g. TYPE_USER yields "UserHash".
     */
    private String dataName;

    private DataType(String dataName) {
      this.dataName = dataName;
    }

    public String getDataName() {
      return this.dataName;
    }
  }
}
