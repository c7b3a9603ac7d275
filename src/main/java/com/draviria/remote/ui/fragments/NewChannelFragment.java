/*
 * Dialog-styled form that creates a channel row in ChannelProvider, or edits or deletes an
 * existing one. It covers the name, the TV list number, the list position and an optional logo.
 * Without arguments it acts as a new-channel form with channelId -1; with arguments it is
 * prefilled from them and the delete button is enabled. Save and delete run on
 * BackgroundTask.EXECUTOR and write through the content resolver, then call
 * AppUtils.reorderChannels over a position range and evict the edited id from the application
 * cache. The form closes right after starting either task. A tap on the logo opens
 * ImageSearchFragment with this fragment as its target, and a long tap clears a set logo.
 */
package com.draviria.remote.ui.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.view.ContextThemeWrapper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.draviria.remote.RemoteApplication;
import com.draviria.remote.ads.AdPlacement;
import com.draviria.remote.phone.R;
import com.draviria.remote.provider.ChannelProvider;
import com.draviria.remote.util.AppUtils;
import com.draviria.remote.util.BackgroundTask;
import com.draviria.remote.util.BitmapUtils;

public class NewChannelFragment extends AdBannerFragment implements View.OnClickListener, View.OnLongClickListener {
    private Context appContext;
    private Button deleteButton;
    /**
     * -1 marks a new channel; onCreateView replaces it with the "channel_id" argument whenever
     * arguments exist.
     */
    private int channelId = -1;
    private TextView programPositionView;
    private TextView tvPositionView;
    private AutoCompleteTextView nameField;
    private ImageButton iconButton;
    /**
     * True while the icon button shows a logo to be saved. A long tap clears it, and when it is
     * false, saving stores a null logo.
     */
    private boolean iconSet = false;
    /**
     * iconUrl and iconBitmap hold a logo passed in through the setters before the view is built.
     * onCreateView applies one of them once, preferring the URL, and then clears it.
     */
    private String iconUrl;
    private Bitmap iconBitmap;

    private class DeleteChannelTask extends BackgroundTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Example: with five channels and a stored position of 7, size is 4 and startPos is
            // clamped to 4. reorderChannels then gets the range 4 to 4 before the row with this
            // _id is deleted.
            int size = countChannels() - 1;
            int startPos = getArguments().getInt("channel_remote_pos");
            startPos = Math.min(size, startPos);
            AppUtils.reorderChannels(appContext, startPos, size);
            String[] args = { "" + channelId };
            appContext.getContentResolver().delete(ChannelProvider.CONTENT_URI, "_id=?", args);
            ((RemoteApplication)appContext.getApplicationContext()).getCache().evict(Long.valueOf(channelId));
            return null;
        }
    }

    private class SaveChannelTask extends BackgroundTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            String channelName = nameField.getText().toString();
            // Counted before the insert, so a new channel's channel_order equals the number of
            // existing rows, one past the last zero-based position; with 5 rows, for example, the
            // new one gets order 5.
            int newPosition = countChannels();

            ContentValues values = new ContentValues();

            // The logo is read back from the icon button, which must hold a BitmapDrawable. A set
            // icon with no bitmap leaves channel_logo out of the values entirely, while a cleared
            // icon writes null.
            if (iconSet) {
                Drawable drawable = iconButton.getDrawable();
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap != null) {
                    byte[] buffer = BitmapUtils.compressToBytes(bitmap);
                    values.put("channel_logo", buffer);
                }
            } else {
                values.putNull("channel_logo");
            }

            values.put("channel_id", channelName);
            values.put("channel_list_number", tvPositionView.getText().toString());

            if (channelId == -1) {
                values.put("channel_order", newPosition);
                appContext.getContentResolver().insert(ChannelProvider.CONTENT_URI, values);
            } else {
                String[] args = { "" + channelId };
                appContext.getContentResolver().update(ChannelProvider.CONTENT_URI, values, "_id=?", args);

                // An edit starts the reorder from the channel's old zero-based position instead of
                // the end of the list.
                newPosition = getArguments().getInt("channel_remote_pos");
                ((RemoteApplication)appContext.getApplicationContext()).getCache().evict(Long.valueOf(channelId));
            }

            // Observers registered on the channel URI, such as a CursorLoader, are told about the
            // change.
            appContext.getContentResolver().notifyChange(ChannelProvider.CONTENT_URI, null);

            // reorderChannels gets the move from newPosition to the position typed in the form.
            // For example, a new sixth channel with "2" typed runs from 5 to 1, because
            // computeLastPosition sees 6 rows and returns 1.
            int lastPosition = computeLastPosition();
            AppUtils.reorderChannels(appContext, newPosition, lastPosition);
            return null;
        }
    }

    public NewChannelFragment() { }

    public NewChannelFragment(Context context) {
        super();
        appContext = context;
    }

    private void openIconSearch() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Request code 111 and the current name, as "extra_search_term", go to the search screen,
        // which replaces this one and is added to the back stack as "ImageSearchFragment".
        Fragment fragment = new ImageSearchFragment(getActivity().getApplicationContext());
        Bundle args = new Bundle();
        String searchTerm = nameField.getText().toString();
        args.putString("extra_search_term", searchTerm);
        fragment.setTargetFragment(this, 111);
        fragment.setArguments(args);
        ft.replace(R.id.fragment_container, fragment);
        ft.addToBackStack("ImageSearchFragment");
        ft.commit();
    }

    private void clearIcon() {
        if (iconSet) {
            iconSet = false;
            iconButton.setImageBitmap(null);
        }
    }

    private void deleteChannel() {
        DeleteChannelTask deleteChannelTask = new DeleteChannelTask();
        deleteChannelTask.executeOnExecutor(BackgroundTask.EXECUTOR);
    }

    private void finishWithReload() {
        BitmapUtils.clearCache();
        FragmentActivity activity = getActivity();
        AppUtils.hideKeyboard(activity, programPositionView);
        AppUtils.hideKeyboard(activity, tvPositionView);
        AppUtils.hideKeyboard(activity, nameField);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction().remove(this).commit();

        // POP_BACK_STACK_INCLUSIVE also removes the "ChannelFragment" entry itself, not only the
        // entries above it.
        fragmentManager.popBackStack("ChannelFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);

        getActivity().finish();
    }

    private void saveChannel() {
        // Invalid input, meaning an empty TV number or name, shows the error dialog and keeps the
        // form open.
        if (isInputValid()) {
            SaveChannelTask saveChannelTask = new SaveChannelTask();
            saveChannelTask.executeOnExecutor(BackgroundTask.EXECUTOR);
            finishWithReload();
        } else {
            showErrorDialog();
        }
    }

    private int countChannels() {
        int size = 0;
        // Counts all rows with a full query; a null cursor counts as zero.
        Cursor searchCursor = appContext.getContentResolver().query(ChannelProvider.CONTENT_URI, null, null, null, null);
        if (searchCursor != null) {
            size = searchCursor.getCount();
            searchCursor.close();
        }
        return size;
    }

    // Zero-based position typed by the user, clamped to the list; an empty field means the end of the list.
    private int computeLastPosition() {
        // Example: with 5 rows the result starts at 4. Typed "3" gives 2, typed "0" gives 0, an
        // empty field becomes "5" and gives 4, and text that is not a number leaves 4. With 0
        // rows, every input gives 0.
        int position = 0;
        Cursor searchCursor = appContext.getContentResolver().query(ChannelProvider.CONTENT_URI, null, null, null, null);
        if (searchCursor != null) {
            position = Math.max(searchCursor.getCount() - 1, 0);
            String inputContent = programPositionView.getText().toString();
            if (TextUtils.isEmpty(inputContent)) {
                inputContent = "" + searchCursor.getCount();
            }
            try {
                int pos = Integer.valueOf(inputContent).intValue() - 1;
                pos = Math.max(pos, 0);
                position = Math.min(pos, position);
            } catch (NumberFormatException e) {
            }
            searchCursor.close();
        }
        return position;
    }

    private boolean isInputValid() {
        String tvChannelNumber = tvPositionView.getText().toString();
        String channelName = nameField.getText().toString();
        // Both the TV list number and the name must be non-empty; the program position may be
        // blank.
        return !(TextUtils.isEmpty(tvChannelNumber) || TextUtils.isEmpty(channelName));
    }

    private void showErrorDialog() {
        DialogFragment errorDialogFragment = new ErrorDialogFragment();
        errorDialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTheme);
        errorDialogFragment.show(getFragmentManager(), "ERROR_DIALOG");
    }

    protected void setIconBitmap(Bitmap bitmap) {
        iconBitmap = bitmap;
    }

    protected void setIconUrl(String url) {
        iconUrl = url;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        appContext = activity.getApplicationContext();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_channel_fragment_ok_button:
                saveChannel();
                break;
            case R.id.new_channel_fragment_delete_button:
                deleteChannel();
                finishWithReload();
                break;
            case R.id.tv_channels_icon:
                openIconSearch();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context themedContext = new ContextThemeWrapper(getActivity(), R.style.theme_dialog_remote);
        inflater = inflater.cloneInContext(themedContext);

        View v = inflater.inflate(R.layout.new_channel_fragment, container, false);
        ((TextView)v.findViewById(R.id.dialog_title)).setText(R.string.main_control_panel_new_chanel);
        deleteButton = (Button) v.findViewById(R.id.new_channel_fragment_delete_button);
        deleteButton.setOnClickListener(this);
        ((Button) v.findViewById(R.id.new_channel_fragment_ok_button)).setOnClickListener(this);
        tvPositionView = (TextView) v.findViewById(R.id.new_chanel_tv_position);
        programPositionView = (TextView) v.findViewById(R.id.new_chanel_program_position);
        nameField = (AutoCompleteTextView) v.findViewById(R.id.new_chanel_name_textfield);
        iconButton = (ImageButton) v.findViewById(R.id.tv_channels_icon);
        iconButton.setOnClickListener(this);
        iconButton.setOnLongClickListener(this);
        Bundle arguments = getArguments();
        if (arguments != null) {
            channelId = arguments.getInt("channel_id");
            nameField.setText(arguments.getString("channel_name"));
            byte[] buffer = arguments.getByteArray("channel_icon");
            if (buffer != null) {
                iconButton.setImageBitmap(BitmapFactory.decodeByteArray(buffer, 0, buffer.length));
                iconSet = true;
            }
            // The stored position is zero-based and shown one-based, so 0 appears as "1";
            // computeLastPosition subtracts the one again on save.
            tvPositionView.setText("" + arguments.getString("channel_tv_pos"));
            programPositionView.setText("" + (arguments.getInt("channel_remote_pos") + 1));
            deleteButton.setEnabled(true);
        }

        // A logo handed in through the setters overrides the one from the arguments, because it is
        // applied after them.
        if (iconUrl != null) {
            BitmapUtils.loadImage(iconUrl, getActivity().getApplicationContext(), iconButton);
            iconSet = true;
            iconUrl = null;
        } else if (iconBitmap != null) {
            iconButton.setImageBitmap(iconBitmap);
            iconSet = true;
            iconBitmap = null;
        }
        loadBanner(v, AdPlacement.NEW_CHANNEL_SCREEN_BANNER);
        return v;
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns true only when a set icon was cleared, which consumes the long press.
        boolean processed = false;
        if (v.getId() == R.id.tv_channels_icon) {
            if (iconSet) {
                clearIcon();
                processed = true;
            }
        }

        return processed;
    }

    /**
     * Single-button message shown for invalid input: the cancel button is hidden and confirm only
     * dismisses.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.custom_dialog_layout, viewGroup, false);
            ((TextView) v.findViewById(R.id.dialog_title)).setText(getString(R.string.channel_fragment_error_dialog_title));
            ((TextView) v.findViewById(R.id.dialog_message)).setText(R.string.channel_fragment_error_dialog_text);

            Button confirmButton = (Button) v.findViewById(R.id.dialog_confirm_button);
            confirmButton.setText(R.string.channel_fragment_confirm_button);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ErrorDialogFragment.this.dismiss();
                }
            });

            v.findViewById(R.id.dialog_cancel_button).setVisibility(View.GONE);

            return v;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Dims the activity behind the frameless dialog with a dim amount of 0.6. This is done
            // once the dialog exists, here in onViewCreated.
            getDialog().getWindow().getAttributes().dimAmount = 0.6f;
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }
}
