/*
 * Drives the tablet control screen. setup looks up the move pads and text-entry views, gets the
 * remote controller from the application object and wires the remote keys to three shared key
 * listeners. show and hide then animate the left and right pads in opposite directions by the same
 * distance, and the send and clear buttons pass the text field to the controller. setup has to run
 * before show, hide or any click, because the slide methods and text handlers use the fields it
 * fills.
 */
package com.draviria.remote.ui.mode;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.widget.EditText;

import com.draviria.remote.RemoteApplication;
import com.draviria.remote.device.Device;
import com.draviria.remote.phone.R;
import com.draviria.remote.service.RemoteController;
import com.draviria.remote.ui.input.ButtonKeyListener;
import com.draviria.remote.ui.input.ChannelKeyListener;
import com.draviria.remote.ui.input.MediaKeyListener;
import com.draviria.remote.ui.views.RepeatImageButton;

/**
 * Mode used on tablets: slides the two move pads in and out and binds the
 * on-screen remote keys.
 */
class RemoteMode extends ControlMode implements View.OnClickListener {

    /**
     * Cached pad travel in pixels; 0 means it has not been measured yet (see getSlideDistance).
     */
    private int slideDistance;
    private View movePadLeft;
    private View movePadRight;
    private View shadowRight;
    private View actionBar;
    private EditText textInput;
    private View sendButton;
    private View clearButton;
    /**
     * Controller taken from the application, used to read the current device and to send text.
     */
    private RemoteController remoteService;

    private RemoteMode() {
    }

    static ControlMode create() {
        return new RemoteMode();
    }

    @Override
    public void show(int modeIndex) {
        // modeIndex is ignored, and showing always slides both pads out.
        slideLeftPadOut();
        slideRightPadOut();
    }

    @Override
    public void setup(FragmentActivity activity) {
        // The application context is cast to RemoteApplication, so setup depends on that
        // application class.
        remoteService = ((RemoteApplication) activity.getApplicationContext())
                .getService();
        View contentView = activity.findViewById(android.R.id.content);
        movePadLeft = contentView.findViewById(R.id.movepad_left);
        movePadRight = contentView.findViewById(R.id.movepad_right);
        shadowRight = contentView.findViewById(R.id.shadow_right);
        actionBar = contentView.findViewById(R.id.smart_action_bar);

        textInput = (EditText) contentView.findViewById(R.id.smart_edit_text);
        sendButton = contentView.findViewById(R.id.button_send_text);
        sendButton.setOnClickListener(this);
        clearButton = contentView.findViewById(R.id.button_clear_text);
        clearButton.setOnClickListener(this);

        // Each bind method creates a single listener for its whole group of keys, built on the
        // application context rather than the activity.
        bindChannelKeys(activity, contentView);
        bindMediaKeys(activity, contentView);
        bindButtonKeys(activity, contentView);
    }

    /**
     * Volume, mute and the media function keys share one MediaKeyListener instance, which receives
     * the pressed view in each callback.
     */
    private void bindMediaKeys(FragmentActivity activity, View parent) {
        MediaKeyListener mediaKeyListener = new MediaKeyListener(activity.getApplicationContext());
        View volUp = parent.findViewById(R.id.vol_up);
        volUp.setOnClickListener(mediaKeyListener);
        View volDown = parent.findViewById(R.id.vol_down);
        volDown.setOnClickListener(mediaKeyListener);
        View volMute = parent.findViewById(R.id.vol_mute);
        volMute.setOnClickListener(mediaKeyListener);
        View mediaKeySocial = parent.findViewById(R.id.media_key_social);
        mediaKeySocial.setOnClickListener(mediaKeyListener);
        View mediaKeySearch = parent.findViewById(R.id.media_key_search);
        mediaKeySearch.setOnClickListener(mediaKeyListener);
        View media3D = parent.findViewById(R.id.media_key_3d);
        media3D.setOnClickListener(mediaKeyListener);
        View mediaKeyEmanual = parent.findViewById(R.id.media_key_emanual);
        mediaKeyEmanual.setOnClickListener(mediaKeyListener);
        View mediaKeyPsize = parent.findViewById(R.id.media_key_psize);
        mediaKeyPsize.setOnClickListener(mediaKeyListener);
        View mediaKeyADSubt = parent.findViewById(R.id.media_key_ad_subt);
        mediaKeyADSubt.setOnClickListener(mediaKeyListener);
        View mediaKeyRew = parent.findViewById(R.id.media_key_rew);
        mediaKeyRew.setOnClickListener(mediaKeyListener);
        // Rewind and fast-forward also take long clicks, handled by the same media listener.
        mediaKeyRew.setOnLongClickListener(mediaKeyListener);
        View mediaKeyPause = parent.findViewById(R.id.media_key_pause);
        mediaKeyPause.setOnClickListener(mediaKeyListener);
        View mediaKeyFwd = parent.findViewById(R.id.media_key_fwd);
        mediaKeyFwd.setOnClickListener(mediaKeyListener);
        mediaKeyFwd.setOnLongClickListener(mediaKeyListener);
        View mediaKeyRec = parent.findViewById(R.id.media_key_rec);
        mediaKeyRec.setOnClickListener(mediaKeyListener);
        View mediaKeyPlay = parent.findViewById(R.id.media_key_play);
        mediaKeyPlay.setOnClickListener(mediaKeyListener);
        View mediaKeyStop = parent.findViewById(R.id.media_key_stop);
        mediaKeyStop.setOnClickListener(mediaKeyListener);
    }

    /**
     * The navigation arrows, enter, return, exit, the colour keys and the related buttons share
     * one ButtonKeyListener.
     */
    private void bindButtonKeys(FragmentActivity activity, View parent) {
        ButtonKeyListener listener = new ButtonKeyListener(activity.getApplicationContext());

        View buttonSmart = parent.findViewById(R.id.button_smart);
        buttonSmart.setOnClickListener(listener);
        View buttonTools = parent.findViewById(R.id.button_tools);
        buttonTools.setOnClickListener(listener);
        View buttonReturn = parent.findViewById(R.id.button_return);
        buttonReturn.setOnClickListener(listener);
        View buttonExit = parent.findViewById(R.id.button_exit);
        buttonExit.setOnClickListener(listener);
        View buttonEnter = parent.findViewById(R.id.button_enter);
        buttonEnter.setOnClickListener(listener);
        View arrowUp = parent.findViewById(R.id.arrow_up);
        arrowUp.setOnClickListener(listener);
        View arrowRight = parent.findViewById(R.id.arrow_right);
        arrowRight.setOnClickListener(listener);
        View arrowDown = parent.findViewById(R.id.arrow_down);
        arrowDown.setOnClickListener(listener);
        View arrowLeft = parent.findViewById(R.id.arrow_left);
        arrowLeft.setOnClickListener(listener);
        View buttonRed = parent.findViewById(R.id.button_red);
        buttonRed.setOnClickListener(listener);
        View buttonGreen = parent.findViewById(R.id.button_green);
        buttonGreen.setOnClickListener(listener);
        View buttonYellow = parent.findViewById(R.id.button_yellow);
        buttonYellow.setOnClickListener(listener);
        View buttonBlue = parent.findViewById(R.id.button_blue);
        buttonBlue.setOnClickListener(listener);
        // The channel list, menu and guide keys go to the button listener here, not to the channel
        // key listener.
        View channelKeyChList = parent.findViewById(R.id.channel_key_ch_list);
        channelKeyChList.setOnClickListener(listener);
        View channelKeyMenu = parent.findViewById(R.id.channel_key_menu);
        channelKeyMenu.setOnClickListener(listener);
        View buttonKeyChGuide = parent.findViewById(R.id.channel_key_guide);
        buttonKeyChGuide.setOnClickListener(listener);
    }

    /**
     * Digit keys 0 to 9 and the pre-channel, txt and info keys share one ChannelKeyListener.
     */
    private void bindChannelKeys(FragmentActivity activity, View parent) {
        ChannelKeyListener listener = new ChannelKeyListener(activity.getApplicationContext());

        View channelKey0 = parent.findViewById(R.id.channel_key0);
        channelKey0.setOnClickListener(listener);
        View channelKey1 = parent.findViewById(R.id.channel_key1);
        channelKey1.setOnClickListener(listener);
        View channelKey2 = parent.findViewById(R.id.channel_key2);
        channelKey2.setOnClickListener(listener);
        View channelKey3 = parent.findViewById(R.id.channel_key3);
        channelKey3.setOnClickListener(listener);
        View channelKey4 = parent.findViewById(R.id.channel_key4);
        channelKey4.setOnClickListener(listener);
        View channelKey5 = parent.findViewById(R.id.channel_key5);
        channelKey5.setOnClickListener(listener);
        View channelKey6 = parent.findViewById(R.id.channel_key6);
        channelKey6.setOnClickListener(listener);
        View channelKey7 = parent.findViewById(R.id.channel_key7);
        channelKey7.setOnClickListener(listener);
        View channelKey8 = parent.findViewById(R.id.channel_key8);
        channelKey8.setOnClickListener(listener);
        View channelKey9 = parent.findViewById(R.id.channel_key9);
        channelKey9.setOnClickListener(listener);
        View channelKeyPreCh = parent.findViewById(R.id.channel_key_pre_ch);
        channelKeyPreCh.setOnClickListener(listener);
        View channelKeyTtx = parent.findViewById(R.id.channel_key_txt);
        channelKeyTtx.setOnClickListener(listener);
        View channelInfo = parent.findViewById(R.id.channel_info);
        channelInfo.setOnClickListener(listener);
        // Channel up and down are repeat buttons, and the same listener is also registered as
        // their repeat-touch-finished listener.
        RepeatImageButton up = (RepeatImageButton) parent.findViewById(R.id.channel_up);
        up.setOnClickListener(listener);
        up.setOnRepeatTouchFinishedListener(listener);
        RepeatImageButton down = (RepeatImageButton) parent.findViewById(R.id.channel_down);
        down.setOnClickListener(listener);
        down.setOnRepeatTouchFinishedListener(listener);
    }

    @Override
    public void hide() {
        // Slides both pads back to their resting translation of 0.
        slideLeftPadIn();
        slideRightPadIn();
    }

    @Override
    public AbsListView.OnScrollListener getScrollListener() {
        // This mode has no scroll-driven behaviour, so callers get null.
        return null;
    }

    @Override
    public boolean isSmartMode() {
        return false;
    }

    private void slideLeftPadOut() {
        // Sliding out resets the text field and re-checks whether text entry is allowed for the
        // current device.
        textInput.setText("");
        updateButtonsEnabled();
        // The hardware layer is kept only for the 400 ms slide and dropped in onAnimationEnd.
        movePadLeft.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Animates translationX from 0 to the slide distance, which moves the left pad to the
        // right.
        ObjectAnimator animator = ObjectAnimator.ofFloat(movePadLeft, "translationX", 0.0f,
                getSlideDistance()).setDuration(400);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                movePadLeft.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        });
        // AnticipateInterpolator pulls the pad back briefly before it moves out.
        animator.setInterpolator(new AnticipateInterpolator());
        animator.start();
    }

    /**
     * The distance is computed lazily because measured widths are 0 until layout has run, and the
     * first non-zero result is reused. Example: a pad of 900, an action bar of 120 and a shadow of
     * 30 give 750 px. A result of 0 is not cached and is recomputed on the next call.
     */
    private float getSlideDistance() {
        if (slideDistance == 0) {
            slideDistance = movePadLeft.getMeasuredWidth() - actionBar.getMeasuredWidth() -
                    shadowRight.getMeasuredWidth();
        }
        return slideDistance;
    }

    private void slideLeftPadIn() {
        movePadLeft.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Runs the reverse of slideLeftPadOut, from the slide distance back to 0.
        ObjectAnimator animator = ObjectAnimator.ofFloat(movePadLeft, "translationX",
                getSlideDistance(), 0.0f).setDuration(400);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                movePadLeft.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        });
        // OvershootInterpolator lets the pad pass its resting place slightly and then settle back.
        animator.setInterpolator(new OvershootInterpolator());
        animator.start();
    }

    private void slideRightPadOut() {
        // Focus is cleared from the text field before the right pad moves away.
        textInput.clearFocus();
        movePadRight.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // The distance is negative, so the right pad travels left by the same amount the left pad
        // travels right.
        ObjectAnimator animator = ObjectAnimator.ofFloat(movePadRight, "translationX", 0.0f,
                -getSlideDistance()).setDuration(400);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                movePadRight.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        });
        animator.setInterpolator(new AnticipateInterpolator());
        animator.start();
    }

    private void slideRightPadIn() {
        movePadRight.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Reverses slideRightPadOut, going from minus the slide distance back to 0 with the same
        // layer handling.
        ObjectAnimator animator = ObjectAnimator.ofFloat(movePadRight, "translationX",
                -getSlideDistance(), 0.0f).setDuration(400);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                movePadRight.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        });
        animator.setInterpolator(new OvershootInterpolator());
        animator.start();
    }

    private void updateButtonsEnabled() {
        // The null checks let this run even if the views were not found; all three get the same
        // enabled state.
        if (textInput != null) {
            textInput.setEnabled(canSendCommands());
        }
        if (sendButton != null) {
            sendButton.setEnabled(canSendCommands());
        }
        if (clearButton != null) {
            clearButton.setEnabled(canSendCommands());
        }
    }

    /**
     * Text can be sent when no device is selected or when the device is not infrared; an infrared
     * device disables text entry.
     */
    private boolean canSendCommands() {
        Device controlled = remoteService.getDevice();
        // The device is read on every call, so the result follows device changes made elsewhere.
        return controlled == null || !controlled.isInfraRedDevice();
    }

    private void clearText() {
        // Only the field is cleared; nothing is sent to the controller.
        textInput.setText("");
    }

    private void sendText() {
        String text = textInput.getText().toString();
        // Empty input is not sent to the controller.
        if (!TextUtils.isEmpty(text)) {
            remoteService.sendText(text);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the send and clear buttons register this class as their listener, and any other id
        // falls through and does nothing.
        switch (v.getId()) {
            case R.id.button_send_text: {
                sendText();
                break;
            }
            case R.id.button_clear_text: {
                clearText();
                break;
            }
        }
    }
}
