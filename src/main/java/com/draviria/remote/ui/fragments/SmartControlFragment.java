/*
 * Shows the navigation pad: smart, tools, return, exit, enter, menu and guide keys, four arrows
 * and four colour keys, each sent as one RemoteController call. bindKeys makes this fragment the
 * click listener for all of them, and onClick picks the call by view id inside a try. When a call
 * throws, the controller is fetched again from RemoteApplication and the press is dropped. Context
 * and controller come from the one-argument constructor or, after the system recreates the
 * fragment, from onAttach.
 */
package com.draviria.remote.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.draviria.remote.RemoteApplication;
import com.draviria.remote.phone.R;
import com.draviria.remote.service.ButtonColor;
import com.draviria.remote.service.CursorDirection;
import com.draviria.remote.service.RemoteController;

public class SmartControlFragment extends Fragment implements OnClickListener {

    /**
     * Application context; onClick needs it to fetch a new controller after a failure.
     */
    private Context context;

    /**
     * Every key press goes through this controller; it is replaced after any call that throws.
     */
    private RemoteController remoteService;

    /**
     * Used when the system recreates the fragment; onAttach then sets context and remoteService.
     */
    public SmartControlFragment()
    {
    }

    /**
     * Takes the controller from the application here and in onAttach; onClick replaces it after
     * a failed press.
     */
    public SmartControlFragment(Context context) {
        this.context = context;
        remoteService = ((RemoteApplication) context.getApplicationContext()).getService();
    }

    /**
     * Each id here needs a matching case in onClick. A listener with no case falls to default and
     * the press does nothing.
     */
    private void bindKeys(View v) {
        v.findViewById(R.id.button_smart).setOnClickListener(this);
        v.findViewById(R.id.button_tools).setOnClickListener(this);
        v.findViewById(R.id.button_return).setOnClickListener(this);
        v.findViewById(R.id.button_exit).setOnClickListener(this);
        v.findViewById(R.id.button_enter).setOnClickListener(this);
        v.findViewById(R.id.channel_key_menu).setOnClickListener(this);
        v.findViewById(R.id.channel_key_guide).setOnClickListener(this);
        v.findViewById(R.id.arrow_up).setOnClickListener(this);
        v.findViewById(R.id.arrow_right).setOnClickListener(this);
        v.findViewById(R.id.arrow_down).setOnClickListener(this);
        v.findViewById(R.id.arrow_left).setOnClickListener(this);
        v.findViewById(R.id.button_red).setOnClickListener(this);
        v.findViewById(R.id.button_green).setOnClickListener(this);
        v.findViewById(R.id.button_yellow).setOnClickListener(this);
        v.findViewById(R.id.button_blue).setOnClickListener(this);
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
            switch (id) {
            // The key ids do not always match the call they send: the smart key sends rss and the
            // return key sends back.
            case R.id.button_smart:
                remoteService.rss();
                break;
            case R.id.button_tools:
                remoteService.tools();
                break;
            case R.id.button_return:
                remoteService.back();
                break;
            case R.id.button_exit:
                remoteService.exit();
                break;
            case R.id.button_enter:
                remoteService.enter();
                break;
            case R.id.channel_key_menu:
                remoteService.menu();
                break;
            case R.id.channel_key_guide:
                remoteService.guide();
                break;
            // Arrows share sendDirection and colour keys share sendColorKey. A new direction
            // or colour needs a case and a listener, not a new controller method.
            case R.id.arrow_up:
                remoteService.sendDirection(CursorDirection.UP);
                break;
            case R.id.arrow_right:
                remoteService.sendDirection(CursorDirection.RIGHT);
                break;
            case R.id.arrow_down:
                remoteService.sendDirection(CursorDirection.DOWN);
                break;
            case R.id.arrow_left:
                remoteService.sendDirection(CursorDirection.LEFT);
                break;
            case R.id.button_red:
                remoteService.sendColorKey(ButtonColor.RED);
                break;
            case R.id.button_green:
                remoteService.sendColorKey(ButtonColor.GREEN);
                break;
            case R.id.button_yellow:
                remoteService.sendColorKey(ButtonColor.YELLOW);
                break;
            case R.id.button_blue:
                remoteService.sendColorKey(ButtonColor.BLUE);
                break;
            default:
                // Do nothing
            }
        } catch (Exception e) {
            // Without a context the failed controller stays in place until onAttach replaces it.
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
        // No theme wrapper here, so the pad takes the inflater's current theme. attachToRoot is
        // false because the fragment manager adds the view itself.
        View layout = inflater.inflate(R.layout.smart_control_pad, container, false);
        bindKeys(layout);
        return layout;
    }
}
