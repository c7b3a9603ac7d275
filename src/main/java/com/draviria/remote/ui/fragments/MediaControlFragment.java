/*
 * Shows the media key pad and turns each press into one call on the RemoteController taken from
 * RemoteApplication. onCreateView inflates the pad with a dialog theme. bindKeys then makes this
 * fragment the click listener for every key and the long-click listener for rewind and forward.
 * onClick maps the view id to a controller call inside a try; on any exception it fetches the
 * controller again from the application, so the failed press is dropped and the next press uses
 * the new controller. Context and controller come from the one-argument constructor or from
 * onAttach, which runs before onCreateView.
 */
package com.draviria.remote.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;

import com.draviria.remote.RemoteApplication;
import com.draviria.remote.phone.R;
import com.draviria.remote.service.RemoteController;

public class MediaControlFragment extends Fragment implements OnClickListener, OnLongClickListener {

    /**
     * Application context, used after construction only to fetch the controller again after a
     * failed press.
     */
    private Context context;

    /**
     * Every key press goes through this controller; after a failed call it is replaced with
     * whatever the application returns.
     */
    private RemoteController remoteService;

    /**
     * Used when the system recreates the fragment; onAttach then sets context and remoteService.
     */
    public MediaControlFragment()
    {
    }

    /**
     * Takes the controller from the application here and in onAttach; onClick replaces it after
     * a failed press.
     */
    public MediaControlFragment(Context context) {
        this.context = context;
        remoteService = ((RemoteApplication) context.getApplicationContext()).getService();
    }

    /**
     * Each id must exist in media_control_pad, or findViewById returns null and setting the
     * listener throws. Only rewind and forward get a long-click listener, so those are the only
     * two views whose long presses reach onLongClick.
     */
    private void bindKeys(View v) {
        v.findViewById(R.id.channel_key_ch_list).setOnClickListener(this);
        v.findViewById(R.id.media_key_3d).setOnClickListener(this);
        v.findViewById(R.id.media_key_social).setOnClickListener(this);
        v.findViewById(R.id.media_key_ad).setOnClickListener(this);
        v.findViewById(R.id.media_key_subt).setOnClickListener(this);
        v.findViewById(R.id.media_key_emanual).setOnClickListener(this);
        v.findViewById(R.id.media_key_psize).setOnClickListener(this);
        v.findViewById(R.id.channel_media_p).setOnClickListener(this);
        View rewButton = v.findViewById(R.id.media_key_rew);
        rewButton.setOnClickListener(this);
        rewButton.setOnLongClickListener(this);
        v.findViewById(R.id.media_key_pause).setOnClickListener(this);
        View fwdButton = v.findViewById(R.id.media_key_fwd);
        fwdButton.setOnClickListener(this);
        fwdButton.setOnLongClickListener(this);
        v.findViewById(R.id.media_key_rec).setOnClickListener(this);
        v.findViewById(R.id.media_key_play).setOnClickListener(this);
        v.findViewById(R.id.media_key_stop).setOnClickListener(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        try {
            final int id = v.getId();
            // Key ids do not always match the call they send; for example media_key_3d sends
            // panelChannelDown, media_key_emanual sends topMenu and media_key_social sends turbo.
            // This switch sets that mapping.
            switch (id) {
            case R.id.media_key_emanual:
                remoteService.topMenu();
                break;
            case R.id.media_key_3d:
                remoteService.panelChannelDown();
                break;
            case R.id.media_key_social:
                remoteService.turbo();
                break;
            case R.id.media_key_ad:
                remoteService.audioDescription();
                break;
            case R.id.media_key_subt:
                remoteService.subTitle();
                break;
            case R.id.channel_key_ch_list:
                remoteService.channelList();
                break;
            case R.id.media_key_psize:
                remoteService.pictureSize();
                break;
            case R.id.media_key_rew:
                remoteService.rewind();
                break;
            case R.id.media_key_fwd:
                remoteService.fastForward();
                break;
            case R.id.media_key_play:
                remoteService.play();
                break;
            case R.id.media_key_pause:
                remoteService.pause();
                break;
            case R.id.media_key_stop:
                remoteService.stop();
                break;
            case R.id.media_key_rec:
                remoteService.record();
                break;
            case R.id.channel_media_p:
                remoteService.wLink();
                break;
            default:
                // Do nothing
            }
        } catch (Exception e) {
            // With no context (built by the no-argument constructor and not yet attached), the old
            // controller stays in place and the press is lost without notice.
            if (context != null) {
                remoteService = ((RemoteApplication) context.getApplicationContext()).getService();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The system recreates this fragment through the no-argument constructor, so the context
        // and the controller are taken here as well.
        context = activity.getApplicationContext();
        remoteService = ((RemoteApplication) context).getService();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Cloning the inflater with a ContextThemeWrapper applies theme_dialog_remote to this pad
    	// alone and leaves the activity's theme unchanged.
    	inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.theme_dialog_remote));
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View layout = inflater.inflate(R.layout.media_control_pad, container, false);
        bindKeys(layout);
        return layout;
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press, so Android does not also fire the click; any
        // other id returns false and normal handling goes on.
        boolean handled = true;
        final int id = v.getId();
        switch (id) {
        case R.id.media_key_rew:
            remoteService.rewindSecondary();
            break;
        case R.id.media_key_fwd:
            remoteService.fastForwardSecondary();
            break;
        default:
            handled = false;
        }
        return handled;
    }
}
