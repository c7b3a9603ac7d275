/*
 * Dialog-styled screen that registers or unregisters a user, by email address, for this app
 * install with the assistant registry held by the application. Both buttons start disabled, and
 * the UserStateListener callbacks draw the registered, unregistered or pending display. The
 * listener is held between onStart and onStop, or until the confirm button closes the screen. The
 * email field drives the register button through the TextWatcher methods; it is hidden once
 * registered and locked while a registration is pending. Registering sends the typed address with
 * the app id, while unregistering sends only the app id.
 */
package com.draviria.remote.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.draviria.remote.RemoteApplication;
import com.draviria.remote.assistant.AssistantRegistry;
import com.draviria.remote.assistant.UserStateListener;
import com.draviria.remote.phone.R;
import com.draviria.remote.ui.FragmentScreenActivity;
import com.draviria.remote.util.AppUtils;

public class UserRegisterFragment extends Fragment implements TextWatcher, View.OnClickListener, UserStateListener {
    private AssistantRegistry assistantRegistry;
    private Button functionButton;
    private Button confirmButton;
    private TextSwitcher statusText;
    private EditText emailField;
    /**
     * Set only by the show...State methods. It decides whether the function button unregisters or
     * submits the email, and whether leaving sends an unregister.
     */
    private boolean registered = false;

    @Override
    public void afterTextChanged(Editable s) {
        // Runs on every edit of the email field and turns the function button on exactly while the
        // field holds text, even before any state callback arrives.
        functionButton.setEnabled(!TextUtils.isEmpty(s));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    private void setButtonsEnabled(boolean enabled) {
        functionButton.setEnabled(enabled);
        confirmButton.setEnabled(enabled);
    }

    private void showUnregisteredState() {
        // In the unregistered state the register button is on while the email field holds text, as
        // afterTextChanged keeps it.
        confirmButton.setEnabled(true);
        functionButton.setEnabled(!TextUtils.isEmpty(emailField.getText()));
        functionButton.setText(R.string.assistant_register_button);
        confirmButton.setText(R.string.assistant_confirm_button);
        registered = false;
        statusText.setText(Html.fromHtml(getString(R.string.assistant_status_text_user_not_registered)));
        emailField.setVisibility(View.VISIBLE);
        emailField.setEnabled(true);
    }

    private void showRegisteredState() {
        setButtonsEnabled(true);
        functionButton.setText(R.string.assistant_unregister_button);
        confirmButton.setText(R.string.assistant_confirm_button);
        registered = true;
        statusText.setText(Html.fromHtml(getString(R.string.assistant_status_text_registered)));
        emailField.setVisibility(View.INVISIBLE);
        emailField.setEnabled(true);
    }

    @Override
    public void onUserRegistered() {
        showRegisteredState();
    }

    @Override
    public void onUserRegistrationStarted() {
        // Pending registration: the field stays visible but locked, confirm turns into cancel, and
        // the function button stays off until the registry reports the result.
        statusText.setText(Html.fromHtml(getString(R.string.assistant_status_text_register_user_hint)));
        confirmButton.setEnabled(true);
        confirmButton.setText(R.string.assistant_cancel_button);
        functionButton.setEnabled(false);
        emailField.setEnabled(false);
        emailField.setVisibility(View.VISIBLE);
    }

    @Override
    public void onUserUnregistered() {
        showUnregisteredState();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.confirm_button:
                // The listener is removed first so no callbacks arrive after leaving. Leaving
                // while unregistered, including while pending, sends an unregister for this app
                // id.
                assistantRegistry.removeUserListener(this, AppUtils.getOrCreateAppId(getActivity()));
                if (!registered) {
                    assistantRegistry.unregisterUser(AppUtils.getOrCreateAppId(getActivity()));
                }
                getActivity().finish();
                break;
            case R.id.function_button:
                if (registered) {
                    assistantRegistry.unregisterUser(AppUtils.getOrCreateAppId(getActivity()));
                    // Only unregistering disables the buttons here; submitEmail does its own
                    // disabling, and only for a non-empty address.
                    setButtonsEnabled(false);
                } else {
                    submitEmail();
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context themedContext = new ContextThemeWrapper(getActivity(), R.style.theme_dialog_remote);
        inflater = inflater.cloneInContext(themedContext);

        View view = inflater.inflate(R.layout.assistant_register_user_fragment, container, false);
        functionButton = (Button) view.findViewById(R.id.function_button);
        functionButton.setOnClickListener(this);
        confirmButton = (Button) view.findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(this);
        emailField = (EditText) view.findViewById(R.id.register_user_email);
        emailField.addTextChangedListener(this);
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Next action only hides the keyboard and consumes the event; it does not
                // submit the address.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    AppUtils.hideKeyboard(getActivity(), emailField);
                    return true;
                } else {
                    return false;
                }
            }
        });
        statusText = (TextSwitcher) view.findViewById(R.id.status_text);
        assistantRegistry = ((RemoteApplication)getActivity().getApplication()).getAssistantRegistry();
        setButtonsEnabled(false);
        ((TextView)view.findViewById(R.id.dialog_title)).setText(R.string.assistant_register_smart_home_skill_title);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((FragmentScreenActivity)getActivity()).setBackPressBlocked(AppUtils.isNetworkAvailable(getActivity()));
        assistantRegistry.addUserListener(this, AppUtils.getOrCreateAppId(getActivity()));
    }

    @Override
    public void onStop() {
        super.onStop();
        assistantRegistry.removeUserListener(this, AppUtils.getOrCreateAppId(getActivity()));
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    private void submitEmail() {
        AppUtils.hideKeyboard(getActivity(), emailField);
        String email = emailField.getText().toString();
        // An empty address does nothing, leaving the field, buttons and registry untouched.
        // Otherwise the field and both buttons stay off until a user callback redraws the state.
        if (!TextUtils.isEmpty(email)) {
            emailField.setEnabled(false);
            assistantRegistry.startUserRegistration(email, AppUtils.getOrCreateAppId(getActivity()));
            setButtonsEnabled(false);
        }
    }
}
