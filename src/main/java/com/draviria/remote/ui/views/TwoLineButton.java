/*
 * Builds a vertical, vertically centred two-line label by inflating a layout into itself: a title
 * line and a description line. Both are first filled from XML attributes and can later be replaced
 * with plain text or a string resource id.
 */
package com.draviria.remote.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draviria.remote.phone.R;

public class TwoLineButton extends LinearLayout {
	private TextView titleView;
	private TextView descriptionView;

	public TwoLineButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TwoLineButton, 0, 0);
		final String titleText = a.getString(R.styleable.TwoLineButton_titleText);
		final String descriptionText = a.getString(R.styleable.TwoLineButton_descriptionText);
		// Both strings are read before the typed array is recycled; an attribute left unset yields
		// null, which shows as empty text.
		a.recycle();

		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this view makes the inflated children part of the layout, so the
		// findViewById calls below can reach them.
		inflater.inflate(R.layout.two_line_button, this, true);
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER_VERTICAL);

		titleView = (TextView) findViewById(R.id.button_title);
		titleView.setText(titleText);

		descriptionView = (TextView) findViewById(R.id.button_desc);
		descriptionView.setText(descriptionText);
	}

	/**
	 * The int overloads treat the value as a string resource id, not as a number to display.
	 */
	public void setDescription(final int resid) {
		descriptionView.setText(resid);
	}

	public void setDescription(final String text) {
		descriptionView.setText(text);
	}

	public void setTitle(final int resid) {
		titleView.setText(resid);
	}

	public void setTitle(final String text) {
		titleView.setText(text);
	}
}
