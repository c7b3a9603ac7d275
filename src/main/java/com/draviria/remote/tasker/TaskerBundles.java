package com.draviria.remote.tasker;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Class for creating Bundles for Locale plug-in API.
 */
public final class TaskerBundles {
    /**
     * Generate a Bundle which represents the command associated with this
     * plugin.
     *
     * @param context The context of the application
     * @param feature Feature identifier
     * @param data An optional data to be stored in case if feature needs data
     * @return A valid Locale Plug-in Bundle.
     */
    public static Bundle createBundle(final Context context,
                                      final TaskerCommand feature,
                                      final String data) {
        final Bundle result = new Bundle();
        // The command is stored by enum ordinal, so reordering or inserting TaskerCommand
        // constants changes what saved bundles mean.
        result.putInt("com.draviria.remote.extra.COMMAND_ID", feature.ordinal());
        // Null or empty data is left out, so a channel command with no text fails hasCommand.
        if (!TextUtils.isEmpty(data)) {
            result.putString("com.draviria.remote.extra.COMMAND_DATA", data);
        }

        return result;
    }

    /**
     * Method verifies that {@code bundle} holds a command ID and, for the
     * channel command, its data.
     *
     * @param bundle The Bundle to verify; for {@code null} this returns false.
     * @return true if the Bundle is valid.
     */
    public static boolean hasCommand(final Bundle bundle) {
        boolean command = bundle != null && bundle.containsKey("com.draviria.remote.extra.COMMAND_ID");
        // make sure we require data only when command is set to channel.
        if (command) {
            int commandId = bundle.getInt("com.draviria.remote.extra.COMMAND_ID");
            // TaskerCommand has 35 constants, so valid ids are 0 to 34; -1 or 35 is rejected.
            if (commandId < 0 || commandId >= TaskerCommand.values().length) {
                command = false;
            } else if (TaskerCommand.TV_COMMAND_CHANNEL.ordinal() == commandId) {
                // Only the channel command needs the data key; any other command ignores it.
                command = bundle.containsKey("com.draviria.remote.extra.COMMAND_DATA");
            }
        }
        return command;
    }
}
