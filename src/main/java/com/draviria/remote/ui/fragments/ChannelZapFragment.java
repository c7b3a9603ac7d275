/*
 * Full-screen channel carousel. It loads the channel list through a CursorLoader sorted by
 * channel_order, hands the cursor to a ChannelCarousel and starts it, then shows each channel the
 * carousel reports by name and logo. The carousel is built in onAttach and must exist before
 * onCreate registers this fragment as its listener. Tapping the logo toggles between pause and
 * start; the name turns white while the carousel runs and blue while it is paused, and a stop from
 * the carousel finishes the activity. onDestroy removes the listener, stops the carousel, closes
 * the cursor and lets the screen sleep again.
 */
package com.draviria.remote.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.draviria.remote.RemoteApplication;
import com.draviria.remote.phone.R;
import com.draviria.remote.provider.ChannelProvider;
import com.draviria.remote.service.RemoteController;
import com.draviria.remote.util.ChannelCarousel;
import com.draviria.remote.util.ChannelCarouselImpl;
import com.draviria.remote.util.ChannelCarouselListener;

public class ChannelZapFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, ChannelCarouselListener {
    private TextView channelNameView;
    private ViewSwitcher channelSwitcher;
    /**
     * Set by onAttach to the host activity; onDestroy casts it back to Activity to clear the
     * keep-screen-on flag.
     */
    private Context appContext;
    private ChannelCarousel carousel;
    /**
     * Kept only so onDestroy can close the last loaded cursor; onLoaderReset drops the reference.
     */
    private Cursor cursor;

    public ChannelZapFragment() { }

    /**
     * onAttach sets appContext again, because the system recreates the fragment through the
     * no-argument constructor.
     */
    public ChannelZapFragment(Context ctx) {
        super();
        appContext = ctx;
    }

    private void reloadChannels() {
        carousel.start();
    }

    @Override
    public void onStarted() {
        // Carousel callbacks touch views, so each one is posted to the UI thread, whatever thread
        // the carousel calls from.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                channelNameView.setTextColor(Color.WHITE);
            }
        });
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        this.cursor = cursor;
        carousel.setCursor(this.cursor);
        reloadChannels();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        cursor = null;
    }

    @Override
    public void onChannelLoaded(final String name, final Bitmap logo) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                channelNameView.setText(name);
                // The new logo goes into the hidden child of the two-view switcher, which is then
                // shown, so the old logo animates out. For example, with child 0 displayed, child
                // 1 gets the logo and showNext displays it; the next channel then goes into child
                // 0 and is shown through showPrevious.
                int currentChild = channelSwitcher.getDisplayedChild();
                if (currentChild == 0) {
                    ImageView imageView = (ImageView) channelSwitcher.getChildAt(1);
                    imageView.setImageBitmap(logo);
                    channelSwitcher.showNext();
                } else {
                    ImageView imageView = (ImageView) channelSwitcher.getChildAt(0);
                    imageView.setImageBitmap(logo);
                    channelSwitcher.showPrevious();
                }
            }
        });
    }

    @Override
    public void onPaused() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                channelNameView.setTextColor(appContext.getResources().getColor(R.color.default_blue_color));
            }
        });
    }

    @Override
    public void onStopped() {
        getActivity().finish();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        appContext = activity;
        RemoteController controller = ((RemoteApplication)appContext.getApplicationContext()).getService();
        Bundle args = getArguments();
        boolean showInfo = false;
        // Without arguments, showInfo stays false.
        if (args != null) {
            showInfo = args.getBoolean("extra_show_info_channel", false);
        }
        carousel = new ChannelCarouselImpl(activity, controller, showInfo);
        // Keeps the display on while zapping; onDestroy clears the same flag.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.channel_zap_channel_switcher:
                if (carousel.isRunning()) {
                    carousel.pause();
                } else {
                    carousel.start();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoaderManager loaderManager = getLoaderManager();
        // A fresh load each time: a recreated fragment would otherwise get the last load's
        // cursor again, which onDestroy has already closed.
        loaderManager.restartLoader(1, null, this);

        carousel.addListener(this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null projection and selection return every column of every channel row, ordered by
        // channel_order.
        return new CursorLoader(appContext, ChannelProvider.CONTENT_URI, null, null, null, "channel_order");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.channel_zap_fragment, container, false);
        channelNameView = (TextView) view.findViewById(R.id.channel_zap_channel_name);
        channelSwitcher = (ViewSwitcher) view.findViewById(R.id.channel_zap_channel_switcher);
        channelSwitcher.setOnClickListener(this);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((Activity)appContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        carousel.removeListener(this);
        carousel.stop();

        // The cursor is closed only after the carousel, which received it in onLoadFinished, has
        // been stopped.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }
}
