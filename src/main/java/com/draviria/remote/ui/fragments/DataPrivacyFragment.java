/*
 * Shows what the assistant registry stores for this app's id and lets the user delete it. On start
 * the fragment shows a spinner and registers itself with the registry as a listener for the id
 * from AppUtils.getOrCreateAppId. The registry's callbacks then hide the spinner and either render
 * the record through describeData or report that nothing is stored, enabling or disabling the
 * delete button to match. The delete button opens a confirmation dialog whose confirm action
 * deletes data for the same id. onStop unregisters with that id again.
 */
package com.draviria.remote.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draviria.remote.RemoteApplication;
import com.draviria.remote.assistant.AssistantRegistry;
import com.draviria.remote.assistant.AssistantStateListener;
import com.draviria.remote.device.RegistrationData;
import com.draviria.remote.phone.R;
import com.draviria.remote.util.AppUtils;

public class DataPrivacyFragment extends Fragment implements OnClickListener, AssistantStateListener {

	/**
	 * Application-wide registry fetched in onCreateView; the registry calls in onStart, onStop and
	 * deleteStoredData rely on it being set there first.
	 */
	private AssistantRegistry privacyStore;

	/**
	 * Views bound in onCreateView; the callbacks and progress helpers use them without null
	 * checks, so they run only while the view exists.
	 */
	private ProgressBar loadingProgress;
	private Button deleteButton;
	private Button cancelButton;
	private TextView storedDataText;

	/**
	 * Constructs a {@link Spanned} from the specified assistant info to
	 * describe the stored data.
	 * 
	 * @param assistantInfo
	 *            the stored assistant info.
	 * @return a {@link Spanned} from the specified assistant info or
	 *         <code>null</code>.
	 */
	private Spanned describeData(final RegistrationData assistantInfo) {
		// The resource string is formatted with five arguments in the order appID, userID,
		// assistantID, phrase, timestamp, and the result is parsed as HTML. Each empty string
		// field and a zero timestamp becomes a dash, so no slot is blank: appID "" and timestamp 0
		// both print "-", while timestamp 1500 prints "1500".
		if (assistantInfo != null) {
			return Html.fromHtml(getString(R.string.data_privacy_data_stored,
					TextUtils.isEmpty(assistantInfo.appID) ? "-" : assistantInfo.appID,
					TextUtils.isEmpty(assistantInfo.userID) ? "-" : assistantInfo.userID,
					TextUtils.isEmpty(assistantInfo.assistantID) ? "-" : assistantInfo.assistantID,
					TextUtils.isEmpty(assistantInfo.phrase) ? "-" : assistantInfo.phrase,
					assistantInfo.timestamp == 0 ? "-" : "" + assistantInfo.timestamp));
		}
		// A null record yields null, which TextView.setText shows as empty text.
		return null;
	}

	/** Hides the progress. */
	private void hideProgress() {
		// INVISIBLE rather than GONE keeps the bar's layout space, so neighbouring views do not
		// move when loading ends.
		loadingProgress.setVisibility(View.INVISIBLE);
	}

	/** Shows the progress. */
	private void showProgress() {
		loadingProgress.setVisibility(View.VISIBLE);
	}

	private Dialog createDeleteDialog() {
		// The dialog has no title bar; its title is a TextView inside the custom layout instead.
		final Dialog dialog = new Dialog(getActivity(), R.style.DialogTheme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.custom_dialog_layout, null);

		TextView title = (TextView) contentView.findViewById(R.id.dialog_title);
		title.setText(R.string.data_privacy_delete_data_title);

		TextView message = (TextView) contentView.findViewById(R.id.dialog_message);
		message.setText(R.string.data_privacy_delete_data_warning);

		Button cancel = (Button) contentView.findViewById(R.id.dialog_cancel_button);
		cancel.setText(R.string.data_privacy_cancel_button);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel only dismisses the dialog; nothing is deleted.
				dialog.cancel();
			}
		});
		Button confirm = (Button) contentView.findViewById(R.id.dialog_confirm_button);
		confirm.setText(R.string.data_privacy_delete_data_button);
		confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// deleteStoredData does not touch any view; the screen changes only when the
				// registry reports back through onAssistantCleared or onAssistantStateChanged.
				deleteStoredData();
				dialog.cancel();
			}
		});
		dialog.setContentView(contentView);
		return dialog;
	}

	/**
	 * Uses the same app id as the listener registration in onStart, so the data removed is the
	 * data being shown. The whole record and its match entries are removed.
	 */
	private void deleteStoredData() {
		String appId = AppUtils.getOrCreateAppId(getActivity());
		privacyStore.deleteData(appId);
	}

	/*
	 * ===============================================================
	 * Overrides
	 * ===============================================================
	 */

	@Override
	public void onAssistantCleared() {
		hideProgress();
		// Nothing is stored, so there is nothing to delete and the button is disabled.
		deleteButton.setEnabled(false);
		storedDataText.setText(R.string.data_privacy_no_data_stored);
	}

	@Override
	public void onAssistantStateChanged(RegistrationData data) {
		hideProgress();
		// A record arrived, so deleting is allowed again; describeData turns a null record into
		// empty text.
		deleteButton.setEnabled(true);
		storedDataText.setText(describeData(data));
	}

	@Override
	public void onClick(View v) {
		// Clicks from views with other ids fall through and are ignored.
		switch (v.getId()) {
		case R.id.cancel_button:
			// Cancel closes the whole hosting activity, not only this fragment.
			getActivity().finish();
			break;
		case R.id.delete_button:
			createDeleteDialog().show();
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		privacyStore = ((RemoteApplication) getActivity().getApplication()).getAssistantRegistry();

		View contentView = inflater.inflate(R.layout.data_privacy_fragment, null);

		loadingProgress = (ProgressBar) contentView.findViewById(R.id.loading_progress);
		storedDataText = (TextView) contentView.findViewById(R.id.stored_data_text);

		deleteButton = (Button) contentView.findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(this);
		cancelButton = (Button) contentView.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(this);

		// The layout reuses a view with the dialog_title id as the screen heading.
		TextView title = (TextView) contentView.findViewById(R.id.dialog_title);
		title.setText(R.string.settings_data_privacy_title);

		return contentView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The spinner is shown before registering, so a callback delivered during registration can
		// still hide it.
		showProgress();
		privacyStore.addAssistantListener(this, AppUtils.getOrCreateAppId(getActivity()));
	}

	@Override
	public void onStop() {
		super.onStop();
		// The id is computed again rather than stored, so this pairs with onStart only while
		// getOrCreateAppId returns the same value.
		privacyStore.removeAssistantListener(this, AppUtils.getOrCreateAppId(getActivity()));
		hideProgress();
	}

}
