/*
 * Zaps through a channel cursor one row at a time on a background thread. Each row's channel
 * number goes to the remote controller, and its id and logo go to the listeners. The worker blocks
 * on lock until start() sets running, and pause() sends it back to waiting. setCursor() must come
 * before start(), because a null or closed cursor ends the worker for good.
 */
package com.draviria.remote.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.draviria.remote.phone.R;
import com.draviria.remote.analytics.AnalyticsTracker;
import com.draviria.remote.service.RemoteController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implementation of channel carousel over the cursor. Note, a second cursor
 * reference will NOT be closed within the operations and is still valid after
 * the channel carousel was finished.
 */
public class ChannelCarouselImpl implements ChannelCarousel {
    private Context context;
    private Cursor cursor;
    private List<ChannelCarouselListener> listeners;
    private Thread worker;
    private final Object lock = new Object();
    private int zapDelayMs;
    /**
     * Set by start() and cleared by pause(). The worker checks it under lock before each row, and
     * stop() only acts while it is false.
     */
    private AtomicBoolean running = new AtomicBoolean(false);

    private RemoteController zapController;

    public ChannelCarouselImpl(Context context, RemoteController zapController, boolean withInfo) {
        this.context = context;
        // The worker notifies while the UI thread adds and removes listeners.
        this.listeners = new CopyOnWriteArrayList<ChannelCarouselListener>();
        this.zapController = zapController;

        // The worker starts at once, but with running still false it blocks in lock.wait() until
        // start() or stop() notifies it.
        worker = new CarouselThread();
        worker.start();
        // Integer.valueOf throws NumberFormatException here if the chosen resource is not a
        // number.
        zapDelayMs = Integer.valueOf(context.getString(withInfo
                ? R.string.channel_zap_delay_with_info
                : R.string.channel_zap_delay_no_info));
    }

    /**
     * Runs on the worker thread, while notifyStarted and notifyPaused run on whichever thread
     * calls start() or pause().
     */
    private void notifyChannelLoaded(String channelId, Bitmap logo) {
        for (ChannelCarouselListener listener : listeners) {
            listener.onChannelLoaded(channelId, logo);
        }
    }

    private void notifyStarted() {
        for (ChannelCarouselListener listener : listeners) {
            listener.onStarted();
        }
    }

    private void notifyPaused() {
        for (ChannelCarouselListener listener : listeners) {
            listener.onPaused();
        }

    }

    private void notifyStopped() {
        for (ChannelCarouselListener listener : listeners) {
            listener.onStopped();
        }

    }

    @Override
    public void start() {
        // Setting the flag and notifying under lock means the worker cannot miss the notify
        // between its running check and its wait.
        synchronized (lock) {
            this.running.set(true);
            lock.notify();
        }
        notifyStarted();
        // the start is only reported when the carousel is at the first channel
        if (cursor != null && cursor.isFirst()) {
            AnalyticsTracker.logSmartZapStarted();
        }

    }

    @Override
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    @Override
    public void addListener(ChannelCarouselListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }

    }

    @Override
    public void pause() {
        synchronized (lock) {
            this.running.set(false);
            // The interrupt cuts short the worker's sleep between zaps, so it reaches the running
            // check without waiting out zapDelayMs.
            worker.interrupt();
        }
        notifyPaused();
        AnalyticsTracker.logSmartZapPaused();
    }

    @Override
    public void removeListener(ChannelCarouselListener listener) {
        listeners.remove(listener);

    }

    @Override
    public void stop() {
        // don't do this closing if carousel is running
        if (!this.running.get()) {
            // With the cursor cleared, the woken worker takes the null-cursor branch and exits
            // without onStopped; while running, stop() only logs.
            synchronized (lock) {
                cursor = null;
                lock.notify();
            }
        }
        AnalyticsTracker.logSmartZapStopped();
    }

    /**
     * Own thread class to realize the carousel.
     */
    private class CarouselThread extends Thread {

        @Override
        public void run() {
            // Prepares a Looper for this thread, where switchChannel and the loaded and stopped
            // callbacks run.
            Looper.prepare();

            boolean finished = false;

            while (!finished) {
                synchronized (lock) {
                    if (!running.get()) {
                        try {
                            // An interrupt from pause() that came after the sleep is cleared, so
                            // the wait does not end at once.
                            Thread.interrupted();
                            lock.wait();
                        } catch (InterruptedException e) {
                        }
                    }

                    // cursor will be closed by owner if Activity finishes
                    if (cursor != null && !cursor.isClosed()) {
                        // Each pass advances one row. With three rows starting before the first,
                        // rows 0, 1 and 2 are zapped zapDelayMs apart, and the fourth pass ends
                        // the worker.
                        if (cursor.moveToNext()) {
                            String channelListNo = cursor.getString(cursor
                                    .getColumnIndex("channel_list_number"));
                            String channelId = cursor.getString(cursor.getColumnIndex("channel_id"));
                            byte[] rawData = cursor.getBlob(cursor.getColumnIndex("channel_logo"));
                            final Bitmap channelLogo;
                            // Rows without a stored logo get the bundled placeholder drawable
                            // instead.
                            if (rawData != null) {
                                channelLogo = BitmapFactory.decodeByteArray(rawData, 0, rawData.length);
                            } else {
                                channelLogo = BitmapFactory.decodeResource(context.getResources(),
                                        R.drawable.missing_channel_icon);
                            }
                            notifyChannelLoaded(channelId, channelLogo);

                            zapController.switchChannel(context, channelListNo);

                        } else if (cursor.isLast() || cursor.isAfterLast()) {
                            // The thread is never restarted, so a later start() sets running but
                            // zaps nothing.
                            notifyStopped();
                            finished = true;
                        }
                    } else {
                        finished = true;
                    }
                }

                // The sleep happens outside lock, so start(), pause() and stop() are not blocked
                // for the zap delay.
                if (!finished) {
                    // the control device needs to do commands slower in order
                    // to allow them.
                    try {
                        Thread.sleep(zapDelayMs);
                    } catch (InterruptedException e) {
                    }
                }
            }

        }
    }

    @Override
    public boolean isRunning() {
        return this.running.get();
    }

}
