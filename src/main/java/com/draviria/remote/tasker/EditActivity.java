/*
 * Edit screen for a Locale plug-in setting. Three radio buttons choose between a channel number, a
 * source and a command, and OK returns a bundle encoding that choice together with a short blurb.
 * The choice is stored as a TaskerCommand ordinal: source spinner positions map to the first
 * constants, and command spinner positions map to the ones after them, in order. onCreate restores
 * an earlier bundle into the matching control, and onClick keeps the mode and the enabled controls
 * in step.
 */
package com.draviria.remote.tasker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.draviria.remote.phone.R;
import com.draviria.remote.analytics.AnalyticsTracker;
import com.draviria.remote.ui.StringSpinnerAdapter;

public final class EditActivity extends Activity implements View.OnClickListener {

    /**
     * The current choice; onCreate starts it as MODE_CHANNEL, and it decides which control
     * buildResult and the blurb read.
     */
    private EditMode mode;
    private Spinner commandSpinner;
    private Spinner sourceSpinner;
    private EditText channelText;
    private RadioButton commandRadio;
    private RadioButton sourceRadio;
    private RadioButton channelRadio;

    /**
     * A source is stored as its spinner position. A command is offset by the number of source
     * entries: with 8 source entries, command position 1 gives ordinal 9, TV_COMMAND_MUTE. A
     * channel stores the typed text as data.
     */
    private Bundle buildResult() {
        Bundle result = new Bundle();
        int commandId;
        switch (mode) {
            case MODE_SOURCE:
                commandId = sourceSpinner.getSelectedItemPosition();
                result = TaskerBundles.createBundle(this, TaskerCommand.values()[commandId], null);
                break;
            case MODE_CHANNEL:
                // An empty channel text leaves COMMAND_DATA out of the bundle, and hasCommand then
                // rejects that bundle for the channel command.
                result = TaskerBundles.createBundle(this, TaskerCommand.TV_COMMAND_CHANNEL, getSelectedValue());
                break;
            case MODE_COMMAND:
                commandId = sourceSpinner.getAdapter().getCount() + commandSpinner.getSelectedItemPosition();
                result = TaskerBundles.createBundle(this, TaskerCommand.values()[commandId], null);
                break;
            default:
                // do nothing.
                break;
        }
        return result;
    }

    private void setMode(EditMode mode) {
        this.mode = mode;
    }

    /**
     * Ordinals below the source entry count are sources and the rest are commands; channel is
     * checked before this is called.
     */
    private boolean isSourceIndex(int index) {
        return index < sourceSpinner.getAdapter().getCount();
    }

    private String getPrefix() {
        int res = 0;
        switch (mode) {
            case MODE_COMMAND:
                res = R.string.tasker_plugin_prefix_command;
                break;
            case MODE_SOURCE:
                res = R.string.tasker_plugin_prefix_source;
                break;
            case MODE_CHANNEL:
                res = R.string.tasker_plugin_prefix_channel;
                break;
            default:
        }
        return res != 0 ? getString(res) : null;
    }

    /**
     * A spinner's display text is used only for the blurb, while for a channel the typed text also
     * becomes the bundle's data.
     */
    private String getSelectedValue() {
        String result = null;
        switch (mode) {
            case MODE_COMMAND:
                result = (String) commandSpinner.getSelectedItem();
                break;
            case MODE_SOURCE:
                result = (String) sourceSpinner.getSelectedItem();
                break;
            case MODE_CHANNEL:
                result = channelText.getText().toString();
                break;
            default:
        }
        return result;
    }

    @Override
    public void onClick(final View v) {
        int id = v.getId();
        // Each radio button switches the mode and enables only the control that mode reads.
        if (id == R.id.tasker_plugin_channel_radio_button) {
            setMode(EditMode.MODE_CHANNEL);
            commandSpinner.setEnabled(false);
            sourceSpinner.setEnabled(false);
            channelText.setEnabled(true);
        } else if (id == R.id.tasker_plugin_source_radio_button) {
            setMode(EditMode.MODE_SOURCE);
            commandSpinner.setEnabled(false);
            sourceSpinner.setEnabled(true);
            channelText.setEnabled(false);
        } else if (id == R.id.tasker_plugin_command_radio_button) {
            setMode(EditMode.MODE_COMMAND);
            commandSpinner.setEnabled(true);
            sourceSpinner.setEnabled(false);
            channelText.setEnabled(false);
        } else if (id == R.id.tasker_plugin_cancel_button) {
            // Cancel returns RESULT_CANCELED with no bundle.
            setResult(RESULT_CANCELED, new Intent());
            finish();
        } else if (id == R.id.tasker_plugin_ok_button) {
            final Intent resultIntent = new Intent();

            // BUNDLE carries the encoded command, and BLURB is the mode prefix and the selected
            // value joined by a space.
            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", buildResult());

            final String message = getPrefix() + " " + getSelectedValue();
            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", message);

            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The bundle saved earlier for this setting, or null when the intent has none; it is read
        // only on first creation.
        final Bundle forwardBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

        // Set up the UI
        setContentView(R.layout.tasker_edit_plugin_layout);
        channelRadio = (RadioButton) findViewById(R.id.tasker_plugin_channel_radio_button);
        // The channel mode is the starting mode, and both spinners are disabled below to match it.
        setMode(EditMode.MODE_CHANNEL);
        channelRadio.setOnClickListener(this);
        channelText = (EditText) findViewById(R.id.tasker_plugin_channel_textfield);

        commandRadio = (RadioButton) findViewById(R.id.tasker_plugin_command_radio_button);
        commandRadio.setOnClickListener(this);
        commandSpinner = (Spinner) findViewById(R.id.tasker_plugin_command_spinner);
        final ArrayAdapter<String> commandAdapter = new StringSpinnerAdapter(this,
                0, getResources().getStringArray(R.array.tasker_commands));
        commandAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        commandSpinner.setAdapter(commandAdapter);
        commandSpinner.setEnabled(false);

        sourceRadio = (RadioButton) findViewById(R.id.tasker_plugin_source_radio_button);
        sourceRadio.setOnClickListener(this);
        sourceSpinner = (Spinner) findViewById(R.id.tasker_plugin_source_spinner);
        final ArrayAdapter<String> sourceAdapter = new StringSpinnerAdapter(this,
                0, getResources().getStringArray(R.array.tasker_sources));
        sourceAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        sourceSpinner.setAdapter(sourceAdapter);
        sourceSpinner.setEnabled(false);

        final View cancelButton = findViewById(R.id.tasker_plugin_cancel_button);
        // The buttons are optional in the layout, so a button gets the listener only if it is
        // present.
        if (null != cancelButton) {
            cancelButton.setOnClickListener(this);
        }

        final View okButton = findViewById(R.id.tasker_plugin_ok_button);
        if (null != okButton) {
            okButton.setOnClickListener(this);
        }

        // Set initial data if given in a forwardBundle
        if (null == savedInstanceState && TaskerBundles.hasCommand(forwardBundle)) {
            final int commandId = forwardBundle.getInt("com.draviria.remote.extra.COMMAND_ID");
            if (TaskerCommand.TV_COMMAND_CHANNEL.ordinal() == commandId) {
                // A channel bundle only refills the text, because the mode is already
                // MODE_CHANNEL.
                channelText.setText(forwardBundle.getString("com.draviria.remote.extra.COMMAND_DATA"));
            } else {
                Spinner selected;
                int position = commandId;
                if (isSourceIndex(commandId)) {
                    setMode(EditMode.MODE_SOURCE);
                    sourceRadio.setChecked(true);
                    commandSpinner.setEnabled(false);
                    sourceSpinner.setEnabled(true);
                    channelText.setEnabled(false);
                    selected = sourceSpinner;
                } else {
                    setMode(EditMode.MODE_COMMAND);
                    commandSpinner.setEnabled(true);
                    sourceSpinner.setEnabled(false);
                    channelText.setEnabled(false);
                    commandRadio.setChecked(true);
                    selected = commandSpinner;
                    // Turns a command ordinal back into a command spinner position by subtracting
                    // the source count, the reverse of buildResult: ordinal 9 with 8 sources
                    // selects position 1.
                    position = position - sourceSpinner.getAdapter().getCount();
                }
                selected.setSelection(position);
            }
        }

        AnalyticsTracker.logTaskerPlugInUsed();
    }

    private enum EditMode {
        MODE_CHANNEL, MODE_SOURCE, MODE_COMMAND
    }
}
