/*
 * Inserts one channel row per name and number pair through the app's content resolver, giving each
 * row its pair index as its order.
 */
package com.draviria.remote;

import android.content.ContentValues;
import android.content.Context;

import com.draviria.remote.provider.ChannelProvider;

/** Fills the app's channel store for tests: name and number pairs, in grid order. */
public final class TestChannels {

    public static void add(Context context, String... nameNumberPairs) {
        // The loop steps by two, so an odd count of arguments ends in
        // ArrayIndexOutOfBoundsException. For ("A", "1", "B", "2") the rows get orders 0 and 1.
        for (int i = 0; i < nameNumberPairs.length; i += 2) {
            ContentValues values = new ContentValues();
            values.put("channel_id", nameNumberPairs[i]);
            values.put("channel_list_number", nameNumberPairs[i + 1]);
            values.put("channel_order", i / 2);
            context.getContentResolver().insert(ChannelProvider.CONTENT_URI, values);
        }
    }
}
