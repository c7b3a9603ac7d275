/*
 * Plain holder for one channel's icon, display name and number.
 */
package com.draviria.remote.phone.data;

import android.graphics.Bitmap;

public class TVChannel {
    public Bitmap channelIcon;
    public String channelName;
    public String channelNumber;
}
