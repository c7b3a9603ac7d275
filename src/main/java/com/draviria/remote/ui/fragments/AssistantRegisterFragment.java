/*
 * Dialog-styled screen that registers or unregisters this app install, identified by
 * AppUtils.getOrCreateAppId, with the assistant registry held by the application. Both buttons
 * start disabled, and the screen only becomes usable once the registry calls a DeviceStateListener
 * method, which switches between the registered, unregistered and pending-registration displays.
 * The listener is added in onStart and removed in onStop, or earlier when the confirm button
 * closes the screen. Each function-button click disables both buttons until the next callback, and
 * the screen also loads the assistant ad banner.
 */
package com.draviria.remote.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.draviria.remote.RemoteApplication;
import com.draviria.remote.ads.AdPlacement;
import com.draviria.remote.assistant.AssistantRegistry;
import com.draviria.remote.assistant.DeviceStateListener;
import com.draviria.remote.phone.R;
import com.draviria.remote.ui.FragmentScreenActivity;
import com.draviria.remote.util.AppUtils;

public class AssistantRegisterFragment extends AdBannerFragment implements View.OnClickListener, DeviceStateListener {
    private AssistantRegistry assistantRegistry;
    private Button functionButton;
    private Button confirmButton;
    private TextSwitcher statusText;
    /**
     * Only the show...State methods change this flag; onClick reads it to choose between starting
     * registration and unregistering, and to decide whether leaving sends an unregister.
     */
    private boolean registered = false;

    private void setButtonsEnabled(boolean enabled) {
        functionButton.setEnabled(enabled);
        confirmButton.setEnabled(enabled);
    }

    private void showUnregisteredState() {
        setButtonsEnabled(true);
        functionButton.setText(R.string.assistant_register_button);
        confirmButton.setText(R.string.assistant_confirm_button);
        registered = false;
        statusText.setText(Html.fromHtml(getString(R.string.assistant_status_text_device_not_registered)));
    }

    private void showRegisteredState() {
        setButtonsEnabled(true);
        functionButton.setText(R.string.assistant_unregister_button);
        confirmButton.setText(R.string.assistant_confirm_button);
        registered = true;
        statusText.setText(Html.fromHtml(getString(R.string.assistant_status_text_registered)));
    }

    @Override
    public void onDeviceRegistered() {
        showRegisteredState();
    }

    @Override
    public void onDeviceRegistrationStarted(String code) {
        // The code supplied by the registry is inserted into the hint text. The confirm button
        // turns into a cancel button, and the function button stays off until the registry reports
        // the outcome.
        statusText.setText(Html.fromHtml(getString(R.string.assistant_status_text_register_device_hint, code)));
        confirmButton.setEnabled(true);
        confirmButton.setText(R.string.assistant_cancel_button);
        functionButton.setEnabled(false);
    }

    @Override
    public void onDeviceUnregistered() {
        showUnregisteredState();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.confirm_button:
                // The listener is removed before finishing so the registry stops calling this
                // fragment. Leaving while not registered, including during a pending registration,
                // sends an unregister for this app id.
                assistantRegistry.removeDeviceListener(this, AppUtils.getOrCreateAppId(getActivity()));
                if (!registered) {
                    assistantRegistry.unregisterDevice(AppUtils.getOrCreateAppId(getActivity()));
                }
                getActivity().finish();
                break;
            case R.id.function_button:
                if (registered) {
                    assistantRegistry.unregisterDevice(AppUtils.getOrCreateAppId(getActivity()));
                } else {
                    assistantRegistry.startRegistration(AppUtils.getOrCreateAppId(getActivity()));
                }
                // Both buttons stay off until onDeviceRegistered, onDeviceRegistrationStarted or
                // onDeviceUnregistered redraws the state.
                setButtonsEnabled(false);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context themedContext = new ContextThemeWrapper(getActivity(), R.style.theme_dialog_remote);
        inflater = inflater.cloneInContext(themedContext);

        View view = inflater.inflate(R.layout.assistant_register_fragment, container, false);
        functionButton = (Button) view.findViewById(R.id.function_button);
        functionButton.setOnClickListener(this);

        confirmButton = (Button) view.findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(this);

        statusText = (TextSwitcher) view.findViewById(R.id.status_text);
        loadBanner(view, AdPlacement.ASSISTANT_BANNER);
        assistantRegistry = ((RemoteApplication)getActivity().getApplication()).getAssistantRegistry();
        setButtonsEnabled(false);
        ((TextView)view.findViewById(R.id.dialog_title)).setText(R.string.assistant_register_custom_skill_title);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((FragmentScreenActivity)getActivity()).setBackPressBlocked(AppUtils.isNetworkAvailable(getActivity()));
        assistantRegistry.addDeviceListener(this, AppUtils.getOrCreateAppId(getActivity()));
    }

    @Override
    public void onStop() {
        super.onStop();
        assistantRegistry.removeDeviceListener(this, AppUtils.getOrCreateAppId(getActivity()));
    }
}
