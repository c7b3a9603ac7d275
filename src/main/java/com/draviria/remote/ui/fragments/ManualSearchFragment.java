/*
 * Manual-entry page of the TV discovery pager. When the connect button's click arrives, the typed
 * text is checked against Android's IP_ADDRESS pattern. A valid address disables the target
 * TvDiscoveryFragment's connect button and hands the address to its connectToIp; an invalid one
 * re-enables the button and shows ErrorDialog. The target fragment must be a TvDiscoveryFragment
 * set with setTargetFragment, or the casts fail. This class attaches its click listener to no view
 * itself, so it reacts only when the connect button's click is passed to onClick.
 */
package com.draviria.remote.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.draviria.remote.phone.R;

import java.util.regex.Matcher;

/**
 * Asks the user for a valid IP address.
 */
public class ManualSearchFragment extends Fragment implements OnClickListener {

    private EditText addressEdit;

    private void showErrorDialog() {
        new ErrorDialog().show(getFragmentManager(), "ERROR_DIALOG");
    }

    private boolean isValidIpAddress(String address) {
        // matches() needs the whole string to fit the pattern, so an empty field, surrounding
        // spaces or any trailing text all count as invalid.
        Matcher match = Patterns.IP_ADDRESS.matcher(address);
        return match.matches();
    }

    private void submitAddress() {
        String address = addressEdit.getText().toString();
        // The button stays disabled until the discovery fragment enables it again on a connect, an
        // abort or a devices-found callback.
        if (isValidIpAddress(address)) {
            ((TvDiscoveryFragment) getTargetFragment()).setConnectEnabled(false);
            ((TvDiscoveryFragment) getTargetFragment()).connectToIp(address);
        } else {
            ((TvDiscoveryFragment) getTargetFragment()).setConnectEnabled(true);
            showErrorDialog();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the connect button's id is handled; clicks from any other view are ignored.
        if (v.getId() == R.id.tv_connection_function_button) {
            submitAddress();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tv_discovery_manual_search_fragment, container, false);
        addressEdit = (EditText) rootView.findViewById(R.id.tv_connection_manual_serach_ip_edit_text);
        return rootView;
    }

    /**
     * Title-less themed dialog whose OK button cancels it; the cancel button of the shared dialog
     * layout is hidden, leaving OK as the only choice.
     */
    public static class ErrorDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Dialog dialog = new Dialog(getActivity(), R.style.DialogTheme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.custom_dialog_layout, null);
            ((TextView) rootView.findViewById(R.id.dialog_title)).setText(R.string.tv_connection_manual_error_dialog_title);
            ((TextView) rootView.findViewById(R.id.dialog_message)).setText(R.string.tv_connection_manual_error_dialog_text);
            rootView.findViewById(R.id.dialog_cancel_button).setVisibility(View.GONE);

            Button okButton = (Button) rootView.findViewById(R.id.dialog_confirm_button);
            okButton.setText(R.string.tv_connection_manual_error_dialog_button);
            okButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

            dialog.setContentView(rootView);
            return dialog;
        }
    }
}
