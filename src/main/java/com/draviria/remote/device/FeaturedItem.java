/*
 * Featured item extending BaseItem with a description, image, highlight flag, link and title, plus
 * accessors for the inherited active flag.
 */
package com.draviria.remote.device;

public class FeaturedItem extends BaseItem {
  public static final String KEY_ORDER_NUMBER = "orderNo";
  protected String description;
  protected boolean highlighted;
  protected String image;
  /**
   * link and title start as empty strings rather than null; description and image start null.
   */
  public String link = "";
  public String title = "";

  public boolean getActive() {
    return active;
  }

  public String getDescription() {
    return description;
  }

  public boolean getHighlighted() {
    return highlighted;
  }

  public String getImage() {
    return image;
  }

  public String getLink() {
    return link;
  }

  public String getTitle() {
    return title;
  }

  public void setActive(boolean active) {
    this.active = active;
  }
}
