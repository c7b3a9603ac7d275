/*
 * TV control page built on the round-control base. Its view is a WatchViewStub, and its listener
 * fills in the control, background and panel fields only after the stub's real layout is inflated.
 * Those fields are null until then, and every method here checks before using them. Button presses
 * become volume and channel command strings sent through the base class's sendCommand. Start and
 * stop run the base animation logic and then add or remove this fragment as a click listener.
 * Ambient mode sets the panel to black and exiting restores the TV background.
 */
package com.draviria.remote.phone.fragments;

import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draviria.remote.phone.R;
import com.draviria.remote.phone.ui.SmartRemoteBaseControl;
import com.draviria.remote.phone.ui.SmartRemoteControlClickListener;

public class TVRemoteFragment extends SmartRoundControlBaseFragment implements SmartRemoteControlClickListener {
    public static TVRemoteFragment newInstance() {
        return new TVRemoteFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.tv_remote_page_fragment, container, false);

        final WatchViewStub stub = (WatchViewStub) contentView.findViewById(R.id.watch_view_stub);

        // smartControl, blurredBackgound and fragmentPanel are assigned only here, so they stay
        // null until the stub has inflated.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub watchViewStub) {
                smartControl = (SmartRemoteBaseControl) watchViewStub.findViewById(R.id.smart_round_control);
                smartControl.addOnClickListener(TVRemoteFragment.this);
                blurredBackgound = watchViewStub.findViewById(R.id.blurred_background);
                fragmentPanel = watchViewStub.findViewById(R.id.fragment_panel);
                // Runs last because setBackgroundImage needs the fragmentPanel assigned just
                // above.
                setBackgroundImage();
            }
        });

        return contentView;
    }

    @Override
    public void onFragmentStop() {
        // super resets the control and cancels its animations first; then removing the listener
        // stops presses from sending commands while the page is stopped.
        super.onFragmentStop();
        if (smartControl != null) {
            smartControl.removeOnClickListener(this);
        }
    }

    @Override
    public void onFragmentStart() {
        super.onFragmentStart();
        if (smartControl != null) {
            smartControl.addOnClickListener(this);
        }
    }

    @Override
    public void onButtonClick(int buttonID) {
        // Right raises volume, left lowers it, top and bottom step the channel up and down, and
        // center sends mute; any other id sends nothing.
        switch (buttonID) {
            case BUTTON_RIGHT:
                sendCommand("command_volume_up");
                break;
            case BUTTON_BOTTOM:
                sendCommand("command_channel_down");
                break;
            case BUTTON_LEFT:
                sendCommand("command_volume_down");
                break;
            case BUTTON_TOP:
                sendCommand("command_channel_up");
                break;
            case BUTTON_CENTER:
                sendCommand("command_volume_mute");
                break;
        }
    }

    @Override
    protected int getBackgroundDrawable() {
        // Used by setBackgroundImage and again when leaving ambient mode.
        return R.drawable.page_tv_control_normal;
    }

    @Override
    public boolean onEnterAmbient() {
        // super hides the blurred layer and puts the control in ambient mode; this method then
        // blacks the panel and returns true even when super returned false.
        super.onEnterAmbient();
        if (fragmentPanel != null) {
            fragmentPanel.setBackgroundResource(android.R.color.black);
        }
        return true;
    }

    @Override
    public boolean onExitAmbient() {
        super.onExitAmbient();
        if (fragmentPanel != null) {
            fragmentPanel.setBackgroundResource(R.drawable.page_tv_control_normal);
        }
        return true;
    }
}
