package com.draviria.remote.util;

import android.database.Cursor;

/**
 * Interface to abstract the carousel thread that iterates over a cursor and
 * provides the channel zap feature for all channels.
 */
public interface ChannelCarousel {
    /**
     * Must be called to start the thread.
     */
    public abstract void start();

    /**
     * 
     * @param cursor
     *            The cursor with the required data.
     */
    public abstract void setCursor(Cursor cursor);

    /**
     * Adds the listener.
     * 
     * @param listener
     *            The listener.
     */
    public abstract void addListener(ChannelCarouselListener listener);

    /**
     * Pause the thread, restart is possible.
     */
    public abstract void pause();

    /**
     * Removes the listener.
     * 
     * @param listener
     *            The listener.
     */
    public abstract void removeListener(ChannelCarouselListener listener);

    /**
     * Stop the thread and done this instance is closed forever.
     */
    public abstract void stop();

    /**
     * Indicates the Carousel state.
     * 
     * @return boolean flag if Carousel is active.
     */
    public abstract boolean isRunning();
}
