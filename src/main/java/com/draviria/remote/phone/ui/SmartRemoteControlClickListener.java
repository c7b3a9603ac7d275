/*
 * Receives remote button clicks; IDs 0 to 3 name the ring positions and 4 the centre.
 */
package com.draviria.remote.phone.ui;

public interface SmartRemoteControlClickListener {

    public static final int BUTTON_RIGHT = 0;
    public static final int BUTTON_BOTTOM = 1;
    public static final int BUTTON_LEFT = 2;
    public static final int BUTTON_TOP = 3;
    public static final int BUTTON_CENTER = 4;


    void onButtonClick(int buttonID);
}
