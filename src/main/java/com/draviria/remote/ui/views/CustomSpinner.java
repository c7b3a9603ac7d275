/*
 * Replaces the Spinner's built-in popup with a SpinnerDialog showing the same adapter; tapping an
 * item selects it and dismisses the dialog, and setDialogWidth can fix the dialog's width.
 */
package com.draviria.remote.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Spinner;

import com.draviria.remote.phone.R;

public class CustomSpinner extends Spinner implements OnItemClickListener {

	private SpinnerDialog dialog;
	/**
	 * -1 leaves the dialog window at its own width.
	 */
	private int dialogWidth = -1;

	public CustomSpinner(Context context) {
		super(context);
	}

	public CustomSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// dialog is cleared after dismissing, so a late item click on the old dialog does nothing.
		if (dialog != null) {
			setSelection(position);
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public boolean performClick() {
		Context context = getContext();

		dialog = new SpinnerDialog(context, R.style.SpinnerDialogTheme);
		dialog.setAdapter(getAdapter());
		dialog.setOnItemClickListener(this);

		if (dialogWidth != -1) {
			dialog.getWindow().setLayout(dialogWidth, LayoutParams.WRAP_CONTENT);
		}

		dialog.show();
		return true;
	}

	public void setDialogWidth(int dialogWidth) {
		this.dialogWidth = dialogWidth;
	}
}
