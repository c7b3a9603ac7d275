/*
 * Builds ordered lists of keys, one per group: channel, navigation, volume, media and TV function
 * keys. Each public method makes a new ArrayList on every call, so callers may change their copy
 * freely, and wraps each RemoteKey in a KeyCommand whose section title id is 0. Some keys appear
 * in no list: the two power keys, the input keys AV1, TV, HDMI, PCMODE and COMPONENT1, KEY_RETURN,
 * and the underscore variants of rewind and fast forward.
 */
package com.draviria.remote.tv;

import java.util.ArrayList;
import java.util.List;

public class RemoteKeyGroups {

    /**
     * Ten number keys first, then seven channel keys, giving 17 entries.
     */
    public static List<KeyCommand> channelKeys() {
        final List<KeyCommand> list = new ArrayList<KeyCommand>();
        list.addAll(numberKeys());
        list.add(KeyCommand.of(RemoteKey.KEY_CHDOWN, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_CHUP, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_CH_LIST, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_PRECH, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_PANNEL_CHDOWN, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_PLUS100, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_INFO, 0));
        return list;
    }

    /**
     * Colour keys in red, green, yellow, cyan order, then the four arrows and enter, giving 9
     * entries.
     */
    public static List<KeyCommand> navigationKeys() {
        final List<KeyCommand> list = new ArrayList<KeyCommand>();
        list.add(KeyCommand.of(RemoteKey.KEY_RED, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_GREEN, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_YELLOW, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_CYAN, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_UP, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_RIGHT, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_DOWN, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_LEFT, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_ENTER, 0));
        return list;
    }

    public static List<KeyCommand> volumeKeys() {
        final List<KeyCommand> list = new ArrayList<KeyCommand>();
        list.add(KeyCommand.of(RemoteKey.KEY_VOLUP, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_VOLDOWN, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_MUTE, 0));
        return list;
    }

    /**
     * Holds KEY_REWIND and KEY_FF, not their underscore twins; 6 entries.
     */
    public static List<KeyCommand> mediaKeys() {
        final List<KeyCommand> list = new ArrayList<KeyCommand>();
        list.add(KeyCommand.of(RemoteKey.KEY_REWIND, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_PAUSE, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_FF, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_REC, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_PLAY, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_STOP, 0));
        return list;
    }

    /**
     * Mostly TV category keys, but also KEY_AD, whose category is CABLE_BOX; 13 entries.
     */
    public static List<KeyCommand> tvKeys() {

        final List<KeyCommand> list = new ArrayList<KeyCommand>();
        list.add(KeyCommand.of(RemoteKey.KEY_SOURCE, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_AD, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_TTX_MIX, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_MENU, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_GUIDE, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_RSS, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_TOOLS, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_EXIT, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_W_LINK, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_PICTURE_SIZE, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_SUB_TITLE, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_TURBO, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_TOPMENU, 0));
        return list;
    }

    /**
     * Private helper returning KEY_0 to KEY_9 in ascending order for channelKeys.
     */
    private static final List<KeyCommand> numberKeys() {
        final List<KeyCommand> list = new ArrayList<KeyCommand>();
        list.add(KeyCommand.of(RemoteKey.KEY_0, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_1, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_2, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_3, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_4, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_5, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_6, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_7, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_8, 0));
        list.add(KeyCommand.of(RemoteKey.KEY_9, 0));
        return list;
    }

    /**
     * Mutable pair of a key and a section title resource id; the fields are public and unchecked,
     * so a null key is accepted.
     */
    public static class KeyCommand {
        public RemoteKey key;
        public int sectionTitleId;

        /**
         * Factory that sets both fields; every caller in this class passes 0 as the title id.
         */
        public static KeyCommand of(final RemoteKey key, final int sectionTitleId) {
            KeyCommand cmd = new KeyCommand();
            cmd.key = key;
            cmd.sectionTitleId = sectionTitleId;
            return cmd;
        }
    }
}
