/*
 * Shows discovered devices in a list, one row per Device, with a title, an address line and the
 * description of the device's key mapping type. getView recycles rows through a DeviceViewHolder
 * tag. It picks the title and subtitle from the identifiers the device has: the host name when
 * present, otherwise the IP address.
 */
package com.draviria.remote.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draviria.remote.device.Device;
import com.draviria.remote.phone.R;

import java.util.List;

/**
 * The adapter for showing devices
 */
public class DeviceListAdapter extends ArrayAdapter<Device> {
    private final List<Device> mDevices;
    private final Context mContext;

    public DeviceListAdapter(Context context, int resource, List<Device> devices) {
        super(context, resource, devices);
        this.mDevices = devices;
        this.mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.device_list_element, null);
            DeviceViewHolder holder = new DeviceViewHolder();
            holder.hostNameView = (TextView) convertView.findViewById(R.id.device_list_host_name);
            holder.addressView = (TextView) convertView.findViewById(R.id.device_list_host_address);
            holder.typeView = (TextView) convertView.findViewById(R.id.device_type);
            convertView.setTag(holder);
        }
        Device device = this.mDevices.get(position);
        // A null or empty MAC becomes "", so the concatenation below never prints "null".
        String mac = device.getMacAddress();
        if (TextUtils.isEmpty(mac)) {
            mac = "";
        }

        String subTitle;
        String title;
        // With a host name, the subtitle joins IP and MAC with " / ", leaving a trailing " / "
        // when the MAC is empty. Without one, the IP becomes the title and the subtitle is the MAC
        // alone, possibly empty.
        if (device.getHostName() != null) {
            title = device.getHostName();
            subTitle = device.getIpAddress() + " / " + mac;
        } else {
            title = device.getIpAddress();
            subTitle = mac;
        }
        DeviceViewHolder holder = (DeviceViewHolder) convertView.getTag();
        holder.hostNameView.setText(title);
        // getKeyMappingType must return a non-null value here, since its description is read
        // directly.
        holder.typeView.setText(device.getKeyMappingType().getDescription());
        // Setting "" explicitly clears text left over from the previous device in a recycled row.
        if (!TextUtils.isEmpty(subTitle))
            holder.addressView.setText(subTitle);
        else
            holder.addressView.setText("");

        return convertView;
    }

    static class DeviceViewHolder {
        TextView hostNameView;
        TextView addressView;
        TextView typeView;
    }
}
