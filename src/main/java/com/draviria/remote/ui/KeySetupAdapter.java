/*
 * Turns a list of key commands into rows for choosing which device category each remote key is
 * sent to. A command with a non-zero sectionTitleId becomes a header row. Any other command
 * becomes a key row: a button showing the key plus four radio buttons for TV, cable box, hi-fi and
 * media. Each radio is enabled only when the IR cache holds an enabled configuration for that
 * category that has the key. The checked radio comes from the selections map, and a radio change
 * writes back into that same map, which getSelections returns to the caller.
 */
package com.draviria.remote.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.draviria.remote.phone.R;
import com.draviria.remote.BaseApplication;
import com.draviria.remote.infrared.setup.IrCache;
import com.draviria.remote.infrared.setup.RemoteConfiguration;
import com.draviria.remote.tv.DeviceCategory;
import com.draviria.remote.tv.RemoteKey;
import com.draviria.remote.tv.RemoteKeyGroups;
import com.draviria.remote.ui.views.CustomRadioButtonLayout;

import java.util.HashMap;
import java.util.List;

/**
 * This class is the list adapter for the IR key setup screen.
 */
public class KeySetupAdapter extends ArrayAdapter<RemoteKeyGroups.KeyCommand> {
    private final Context context;
    /**
     * The same list handed to the superclass. getView reads rows from it directly.
     */
    private List<RemoteKeyGroups.KeyCommand> items;
    /**
     * Maps each key to its chosen category. The map passed in is kept by reference, not copied, so
     * changes from putSelection are seen by whoever passed it, until setSelections swaps in
     * another map.
     */
    private HashMap<RemoteKey, DeviceCategory> selections;
    /**
     * Source of each category's IR configuration, queried for every key row through
     * isDeviceSupported.
     */
    private IrCache irCodeRepository;

    public KeySetupAdapter(Context context, int textViewResourceId,
            List<RemoteKeyGroups.KeyCommand> objects, HashMap<RemoteKey, DeviceCategory> selections) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.items = objects;
        this.selections = selections;

        // The application context must be a BaseApplication whose provider is an IrCache, or the
        // casts fail.
        this.irCodeRepository = (IrCache) ((BaseApplication) this.context.getApplicationContext())
                .getIrControl().getProvider();
    }

    /**
     * A later choice for the same key replaces the earlier one.
     */
    private void putSelection(RemoteKey key, DeviceCategory deviceCategory) {
        selections.put(key, deviceCategory);
    }

    /**
     * Checks the radio that matches the category, but only if that radio is enabled. A disabled
     * radio stays unchecked, so a key whose TV fallback radio is disabled shows no checked radio.
     * A category outside the four cases checks nothing.
     */
    private void checkRadioForDevice(KeySetupViewHolder viewHolder,
            DeviceCategory category) {
        RadioButton radio = null;
        switch (category) {
            case TV:
                radio = viewHolder.tvRadio;
                break;
            case CABLE_BOX:
                radio = viewHolder.cableRadio;
                break;
            case HIFI:
                radio = viewHolder.hifiRadio;
                break;
            case MEDIA:
                radio = viewHolder.mediaRadio;
                break;
        }

        if (radio != null && radio.isEnabled()) {
            radio.setChecked(true);
        }
    }

    /**
     * Sets the enabled state of the radio buttons for a key. A radio is disabled
     * when its device does not support this key.
     */
    private void updateRadioEnabledState(KeySetupViewHolder viewHolder,
            RemoteKey remoteKey) {
        // This has to run before checkRadioForDevice, which relies on these enabled states to
        // leave a disabled radio unchecked.
        viewHolder.tvRadio.setEnabled(isDeviceSupported(DeviceCategory.TV, remoteKey));
        viewHolder.cableRadio.setEnabled(isDeviceSupported(DeviceCategory.CABLE_BOX,
                remoteKey));
        viewHolder.hifiRadio.setEnabled(isDeviceSupported(DeviceCategory.HIFI, remoteKey));
        viewHolder.mediaRadio.setEnabled(isDeviceSupported(DeviceCategory.MEDIA, remoteKey));
    }

    /**
     * Returns whether the device is enabled and supports the remote key.
     *
     * @param deviceCategory
     *        the device category
     * @param remoteKey
     *        the remote key to verify support for
     *
     * @return
     *         if the device category supports the remote key
     */
    private boolean isDeviceSupported(DeviceCategory deviceCategory, RemoteKey remoteKey) {
        // A category with no stored configuration counts as unsupported for every key.
        RemoteConfiguration config = irCodeRepository.getDevice(deviceCategory);
        return config != null && config.isEnabled() && config.hasKey(remoteKey);
    }

    /**
     * Creates a new row view with the cached views for reuse.
     *
     * @return
     *         new row view
     */
    private View createRowView() {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.list_item_ir_key_setup, null);
        // The holder caches the row's child views, so a recycled row skips the findViewById
        // lookups.
        KeySetupViewHolder viewHolder = new KeySetupViewHolder();

        viewHolder.sectionPanel = rowView.findViewById(R.id.section_panel);
        viewHolder.buttonPanel = rowView.findViewById(R.id.button_panel);
        viewHolder.sectionTitle = (TextView) rowView.findViewById(R.id.section_title);
        viewHolder.checkboxPanel = (CustomRadioButtonLayout) rowView
                .findViewById(R.id.checkbox_panel);
        viewHolder.tvRadio = (RadioButton) rowView.findViewById(R.id.radio_tv);
        viewHolder.cableRadio = (RadioButton) rowView.findViewById(R.id.radio_cable);
        viewHolder.hifiRadio = (RadioButton) rowView.findViewById(R.id.radio_hifi);
        viewHolder.mediaRadio = (RadioButton) rowView.findViewById(R.id.radio_media);
        viewHolder.keyImageButton = (ImageButton) rowView.findViewById(R.id.key_image_button);
        viewHolder.keyStringButton = (Button) rowView.findViewById(R.id.key_string_button);

        // store the holder with the view.
        rowView.setTag(viewHolder);
        return rowView;
    }

    public HashMap<RemoteKey, DeviceCategory> getSelections() {
        return selections;
    }

    /**
     * Updates the selections and refreshes the view.
     */
    public void setSelections(HashMap<RemoteKey, DeviceCategory> selections) {
        this.selections = selections;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {
        if (rowView == null) {
            rowView = createRowView();
        }

        // Recycled rows carry the holder that createRowView stored in the view tag. The radio
        // panel's listeners and selection are cleared before the row is bound to this position's
        // command.
        KeySetupViewHolder viewHolder = (KeySetupViewHolder) rowView.getTag();
        final RemoteKeyGroups.KeyCommand command = items.get(position);

        viewHolder.checkboxPanel.clearListeners();
        viewHolder.checkboxPanel.clearSelection();

        // A non-zero sectionTitleId marks a section header row. It goes to setText(int), so it must
        // be a string resource id.
        if (command.sectionTitleId != 0) {
            viewHolder.sectionPanel.setVisibility(View.VISIBLE);
            viewHolder.buttonPanel.setVisibility(View.GONE);
            viewHolder.sectionTitle.setText(command.sectionTitleId);
        } else {
            viewHolder.sectionPanel.setVisibility(View.GONE);
            viewHolder.buttonPanel.setVisibility(View.VISIBLE);

            final RemoteKey key = command.key;
            updateRadioEnabledState(viewHolder, key);

            // The stored category is shown only while that device supports the key; otherwise TV
            // is checked. For example, a key stored as HIFI while the hi-fi configuration is
            // disabled shows TV checked, yet the map keeps HIFI until a radio changes.
            DeviceCategory device = selections.get(key);
            checkRadioForDevice(viewHolder,
                    isDeviceSupported(device, key) ? device : DeviceCategory.TV);

            // Update the selections if the listener catches any changes.
            viewHolder.checkboxPanel.addListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The listener is added only after the initial radio has been checked, so that
                    // programmatic check is not written back. The checked button's id picks the
                    // category, and any id other than cable, hi-fi or media maps to TV.
                    final int id = buttonView.getId();
                    DeviceCategory selection = id == R.id.radio_cable
                            ? DeviceCategory.CABLE_BOX
                            : id == R.id.radio_hifi
                                    ? DeviceCategory.HIFI
                                    : id == R.id.radio_media
                                            ? DeviceCategory.MEDIA
                                            : DeviceCategory.TV;
                    putSelection(key, selection);
                }
            });

            // An icon takes precedence. A non-zero icon resource shows the image button. Otherwise
            // the text button shows the label resource, or the enum constant's name when the key
            // has no label either.
            int resource = key.getIconRes();
            if (resource != 0) {
                viewHolder.keyStringButton.setVisibility(View.GONE);
                viewHolder.keyImageButton.setVisibility(View.VISIBLE);
                viewHolder.keyImageButton.setImageResource(resource);
            } else {
                resource = key.getLabelRes();
                viewHolder.keyImageButton.setVisibility(View.GONE);
                viewHolder.keyStringButton.setVisibility(View.VISIBLE);

                if (resource != 0) {
                    viewHolder.keyStringButton.setText(context.getString(resource));
                } else {
                    viewHolder.keyStringButton.setText(key.name());
                }
            }
        }

        return rowView;
    }

    /**
     * Holds the views of a row for reuse.
     */
    private static class KeySetupViewHolder {
        /**
         * These two panels are toggled so that only one of them shows per row: the header or the
         * key controls.
         */
        View sectionPanel;
        View buttonPanel;

        TextView sectionTitle;

        CustomRadioButtonLayout checkboxPanel;
        RadioButton tvRadio;
        RadioButton cableRadio;
        RadioButton hifiRadio;
        RadioButton mediaRadio;

        ImageButton keyImageButton;
        Button keyStringButton;
    }
}
