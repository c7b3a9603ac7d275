/*
 * Keeps at most one RadioButton checked among all buttons inside this layout, however deeply they
 * sit in nested groups. Buttons are found as views are added and get this layout as their
 * checked-change listener; checkedId records the current choice. The updating flag marks unchecks
 * done by the layout itself so their callbacks return early, and registered listeners hear only of
 * buttons becoming checked.
 */
package com.draviria.remote.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

public class CustomRadioButtonLayout extends LinearLayout implements OnCheckedChangeListener {

	private boolean updating;
	/**
	 * -1 means no button is checked.
	 */
	private int checkedId = -1;

	private List<OnCheckedChangeListener> listeners;

	@SuppressWarnings("unused")
	public CustomRadioButtonLayout(Context context) {
		super(context);
		initListeners();
	}

	@SuppressWarnings("unused")
	public CustomRadioButtonLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initListeners();
	}

	/**
	 * Ids that are not found, or belong to a view other than a RadioButton, are ignored.
	 */
	private void setButtonChecked(int id, boolean checked) {
		View v = findViewById(id);

		if (v != null && v instanceof RadioButton) {
			((RadioButton) v).setChecked(checked);
		}
	}

	private void attachChildren(ViewGroup viewGroup) {
		// Only buttons already inside a group when it is added get attached; buttons added to that
		// group later are not.
		for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
			View v = viewGroup.getChildAt(i);

			if (v instanceof ViewGroup) {
				attachChildren((ViewGroup) v);
			} else if (v instanceof RadioButton) {
				attachButton((RadioButton) v);
			}
		}
	}

	private void attachButton(RadioButton radioButton) {
		// A button without an id gets its hashCode so checkedId can refer to it.
		if (radioButton.getId() == View.NO_ID) {
			radioButton.setId(radioButton.hashCode());
		}

		radioButton.setOnCheckedChangeListener(this);

		// A button already checked when added becomes the selection and unchecks the earlier one,
		// so the last checked button added wins.
		if (radioButton.isChecked()) {
			updating = true;
			if (checkedId != -1) {
				setButtonChecked(checkedId, false);
				// A button of a child group still being added is found only from that group.
				View previous = radioButton.getRootView().findViewById(checkedId);
				if (previous instanceof RadioButton) {
					((RadioButton) previous).setChecked(false);
				}
			}
			updating = false;
			setChecked(radioButton);
		}
	}

	private void initListeners() {
		if (listeners == null) {
			listeners = new ArrayList<OnCheckedChangeListener>();
		}
	}

	private void setChecked(CompoundButton compoundButton) {
		checkedId = compoundButton.getId();
	}

	public void clearListeners() {
		listeners.clear();
	}

	public void addListener(OnCheckedChangeListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
		if (child instanceof ViewGroup) {
			attachChildren((ViewGroup) child);
		} else if (child instanceof RadioButton) {
			attachButton((RadioButton) child);
		}

		super.addView(child, index, params);
	}

	/**
	 * Unchecks the current button without notifying any listener.
	 */
	public void clearSelection() {
		updating = true;

		if (checkedId != -1) {
			setButtonChecked(checkedId, false);
			checkedId = -1;
		}

		updating = false;
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
		if (updating) {
			return;
		}

		updating = true;

		// Example: A is checked and the user taps B; B's callback arrives, A is unchecked with
		// updating set so A's callback returns at once, checkedId becomes B and listeners are told
		// of B.
		if (checkedId != -1) {
			setButtonChecked(checkedId, false);
		}

		updating = false;
		setChecked(compoundButton);

		if (checked) {
			for (OnCheckedChangeListener listener : listeners) {
				listener.onCheckedChanged(compoundButton, checked);
			}
		}
	}

}
