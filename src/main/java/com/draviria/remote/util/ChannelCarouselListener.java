package com.draviria.remote.util;

import android.graphics.Bitmap;

/**
 * Callback interface.
 */
public interface ChannelCarouselListener {

    /**
     * Is invoked once the channel data was loaded
     *
     * @param channelId
     *            channel ID used from database provider
     * @param channelLogo
     *            Channel Logo
     */
    public abstract void onChannelLoaded(String channelId, Bitmap channelLogo);

    /**
     * Called from start() on the caller's thread.
     */
    void onStarted();

    void onPaused();

    /**
     * Called from the worker thread once the cursor has no rows left.
     */
    void onStopped();
}
