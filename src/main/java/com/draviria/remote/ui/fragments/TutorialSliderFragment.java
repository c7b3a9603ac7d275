/*
 * Fills one tutorial page from values given through setters before the view is created: a title, a
 * body text, eleven image resource ids and an optional button label. onCreateView copies them into
 * the layout in one pass. The button appears only when a label is set, and its click is forwarded
 * to the hosting activity if that activity is an OnClickListener. The values live only in fields,
 * not in the arguments bundle, so an instance the system recreates with the default constructor
 * starts with all of them unset.
 */
package com.draviria.remote.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviria.remote.phone.R;

/**
 * Displays a single instruction in the tutorial slider.
 */
public class TutorialSliderFragment extends Fragment implements OnClickListener {

    /**
     * buttonLabel also decides whether the button is shown at all.
     */
    private String title, text, buttonLabel;
    /**
     * Drawable resource ids for the page's images. Each stays at its default 0 when its setter is
     * never called, and that value is passed to setImageResource as is.
     */
    private int startMainImage, startPhoneImage,
            midMainImage, midPhoneImage,
            endMainImage, endPhoneImage,
            listOneImage, listTwoImage, listThreeImage,
            listFourImage, channelImage;

    /**
     * Returns a bare instance. The setters must be called before the view is built, because
     * onCreateView reads the fields only then and later setter calls do not change a page already
     * shown.
     */
    public static TutorialSliderFragment newInstance() {
        return new TutorialSliderFragment();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setStartMainImage(int startMainImage) {
        this.startMainImage = startMainImage;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setMidMainImage(int midMainImage) {
        this.midMainImage = midMainImage;
    }

    public void setButtonLabel(String buttonLabel) {
        this.buttonLabel = buttonLabel;
    }

    public void setEndMainImage(int endMainImage) {
        this.endMainImage = endMainImage;
    }

    public void setStartPhoneImage(int startPhoneImage) {
        this.startPhoneImage = startPhoneImage;
    }

    public void setMidPhoneImage(int midPhoneImage) {
        this.midPhoneImage = midPhoneImage;
    }

    public void setEndPhoneImage(int endPhoneImage) {
        this.endPhoneImage = endPhoneImage;
    }

    public void setListOneImage(int listOneImage) {
        this.listOneImage = listOneImage;
    }

    public void setListTwoImage(int listTwoImage) {
        this.listTwoImage = listTwoImage;
    }

    public void setListThreeImage(int listThreeImage) {
        this.listThreeImage = listThreeImage;
    }

    public void setListFourImage(int listFourImage) {
        this.listFourImage = listFourImage;
    }

    public void setChannelImage(int channelImage) {
        this.channelImage = channelImage;
    }

    @Override
    public void onClick(View v) {
        // The same view is passed on, so the activity can tell the tutorial button apart by its
        // id.
        if (v.getId() == R.id.tutorial_button) {
            Context c = getActivity();
            // The click does nothing when the activity is not an OnClickListener, or when the
            // fragment is detached and getActivity() is null, since instanceof is false for null.
            if (c instanceof OnClickListener) {
                OnClickListener listener = (OnClickListener) c;
                listener.onClick(v);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each lookup and cast relies on the layout holding every listed id with the matching view
        // type.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.tutorial_slider_fragment, container, false);

        ((TextView) root.findViewById(R.id.tutorial_title)).setText(title);
        ((TextView) root.findViewById(R.id.tutorial_text)).setText(text);
        ((ImageView) root.findViewById(R.id.tutorial_start_main_image)).setImageResource(startMainImage);
        ((ImageView) root.findViewById(R.id.tutorial_mid_main_image)).setImageResource(midMainImage);
        ((ImageView) root.findViewById(R.id.tutorial_end_main_image)).setImageResource(endMainImage);
        ((ImageView) root.findViewById(R.id.tutorial_list_one)).setImageResource(listOneImage);
        ((ImageView) root.findViewById(R.id.tutorial_list_two)).setImageResource(listTwoImage);
        ((ImageView) root.findViewById(R.id.tutorial_list_three)).setImageResource(listThreeImage);
        ((ImageView) root.findViewById(R.id.tutorial_list_four)).setImageResource(listFourImage);
        ((ImageView) root.findViewById(R.id.tutorial_start_phone_image)).setImageResource(startPhoneImage);
        ((ImageView) root.findViewById(R.id.tutorial_mid_phone_image)).setImageResource(midPhoneImage);
        ((ImageView) root.findViewById(R.id.tutorial_end_phone_image)).setImageResource(endPhoneImage);
        ((ImageView) root.findViewById(R.id.tutorial_channel_image)).setImageResource(channelImage);

        Button button = (Button) root.findViewById(R.id.tutorial_button);
        // A null or empty label hides the button with GONE and leaves it without a listener, so
        // label-less pages take no space for it.
        if (TextUtils.isEmpty(buttonLabel)) {
            button.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.VISIBLE);
            button.setText(buttonLabel);
            button.setOnClickListener(this);
        }

        return root;
    }

}
