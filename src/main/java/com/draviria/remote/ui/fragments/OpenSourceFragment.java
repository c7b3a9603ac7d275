/*
 * Shows the open-source notice: the string resource is parsed as HTML into styled text and shown
 * in a TextView whose links can be tapped.
 */
package com.draviria.remote.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draviria.remote.phone.R;

public class OpenSourceFragment extends Fragment {

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
     * android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.open_source_fragment, container, false);
        TextView sourceText = (TextView) layout.findViewById(R.id.open_source_text);
        sourceText.setText(Html.fromHtml(getString(R.string.open_source_text)));
        // LinkMovementMethod makes the link spans from Html.fromHtml respond to taps; without it
        // the links are drawn but do nothing.
        sourceText.setMovementMethod(LinkMovementMethod.getInstance());
        sourceText.setLinksClickable(true);
        return layout;
    }
}
