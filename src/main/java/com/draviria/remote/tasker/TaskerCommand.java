package com.draviria.remote.tasker;

/**
 * List of command codes for this Tasker plug-in.
 */
public enum TaskerCommand {
    /** HDMI1 source command. */
    TV_COMMAND_SOURCE_HDMI1,
    /** HDMI2 source command. */
    TV_COMMAND_SOURCE_HDMI2,
    /** HDMI3 source command. */
    TV_COMMAND_SOURCE_HDMI3,
    /** HDMI4 source command. */
    TV_COMMAND_SOURCE_HDMI4,
    /** TV source command. */
    TV_COMMAND_SOURCE_TV,
    /** PC source command. */
    TV_COMMAND_SOURCE_PC,
    /** Component source command. */
    TV_COMMAND_SOURCE_COMP,
    /** EXT1 source command. */
    TV_COMMAND_SOURCE_EXT1,
    /** "Turn TV off" command. */
    TV_COMMAND_TURN_OFF_TV,
    /** "Mute" command. */
    TV_COMMAND_MUTE,
    /** "Volume up" command. */
    TV_COMMAND_VOLUME_UP,
    /** "Volume down" command. */
    TV_COMMAND_VOLUME_DOWN,
    /** "Channel up" command. */
    TV_COMMAND_CHANNEL_UP,
    /** "Channel down" command. */
    TV_COMMAND_CHANNEL_DOWN,
    /** "Move cursor up" command. */
    CURSOR_UP,
    /** "Move cursor right" command. */
    CURSOR_RIGHT,
    /** "Move cursor down" command. */
    CURSOR_DOWN,
    /** "Move cursor left" command. */
    CURSOR_LEFT,
    /** Start smart hub command. */
    SMART,
    /** "Exit" or "Cancel" command. */
    EXIT,
    /** "Accept / Enter" key command. */
    ENTER,
    /** "Open source list" command. */
    SOURCE_LIST,
    /** "Open tools" command */
    TOOLS,
    /** Return / go back command. */
    RETURN,
    /** Number 0 command. */
    NUM_0,
    /** Number 1 command. */
    NUM_1,
    /** Number 2 command. */
    NUM_2,
    /** Number 3 command. */
    NUM_3,
    /** Number 4 command. */
    NUM_4,
    /** Number 5 command. */
    NUM_5,
    /** Number 6 command. */
    NUM_6,
    /** Number 7 command. */
    NUM_7,
    /** Number 8 command. */
    NUM_8,
    /** Number 9 command. */
    NUM_9,

    /** Send channel command. Has a value corresponding to channel code. */
    TV_COMMAND_CHANNEL;
}
