/*
 * Presents the input source buttons (four HDMI ports, TV, PC, component, external) and a
 * source-list button; a tap sends the matching command through the RemoteController and then
 * finishes the host activity. A long press on a source button opens SourceButtonConfigDialog to
 * rename it: the label is saved in the default SharedPreferences under the button's id as a
 * string, and bindSourceButtons reads those keys back on the next view creation, falling back to
 * the string resource. Each button's tag holds the default label, which the dialog shows as its
 * title. The dialog finds its button again through the target fragment and its request code.
 */
package com.draviria.remote.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.draviria.remote.RemoteApplication;
import com.draviria.remote.ads.AdPlacement;
import com.draviria.remote.phone.R;
import com.draviria.remote.service.HdmiPort;
import com.draviria.remote.service.InputSource;
import com.draviria.remote.service.RemoteController;

/**
 * Fragment responsible for source input selection.
 */
public class SourceSelectionFragment extends AdBannerFragment implements OnClickListener, OnLongClickListener {

    /**
     * Service from the application, set in onCreateView and used by onClick.
     */
    private RemoteController remoteController;

    /**
     * Replaced in onAttach by the application context; used for preferences and to reach
     * RemoteApplication.
     */
    private Context context;

    public SourceSelectionFragment() {

    }

    public SourceSelectionFragment(Context context) {
        this.context = context;
    }

    /**
     * Wires click and long-click to this fragment for each of the eight source buttons and sets
     * its label to the stored custom text, or the default string when none is stored. The default
     * string also goes into the tag, so the config dialog can title itself with it after a rename.
     */
    private void bindSourceButtons(View view) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // the preference keys are the button ids under which SourceButtonConfigDialog stores the custom text
        Button hdmi1 = (Button) view.findViewById(R.id.source_hdmi1);
        hdmi1.setOnClickListener(this);
        hdmi1.setOnLongClickListener(this);
        // getString falls back only when the key is absent, so a saved empty text gives an empty
        // label.
        hdmi1.setText(preferences.getString("2131296688", getString(R.string.source_hdmi1)));
        hdmi1.setTag(getString(R.string.source_hdmi1));

        Button hdmi2 = (Button) view.findViewById(R.id.source_hdmi2);
        hdmi2.setOnClickListener(this);
        hdmi2.setOnLongClickListener(this);
        hdmi2.setText(preferences.getString("2131296689", getString(R.string.source_hdmi2)));
        hdmi2.setTag(getString(R.string.source_hdmi2));

        Button hdmi3 = (Button) view.findViewById(R.id.source_hdmi3);
        hdmi3.setOnClickListener(this);
        hdmi3.setOnLongClickListener(this);
        hdmi3.setText(preferences.getString("2131296690", getString(R.string.source_hdmi3)));
        hdmi3.setTag(getString(R.string.source_hdmi3));

        Button hdmi4 = (Button) view.findViewById(R.id.source_hdmi4);
        hdmi4.setOnClickListener(this);
        hdmi4.setOnLongClickListener(this);
        hdmi4.setText(preferences.getString("2131296691", getString(R.string.source_hdmi4)));
        hdmi4.setTag(getString(R.string.source_hdmi4));

        Button tv = (Button) view.findViewById(R.id.source_tv);
        tv.setOnClickListener(this);
        tv.setOnLongClickListener(this);
        tv.setText(preferences.getString("2131296695", getString(R.string.source_tv)));
        tv.setTag(getString(R.string.source_tv));

        Button pc = (Button) view.findViewById(R.id.source_pc);
        pc.setOnClickListener(this);
        pc.setOnLongClickListener(this);
        pc.setText(preferences.getString("2131296693", getString(R.string.source_pc)));
        pc.setTag(getString(R.string.source_pc));

        Button comp = (Button) view.findViewById(R.id.source_comp);
        comp.setOnClickListener(this);
        comp.setOnLongClickListener(this);
        comp.setText(preferences.getString("2131296686", getString(R.string.source_comp)));
        comp.setTag(getString(R.string.source_comp));

        Button ext = (Button) view.findViewById(R.id.source_ext);
        ext.setOnClickListener(this);
        ext.setOnLongClickListener(this);
        ext.setText(preferences.getString("2131296687", getString(R.string.source_ext)));
        ext.setTag(getString(R.string.source_ext));
    }

    /**
     * Hands the button to the dialog directly and also through the target fragment and request
     * code.
     */
    private void showButtonConfigDialog(Button button) {
        DialogFragment dialog = new SourceButtonConfigDialog(button);
        // The target keeps the button's id, so a recreated dialog finds the button again.
        dialog.setTargetFragment(this, button.getId());
        // Frameless dialog styled with the app's DialogTheme.
        dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTheme);
        dialog.show(getFragmentManager(), "SOURCE_BUTTON_CONFIG_DIALOG");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity.getApplicationContext();
    }

    @Override
    public void onClick(View view) {
        // COMPONENT, EXT, PC and TV go through selectSource, while the HDMI ports go through
        // selectHdmiInput.
        switch (view.getId()) {
            case R.id.source_comp:
                remoteController.selectSource(InputSource.COMPONENT);
                break;
            case R.id.source_ext:
                remoteController.selectSource(InputSource.EXT1);
                break;
            case R.id.source_hdmi1:
                remoteController.selectHdmiInput(HdmiPort.HDMI1);
                break;
            case R.id.source_hdmi2:
                remoteController.selectHdmiInput(HdmiPort.HDMI2);
                break;
            case R.id.source_hdmi3:
                remoteController.selectHdmiInput(HdmiPort.HDMI3);
                break;
            case R.id.source_hdmi4:
                remoteController.selectHdmiInput(HdmiPort.HDMI4);
                break;
            // The source list button sends the plain source command instead of picking a specific
            // input.
            case R.id.source_list_button:
                remoteController.source();
                break;
            case R.id.source_pc:
                remoteController.selectSource(InputSource.PC);
                break;
            case R.id.source_tv:
                remoteController.selectSource(InputSource.TV);
                break;
            default:
                break;
        }

        // Every click, including ids not in the switch, finishes the host activity, closing the
        // source screen after the command is sent.
        getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.source_fragment, container, false);

		 /* set dialog frame title */
        ((TextView) view.findViewById(R.id.dialog_title)).setText(R.string.main_control_panel_source);

        /* get the remote controller */
        remoteController = ((RemoteApplication) context.getApplicationContext()).getService();

        /* initialize the buttons */
        bindSourceButtons(view);

        /* bind source list button */
        Button button = (Button) view.findViewById(R.id.source_list_button);
        // The source list button gets a click listener only, so a long press on it opens no rename
        // dialog.
        button.setOnClickListener(this);

		/* load the banner */
        loadBanner(view, AdPlacement.SOURCE_SCREEN_BANNER);

        return view;
    }

    @Override
    public boolean onLongClick(View view) {
        // Only the eight source buttons register this listener, so the cast to Button holds.
        showButtonConfigDialog((Button) view);

        // True consumes the long press, so the click does not also switch the input and close
        // the screen under the dialog.
        return true;
    }

    /**
     * Dialog with a text field prefilled with the button's current label; confirm saves and
     * applies the text, reject just dismisses.
     */
    public static class SourceButtonConfigDialog extends DialogFragment implements OnClickListener {
        private EditText textInput;

        /**
         * Button being renamed; null when the system recreated the dialog through the no-argument
         * constructor, and then looked up again in onCreateView.
         */
        private Button button;

        public SourceButtonConfigDialog() {

        }

        public SourceButtonConfigDialog(Button button) {
            this.button = button;
        }

        /**
         * Stores the text under the button's id, updates the visible label at once, commits, then
         * dismisses.
         */
        private void saveButtonText() {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            Editor editor = preferences.edit();

            String text = textInput.getText().toString();

            // Concatenating with an empty string turns the int id into its decimal string, the key
            // form bindSourceButtons reads.
            editor.putString(button.getId() + "", text);
            button.setText(text);

            // commit writes synchronously on the calling thread; its boolean result is not
            // checked.
            editor.commit();

            dismiss();
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.source_button_config_confirm_button:
                    saveButtonText();
                    break;
                case R.id.source_button_config_reject_button:
                    dismiss();
                    break;
                default:
                    break;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
           /* inflate the view */
            View view = inflater.inflate(R.layout.source_button_config_fragment, container, false);

            /* a dialog recreated by the system has no button yet */
            if (button == null) {
                // The request code set in showButtonConfigDialog is the button's id, so it is
                // looked up in the target fragment's view, which must exist at that point.
                button = (Button) getTargetFragment().getView().findViewById(getTargetRequestCode());
            }

            /* set the title of the dialog */
            ((TextView) view.findViewById(R.id.dialog_title)).setText((String) button.getTag());

            /* get the text input field */
            textInput = (EditText) view.findViewById(R.id.source_button_text);
            // Prefills with the current label, custom or default.
            textInput.setText(button.getText());

            /* bind the cancel and the confirm button */
            view.findViewById(R.id.source_button_config_confirm_button).setOnClickListener(this);
            view.findViewById(R.id.source_button_config_reject_button).setOnClickListener(this);

            return view;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Dims what lies behind the frameless dialog to 0.6; the dim amount takes effect only
            // with FLAG_DIM_BEHIND set.
            getDialog().getWindow().getAttributes().dimAmount = 0.6f;
            getDialog().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }
}
