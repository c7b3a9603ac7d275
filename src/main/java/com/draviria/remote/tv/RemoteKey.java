/*
 * Lists every remote button with a device code, a DeviceCategory, a label string resource and an
 * icon drawable resource, where 0 means no label or no icon. Each button has at most one of label
 * and icon, and the input keys AV1, TV, HDMI, PCMODE and COMPONENT1 have neither. RemoteKeyGroups
 * picks constants from here for its lists, and RemoteMessageCodec.encodeKey sends a key as its
 * constant name, so renaming a constant changes what goes over the wire.
 */
package com.draviria.remote.tv;

import com.draviria.remote.phone.R;

public enum RemoteKey {
    KEY_POWEROFF(0x2, DeviceCategory.ALL, 0, R.drawable.shutdown_offline),
    KEY_POWER(0x7c, DeviceCategory.ALL, 0, R.drawable.shutdown_offline),

    KEY_0(0x11, DeviceCategory.CABLE_BOX, R.string.num_btn_0, 0),
    KEY_1(0x4, DeviceCategory.CABLE_BOX, R.string.num_btn_1, 0),
    KEY_2(0x5, DeviceCategory.CABLE_BOX, R.string.num_btn_2, 0),
    KEY_3(0x6, DeviceCategory.CABLE_BOX, R.string.num_btn_3, 0),
    KEY_4(0x8, DeviceCategory.CABLE_BOX, R.string.num_btn_4, 0),
    KEY_5(0x9, DeviceCategory.CABLE_BOX, R.string.num_btn_5, 0),
    KEY_6(0xa, DeviceCategory.CABLE_BOX, R.string.num_btn_6, 0),
    KEY_7(0xc, DeviceCategory.CABLE_BOX, R.string.num_btn_7, 0),
    KEY_8(0xd, DeviceCategory.CABLE_BOX, R.string.num_btn_8, 0),
    KEY_9(0xe, DeviceCategory.CABLE_BOX, R.string.num_btn_9, 0),
    KEY_AD(0x0, DeviceCategory.CABLE_BOX, R.string.media_btn_ad, 0),
    KEY_CHDOWN(0x10, DeviceCategory.CABLE_BOX, 0, R.drawable.channel_down),
    KEY_CHUP(0x12, DeviceCategory.CABLE_BOX, 0, R.drawable.channel_up),
    KEY_CH_LIST(0x6b, DeviceCategory.CABLE_BOX, R.string.num_btn_ch_list, 0),
    KEY_PRECH(0x13, DeviceCategory.CABLE_BOX, R.string.num_btn_pre_ch, 0),
    KEY_PANNEL_CHDOWN(0x6a, DeviceCategory.CABLE_BOX, R.string.media_btn_3d, 0),
    KEY_PLUS100(0x3ee, DeviceCategory.CABLE_BOX, R.string.btn_dash, 0),
    KEY_INFO(0x1f, DeviceCategory.CABLE_BOX, 0, R.drawable.ic_dialog_info),

    KEY_AV1(0xec, DeviceCategory.TV, 0, 0),
    KEY_TV(0x1b, DeviceCategory.TV, 0, 0),
    KEY_SOURCE(0x1, DeviceCategory.TV, 0, R.drawable.source),
    KEY_HDMI(0xe9, DeviceCategory.TV, 0, 0),
    KEY_PCMODE(0x3ed, DeviceCategory.TV, 0, 0),
    KEY_COMPONENT1(0x3ec, DeviceCategory.TV, 0, 0),

    KEY_CYAN(0x16, DeviceCategory.TV, R.string.color_button_blue, 0),
    KEY_RED(0x6c, DeviceCategory.TV, R.string.color_button_red, 0),
    KEY_GREEN(0x14, DeviceCategory.TV, R.string.color_button_green, 0),
    KEY_YELLOW(0x15, DeviceCategory.TV, R.string.color_button_yellow, 0),
    KEY_UP(0x60, DeviceCategory.TV, 0, R.drawable.up),
    KEY_RIGHT(0x62, DeviceCategory.TV, 0, R.drawable.right),
    KEY_DOWN(0x61, DeviceCategory.TV, 0, R.drawable.down),
    KEY_LEFT(0x65, DeviceCategory.TV, 0, R.drawable.left),
    KEY_ENTER(0x68, DeviceCategory.TV, R.string.btn_enter, 0),

    KEY_VOLUP(0x7, DeviceCategory.HIFI, 0, R.drawable.ic_volume_up),
    KEY_MUTE(0xf, DeviceCategory.HIFI, 0, R.drawable.ic_volume_off),
    KEY_VOLDOWN(0xb, DeviceCategory.HIFI, 0, R.drawable.ic_volume_down),

    KEY_TTX_MIX(0x2c, DeviceCategory.TV, R.string.num_btn_txt, 0),
    KEY_MENU(0x1a, DeviceCategory.TV, R.string.num_btn_menu, 0),
    KEY_GUIDE(0x4f, DeviceCategory.TV, R.string.num_btn_guide, 0),
    KEY_RSS(0x93, DeviceCategory.TV, R.string.smart_tv_button_smart, 0),
    KEY_TOOLS(0x4b, DeviceCategory.TV, R.string.smart_tv_button_tools, 0),
    KEY_RETURN(0x58, DeviceCategory.TV, R.string.smart_tv_button_return, 0),
    KEY_EXIT(0x2d, DeviceCategory.TV, R.string.smart_tv_button_exit, 0),

    KEY_W_LINK(0x8c, DeviceCategory.TV, R.string.smart_tv_button_w_link, 0),
    KEY_PICTURE_SIZE(0x3e, DeviceCategory.TV, R.string.media_btn_p_size, 0),
    KEY_SUB_TITLE(0x25, DeviceCategory.TV, R.string.media_btn_sub, 0),
    KEY_TURBO(0x3e8, DeviceCategory.TV, R.string.media_btn_social, 0),
    KEY_TOPMENU(0x3ea, DeviceCategory.TV, R.string.media_btn_emanual, 0),

    KEY_REWIND(0xe8, DeviceCategory.MEDIA, 0, R.drawable.ic_media_rew),
    /**
     * Same code and icon as KEY_REWIND but a different name, so encodeKey sends different text for
     * it; neither this nor KEY_FF_ is in any RemoteKeyGroups list.
     */
    KEY_REWIND_(0xe8, DeviceCategory.MEDIA, 0, R.drawable.ic_media_rew),
    KEY_PAUSE(0xd1, DeviceCategory.MEDIA, 0, R.drawable.ic_media_pause),
    KEY_FF(0xd8, DeviceCategory.MEDIA, 0, R.drawable.ic_media_ff),
    KEY_FF_(0xd8, DeviceCategory.MEDIA, 0, R.drawable.ic_media_ff),
    KEY_REC(0xaf, DeviceCategory.MEDIA, 0, R.drawable.ic_media_rec),
    KEY_PLAY(0xd0, DeviceCategory.MEDIA, 0, R.drawable.ic_media_play),
    KEY_STOP(0xae, DeviceCategory.MEDIA, 0, R.drawable.ic_media_stop);

    /**
     * Numeric code per key; the send path in SocketRemoteConnection encodes the constant name, not
     * this value.
     */
    private final int code;
    private final int labelRes;
    private final int iconRes;
    private final DeviceCategory category;
    /**
     * Mutable and not set by the constructor, so it stays null until setActiveCategory is called;
     * enum constants are single shared instances, so a value set here is seen by every user of
     * that key.
     */
    private DeviceCategory activeCategory;

    /**
     * Parameter order is code, category, label, icon, which differs from the field order above;
     * swapping the last two arguments would put a label id where an icon id is expected.
     */
    RemoteKey(int code, DeviceCategory category, int labelRes, int iconRes) {
        this.code = code;
        this.category = category;
        this.labelRes = labelRes;
        this.iconRes = iconRes;
    }

    public int getCode() {
        return code;
    }

    public void setActiveCategory(DeviceCategory activeCategory) {
        this.activeCategory = activeCategory;
    }

    /**
     * Returns 0 when the key is drawn with an icon instead, such as the arrow keys.
     */
    public int getLabelRes() {
        return labelRes;
    }

    /**
     * Returns 0 when the key has no icon, as for the number keys.
     */
    public int getIconRes() {
        return iconRes;
    }

    public DeviceCategory getCategory() {
        return category;
    }

    public DeviceCategory getActiveCategory() {
        return activeCategory;
    }
}
