/*
 * Shows external IR devices as grid cells by reusing all of ExternalIrDeviceListAdapter's binding
 * and only overriding getItemLayoutId, which the parent's getView calls whenever it inflates a new
 * cell.
 */
package com.draviria.remote.ui;

import android.content.Context;

import com.draviria.remote.infrared.device.DeviceManager;
import com.draviria.remote.infrared.device.IrDevice;
import com.draviria.remote.phone.R;

import java.util.ArrayList;

/**
 * Grid adapter to represent external IR devices as grid-elements in the UI.
 */
public class ExternalIrDeviceGridAdapter extends ExternalIrDeviceListAdapter {

    public ExternalIrDeviceGridAdapter(Context context, ArrayList<IrDevice> irDevices, DeviceManager deviceStateFormatter) {
        super(context, irDevices, deviceStateFormatter);
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.external_ir_device_grid_item;
    }
}
