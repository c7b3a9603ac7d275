/*
 * Shows the TV channel list from TVChannelManager in a WearableListView and sends the tapped row's
 * channel number as a "/tv_channels" message. onCreateView builds the adapter from the manager's
 * current list. onFragmentStart registers this fragment as a channel listener, fades the list
 * panel in and reloads the list. onFragmentStop unregisters it and cancels the fade. New lists
 * arrive through onTVChannelsSet and are handed to the adapter on the UI thread. Ambient mode
 * turns the background black, hides the blurred layer and makes every row show its name as text
 * instead of its icon.
 */
package com.draviria.remote.phone.fragments;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviria.remote.phone.R;
import com.draviria.remote.phone.TVChannelManager;
import com.draviria.remote.phone.TVChannelManagerListener;
import com.draviria.remote.phone.data.TVChannel;
import com.draviria.remote.phone.wear.SmartWearManager;

import java.util.List;

public class ChannelFragment extends Fragment implements BaseWearFragment, WearableListView.ClickListener, TVChannelManagerListener {
    private WearableListView channelListView;
    private ChannelListAdapter adapter;

    /**
     * Fade-in animator for listPanel, kept so onFragmentStop can cancel it; it is null again after
     * a stop.
     */
    private ObjectAnimator blurAnim;

    protected View listPanel;
    private View fragmentPanel;
    protected View blurredBackgound;

    public static ChannelFragment newInstance() {
        return new ChannelFragment();
    }

    /**
     * Reloads the list after registering, because lists set while the fragment was stopped were
     * not delivered to it.
     */
    @Override
    public void onFragmentStart() {
        TVChannelManager.getInstance().addTVChannelListener(this);

        // listPanel is null until onCreateView has run, so nothing is shown or animated before
        // that.
        if (listPanel != null) {
            listPanel.setVisibility(View.VISIBLE);
            startBlurAnimation();
        }

        if (adapter != null) {
            adapter.updateTVChannels(TVChannelManager.getInstance().getChannels());
        }
    }

    @Override
    public void onFragmentStop() {
        TVChannelManager.getInstance().removeTVChannelListener(this);

        if (listPanel != null) {
            listPanel.setVisibility(View.INVISIBLE);
        }

        // Cancelling leaves alpha wherever the fade stopped; the next start builds a new animator
        // that begins again from 0.
        if (blurAnim != null) {
            blurAnim.cancel();
            blurAnim = null;
        }
    }

    /**
     * Dereferences fragmentPanel and blurredBackgound without a check, so onCreateView must have
     * run first; it always returns true.
     */
    @Override
    public boolean onEnterAmbient() {
        if (adapter != null) {
            adapter.setAmbientMode(true);
        }

        fragmentPanel.setBackgroundResource(android.R.color.black);
        blurredBackgound.setVisibility(View.GONE);

        return true;
    }

    @Override
    public void onUpdateAmbient() {

    }

    @Override
    public boolean onExitAmbient() {
        if (adapter != null) {
            adapter.setAmbientMode(false);
        }

        // Puts back the page background that ambient mode replaced with plain black.
        fragmentPanel.setBackgroundResource(R.drawable.page_channels_normal);
        blurredBackgound.setVisibility(View.VISIBLE);

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.channels_page_fragment, container, false);

        listPanel = contentView.findViewById(R.id.list_panel);
        channelListView = (WearableListView) contentView.findViewById(R.id.channel_list);
        fragmentPanel = contentView.findViewById(R.id.fragment_panel);
        blurredBackgound = contentView.findViewById(R.id.blurred_background);

        // The adapter starts with whatever list the manager holds now; later changes come through
        // updateTVChannels.
        adapter = new ChannelListAdapter(getActivity(), TVChannelManager.getInstance().getChannels());
        channelListView.setAdapter(adapter);
        channelListView.setClickListener(this);

        channelListView.setGreedyTouchMode(true);

        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The page may be destroyed while registered; a later list must not reach a fragment without an activity.
        TVChannelManager.getInstance().removeTVChannelListener(this);
    }

    @Override
    public void onClick(WearableListView.ViewHolder viewHolder) {
        // The cast holds because onCreateViewHolder only creates ItemViewHolder; the number sent
        // is the one stored when this row was last bound.
        ItemViewHolder itemViewHolder = (ItemViewHolder) viewHolder;

        SmartWearManager.getInstance(getActivity()).sendMessage("/tv_channels", itemViewHolder.channelNumber);
    }

    @Override
    public void onTopEmptyRegionClick() {

    }

    /**
     * The list is applied inside runOnUiThread because the adapter's notifyDataSetChanged has to
     * run on the UI thread.
     */
    @Override
    public void onTVChannelsSet(final List<TVChannel> tvChannels) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.updateTVChannels(tvChannels);
                }
            }
        });
    }

    private void startBlurAnimation() {
        // Fades listPanel from fully transparent to opaque over 1000 ms.
        blurAnim = ObjectAnimator.ofFloat(listPanel, "alpha", 0.0f, 1.0f);
        blurAnim.setDuration(1000);
        blurAnim.start();
    }

    public class ChannelListAdapter extends WearableListView.Adapter {
        private List<TVChannel> channelItems;
        private LayoutInflater inflater;
        /**
         * Read in onBindViewHolder; when true, every row shows its name as text even if the
         * channel has an icon.
         */
        private boolean isAmbientMode;

        public ChannelListAdapter(Context context, List<TVChannel> channelItems) {
            this.channelItems = channelItems;
            inflater = LayoutInflater.from(context);
        }

        public void updateTVChannels(List<TVChannel> channelItems) {
            this.channelItems = channelItems;
            notifyDataSetChanged();
        }

        @Override
        public WearableListView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View itemView = inflater.inflate(R.layout.channel_list_item, null);
            return new ItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
            ItemViewHolder viewHolder = (ItemViewHolder) holder;

            // The position is below getItemCount, so it is within the current list.
            TVChannel tvChannel = channelItems.get(position);

            viewHolder.channelNameSmall.setText(tvChannel.channelName);

            // The icon is shown only when one exists and the watch is not in ambient mode. A
            // channel with a null icon always shows its name as text.
            if (tvChannel.channelIcon != null && !isAmbientMode) {
                viewHolder.channelName.setVisibility(View.GONE);
                viewHolder.channelIcon.setVisibility(View.VISIBLE);
                viewHolder.channelIcon.setImageBitmap(tvChannel.channelIcon);
            } else {
                viewHolder.channelIcon.setVisibility(View.GONE);
                viewHolder.channelName.setVisibility(View.VISIBLE);
                viewHolder.channelName.setText(tvChannel.channelName);
            }

            // Kept on the holder so onClick can send the number without looking up the list again.
            viewHolder.channelNumber = tvChannel.channelNumber;

            holder.itemView.setTag(position);
        }

        @Override
        public int getItemCount() {
            // A null list gives zero rows instead of failing.
            return channelItems == null ? 0 : channelItems.size();
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they don't follow a channel when the list changes.
            return position;
        }

        public void setAmbientMode(boolean isAmbientMode) {
            this.isAmbientMode = isAmbientMode;
            // Rebinds all rows so the icon-or-text choice in onBindViewHolder uses the new mode.
            notifyDataSetChanged();
        }
    }

    private static class ItemViewHolder extends WearableListView.ViewHolder {
        private ImageView channelIcon;
        private TextView channelNameSmall;
        private TextView channelName;
        private String channelNumber;

        public ItemViewHolder(View itemView) {
            super(itemView);
            channelIcon = (ImageView) itemView.findViewById(R.id.channel_logo);
            channelNameSmall = (TextView) itemView.findViewById(R.id.channel_information);
            channelName = (TextView) itemView.findViewById(R.id.channel_name);
        }
    }
}
