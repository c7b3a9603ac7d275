/*
 * Shows the number pad with a text field. Digit keys, previous channel and teletext go straight to
 * the RemoteController, while the send and clear buttons act on the EditText. onCreateView finds
 * the text field before bindKeys runs, and bindKeys keeps the send and clear buttons so
 * updateEnabledState can later switch them together with the field. Text input is turned off when
 * the controller's device is infra-red and turned on otherwise, also when there is no device.
 * Controller failures in onClick are caught and answered by fetching a new controller from
 * RemoteApplication.
 */
package com.draviria.remote.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;

import com.draviria.remote.RemoteApplication;
import com.draviria.remote.device.Device;
import com.draviria.remote.phone.R;
import com.draviria.remote.service.RemoteController;

public class NumControlFragment extends Fragment implements OnClickListener {

    private Context context;

    private RemoteController remoteService;

    /**
     * Set in onCreateView; it stays null until the view exists, and updateEnabledState checks for
     * that.
     */
    private EditText textInput;

    /**
     * Kept with clearButton so updateEnabledState can reach both after inflation.
     */
    private View sendButton;

    private View clearButton;

    /**
     * Used when the system recreates the fragment; onAttach then sets context and remoteService.
     */
    public NumControlFragment()
    {
    }

    /**
     * Fills context and controller here; onAttach sets both again from the attaching activity.
     */
    public NumControlFragment(Context context) {
        this.context = context;
        remoteService = ((RemoteApplication) context.getApplicationContext()).getService();
    }

    private void bindKeys(View v) {
        v.findViewById(R.id.channel_key0).setOnClickListener(this);
        v.findViewById(R.id.channel_key1).setOnClickListener(this);
        v.findViewById(R.id.channel_key2).setOnClickListener(this);
        v.findViewById(R.id.channel_key3).setOnClickListener(this);
        v.findViewById(R.id.channel_key4).setOnClickListener(this);
        v.findViewById(R.id.channel_key5).setOnClickListener(this);
        v.findViewById(R.id.channel_key6).setOnClickListener(this);
        v.findViewById(R.id.channel_key7).setOnClickListener(this);
        v.findViewById(R.id.channel_key8).setOnClickListener(this);
        v.findViewById(R.id.channel_key9).setOnClickListener(this);
        v.findViewById(R.id.channel_key_pre_ch).setOnClickListener(this);
        v.findViewById(R.id.channel_key_txt).setOnClickListener(this);
        sendButton = v.findViewById(R.id.button_send_text);
        sendButton.setOnClickListener(this);
        clearButton = v.findViewById(R.id.button_clear_text);
        clearButton.setOnClickListener(this);
    }

    /**
     * An empty field sends nothing. The field is not cleared after sending, so the same text can
     * be sent again. A failed send fetches a new controller but does not retry.
     */
    private void sendText() {
        String text = textInput.getText().toString();
        if (!TextUtils.isEmpty(text)) {
            try {
                remoteService.sendText(text);
            } catch (Exception e) {
                remoteService = ((RemoteApplication) context.getApplicationContext()).getService();
            }
        }
    }

    private void clearText() {
        textInput.setText("");
    }

    /**
     * A null device counts as usable, so only a known infra-red device turns text input off.
     */
    private boolean canUseTextInput() {
        Device device = remoteService.getDevice();
        if (device != null && device.isInfraRedDevice()) {
            return false;
        }
        return true;
    }

    /**
     * Each view is null-checked, so a call before onCreateView changes nothing. canUseTextInput is
     * asked separately for each of the three views.
     */
    public void updateEnabledState() {
        if (textInput != null) {
            textInput.setEnabled(canUseTextInput());
        }
        if (sendButton != null) {
            sendButton.setEnabled(canUseTextInput());
        }
        if (clearButton != null) {
            clearButton.setEnabled(canUseTextInput());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        try {
            // -1 means no digit. Only keys 0 to 9 change it, so the single sendDigitKey call below
            // serves all ten keys.
            int digit = -1;
            final int id = v.getId();
            switch (id) {
            case R.id.channel_key_txt:
                remoteService.ttxMix();
                break;
            case R.id.channel_key_pre_ch:
                remoteService.preChannel();
                break;
            case R.id.channel_key0:
                digit = 0;
                break;
            case R.id.channel_key1:
                digit = 1;
                break;
            case R.id.channel_key2:
                digit = 2;
                break;
            case R.id.channel_key3:
                digit = 3;
                break;
            case R.id.channel_key4:
                digit = 4;
                break;
            case R.id.channel_key5:
                digit = 5;
                break;
            case R.id.channel_key6:
                digit = 6;
                break;
            case R.id.channel_key7:
                digit = 7;
                break;
            case R.id.channel_key8:
                digit = 8;
                break;
            case R.id.channel_key9:
                digit = 9;
                break;
            case R.id.button_send_text:
                // Send and clear leave digit at -1, so no digit key is sent for them.
                sendText();
                break;
            case R.id.button_clear_text:
                clearText();
                break;
            default:
                // Do nothing
            }
            // sendDigitKey runs inside the try, so its failures are caught like the other keys'.
            if (digit != -1) {
                remoteService.sendDigitKey(digit);
            }
        } catch (Exception e) {
            // Without a context the old controller stays until onAttach replaces it.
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
        View layout = inflater.inflate(R.layout.num_control_pad, container, false);
        // textInput is found here, before bindKeys makes send and clear clickable, because
        // sendText and clearText read it.
        textInput = (EditText) layout.findViewById(R.id.smart_edit_text);
        bindKeys(layout);
        return layout;
    }
}
