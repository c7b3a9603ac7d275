/*
 * Supplies spinner rows from a fixed string array, building both the closed view and each
 * drop-down row through one shared method that inflates spinner_item_layout and writes the string
 * at the row's position into its text view.
 */
package com.draviria.remote.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draviria.remote.phone.R;

/**
 * Custom adapter for spinners. Inflates the layout spinner_item_layout for every item.
 */
public class StringSpinnerAdapter extends ArrayAdapter<String> {

    private String[] items;

    public StringSpinnerAdapter(Context context, int textViewResourceId, String[] objects) {
        super(context, textViewResourceId, objects);
        items = objects;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return buildView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return buildView(position, convertView, parent);
    }

    public View buildView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call and convertView is not reused, so each row starts
        // from the layout's default state.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.spinner_item_layout, parent, false);
        TextView textView = (TextView) view.findViewById(R.id.spinner_item_textview);
        textView.setText(items[position]);
        return view;
    }

}
