/*
 * Holds the string constants for remote commands, message paths and data keys as public static
 * fields, so sender and receiver can match on the same text. The paths start with a slash, the
 * form the path argument of SmartWearManager.sendMessage takes.
 */
package com.cylalia.core;

public class WearConstants {
    /**
     * Command values; SmartWearManager.sendMessage sends a command string to each node as its
     * bytes.
     */
    public static final String COMMAND_VOLUME_UP = "command_volume_up";
    public static final String COMMAND_VOLUME_DOWN = "command_volume_down";
    public static final String COMMAND_VOLUME_MUTE = "command_volume_mute";
    public static final String COMMAND_CHANNEL_UP = "command_channel_up";
    public static final String COMMAND_CHANNEL_DOWN = "command_channel_down";
    public static final String COMMAND_MEDIA_PLAY = "command_media_play";
    public static final String COMMAND_MEDIA_PAUSE = "command_media_pause";
    public static final String COMMAND_MEDIA_STOP = "command_media_stop";
    public static final String COMMAND_MEDIA_NEXT = "command_media_next";
    public static final String COMMAND_MEDIA_PREV = "command_media_prev";
    /**
     * Message paths.
     */
    public static final String PATH_REMOTE_CONTROL = "/remote_control";
    public static final String PATH_TV_COMMAND = "/tv_command";
    public static final String PATH_TV_CHANNELS = "/tv_channels";
    public static final String PATH_CHANNELS = "/channels";
    /**
     * Key names rather than paths.
     */
    public static final String CHANNEL_FILE_NAME = "channel_file";
    public static final String TIMESTAMP = "timestamp";
    public static final String CONTROL_SYNC_CHANNELS = "control_sync_channels";
}
