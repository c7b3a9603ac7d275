/*
 * Renders external IR devices as rows with an image, a name and a connection-state line. The state
 * line's text comes from the DeviceManager, and its colour follows the device's connecting or
 * connected flags. Inflation goes through the overridable getItemLayoutId, so a subclass can swap
 * the layout while keeping the same view IDs and binding. Rows are recycled through an
 * ExternalIrDeviceViewHolder tag.
 */
package com.draviria.remote.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviria.remote.infrared.device.DeviceManager;
import com.draviria.remote.infrared.device.IrDevice;
import com.draviria.remote.phone.R;

import java.util.ArrayList;

/**
 * List adapter to represent external IR devices as list-elements in the UI.
 */
public class ExternalIrDeviceListAdapter extends ArrayAdapter<IrDevice> {
    private ArrayList<IrDevice> devices = null;
    private Context context;
    private final DeviceManager deviceStateFormatter;

    public ExternalIrDeviceListAdapter(Context context, ArrayList<IrDevice> irDevices, DeviceManager deviceStateFormatter) {
        super(context, 0, irDevices);
        this.context = context;
        this.devices = irDevices;
        this.deviceStateFormatter = deviceStateFormatter;
    }

    /**
     * Called only when a new row is inflated. An overriding layout must contain
     * external_device_image, external_device_text and external_device_connection_state_text, or
     * findViewById leaves the holder fields null.
     */
    protected int getItemLayoutId() {
        return R.layout.external_ir_device_list_item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(getItemLayoutId(), null);
            ExternalIrDeviceViewHolder viewHolder = new ExternalIrDeviceViewHolder();
            viewHolder.image = (ImageView) convertView.findViewById(R.id.external_device_image);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.external_device_text);
            viewHolder.stateView = (TextView) convertView.findViewById(R.id.external_device_connection_state_text);
            convertView.setTag(viewHolder);
        }

        IrDevice device = this.devices.get(position);

        ExternalIrDeviceViewHolder viewHolder = (ExternalIrDeviceViewHolder) convertView.getTag();
        // getType is used as a drawable resource id, so it must name an image resource.
        viewHolder.image.setImageResource(device.getType());

        viewHolder.nameView.setText(device.getName());

        // getState returns a string resource id, which is resolved to text here.
        String formattedDeviceState = context.getString(deviceStateFormatter.getState(device));
        viewHolder.stateView.setText(formattedDeviceState);

        // Connecting is tested before connected, so a device reporting both gets the connecting
        // colour; any other state falls through to the not-connected colour.
        if (device.isConnecting()) {
            viewHolder.stateView.setTextColor(context.getResources().getColor(R.color.tv_connection_device_connecting));
        } else if (device.isConnected()) {
            viewHolder.stateView.setTextColor(context.getResources().getColor(R.color.tv_connection_device_connected));
        } else {
            viewHolder.stateView.setTextColor(context.getResources().getColor(R.color.tv_connection_device_not_connected));
        }

        return convertView;
    }

    static class ExternalIrDeviceViewHolder {
        ImageView image;
        TextView nameView;
        TextView stateView;
    }
}
