/*
 * A card page whose title, text and icon are put into its arguments by create and then shown in a
 * custom layout on a card background. Its start and stop callbacks do nothing, and both ambient
 * callbacks return false without changing the view.
 */
package com.draviria.remote.phone.fragments;

import android.os.Bundle;
import android.support.wearable.view.CardFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviria.remote.phone.R;

public class CustomCardFragment extends CardFragment implements BaseWearFragment {
    /**
     * A null title or text, or an icon of 0, is left out of the bundle; onCreateContentView reads
     * the same three keys back.
     */
    public static CardFragment create(CharSequence title, CharSequence text, int icon) {
        CardFragment fragment = new CustomCardFragment();
        Bundle args = new Bundle();
        if (title != null) {
            args.putCharSequence("CardFragment_title", title);
        }
        if (text != null) {
            args.putCharSequence("CardFragment_text", text);
        }
        if (icon != 0) {
            args.putInt("CardFragment_icon", icon);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        container.setBackgroundResource(R.drawable.card_panel_background);

        ViewGroup cardView = (ViewGroup) inflater.inflate(R.layout.custom_card_layout, null);
        ImageView icon = (ImageView) cardView.findViewById(R.id.card_fragment_icon);
        Bundle args = getArguments();
        if (icon != null) {
            // If create got no icon, getInt returns the Bundle default of 0 for this key.
            icon.setImageResource(args.getInt("CardFragment_icon"));
        }
        TextView title = (TextView) cardView.findViewById(R.id.title);
        if (title != null) {
            // A title or text that is missing from the bundle comes back as null.
            title.setText(args.getCharSequence("CardFragment_title"));
        }
        TextView text = (TextView) cardView.findViewById(R.id.text);
        if (text != null) {
            text.setText(args.getCharSequence("CardFragment_text"));
        }
        return cardView;
    }

    @Override
    public void onFragmentStart() {

    }

    @Override
    public void onFragmentStop() {

    }

    @Override
    public boolean onEnterAmbient() {
        return false;
    }

    @Override
    public void onUpdateAmbient() {

    }

    @Override
    public boolean onExitAmbient() {
        return false;
    }
}
