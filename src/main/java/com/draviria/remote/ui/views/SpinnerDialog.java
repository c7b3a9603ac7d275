/*
 * Shows a title-less dialog whose content is one list inflated from a layout; callers supply an
 * adapter and an item click listener, which are passed on to that list.
 */
package com.draviria.remote.ui.views;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.draviria.remote.phone.R;

/**
 * Dialog used to display a list and manage clicks on its items.
 * 
 */
public class SpinnerDialog extends Dialog {

	private ListView listView;

	public SpinnerDialog(final Context context, final int theme) {
		super(context, theme);
		final View dialogView = LayoutInflater.from(context).inflate(
				R.layout.spinner_dialog_layout, null);

		// The window feature has to be requested before setContentView, since Android rejects
		// feature requests once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(dialogView);

		listView = (ListView) dialogView.findViewById(R.id.spinner_dialog_list);
		
		// Expands the list width to the screen width
		listView.getLayoutParams().width = getWindow().getWindowManager().getDefaultDisplay()
				.getWidth();
	}

	/**
	 * The adapter must also be a ListAdapter, or the cast throws ClassCastException.
	 */
	public void setAdapter(final Adapter adapter) {
		if (listView != null) {
			listView.setAdapter((ListAdapter) adapter);
		}
	}

	public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
		if (listView != null) {
			listView.setOnItemClickListener(listener);
		}
	}
}
