/*
 * Builds a dialog with two separate halves. One exports the channel list from the channel provider
 * to a named file; the other imports channels from a named file into that list. A button click
 * disables that button, shows its progress views and starts a background task on
 * BackgroundTask.EXECUTOR. While the task runs, the import and export utilities report back
 * through the ProgressListener methods. When the task ends, it re-enables the button and hides the
 * progress views again. Status and progress updates from worker threads reach the UI thread
 * through the activity field, which dismiss() clears, so each of those updates checks that field
 * first.
 */
package com.draviria.remote.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.view.ContextThemeWrapper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draviria.remote.phone.R;
import com.draviria.remote.provider.ChannelProvider;
import com.draviria.remote.util.AppUtils;
import com.draviria.remote.util.BackgroundTask;
import com.draviria.remote.util.ChannelFileUtils;
import com.draviria.remote.util.ChannelImportUtils;
import com.draviria.remote.util.ProgressListener;

/**
 * This dialog displays controls for exporting channels to a file and importing
 * channels from a file.
 */
public class ImportExportDialog extends Dialog implements View.OnClickListener, ProgressListener {
    /**
     * These export controls, like every final view field here, are looked up once in the
     * constructor from the inflated layout.
     */
    private final View exportButton;
    private final AutoCompleteTextView exportFilenameEdit;
    private final ProgressBar exportProgressBar;
    private final TextView exportProgressText;
    private final CheckBox overwriteFileCheckbox;
    private final CheckBox sendMailCheckbox;

    /**
     * Import controls, matching the export ones. overwriteChannelCheckbox decides whether an
     * import replaces the channel list or appends after its current rows.
     */
    private final View importButton;
    private final AutoCompleteTextView importFilenameEdit;
    private final ProgressBar importProgressBar;
    private final TextView importProgressText;
    private final CheckBox overwriteChannelCheckbox;

    /**
     * The host activity, taken from the constructor's context and set to null by dismiss(). The
     * UI-thread posts, setupAdapters and the status pauses all test it before they run.
     */
    private Activity activity;

    /**
     * The context must be an Activity, or the cast below throws ClassCastException. theme styles
     * the dialog window, while the layout is inflated under theme_dialog_remote. If uri is
     * non-null and its file name can be resolved, that name replaces the default import file name.
     */
    public ImportExportDialog(Context context, int theme, Uri uri) {
        super(context, theme);

        this.activity = (Activity) context;

        // Wrapping the context gives the inflated views the attributes of the dialog style,
        // whatever the activity's own theme is.
        ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.theme_dialog_remote);
        LayoutInflater inflater = LayoutInflater.from(ctw);
        View rootView = inflater.inflate(R.layout.import_export_layout, null);

        // The no-title feature has to be requested before setContentView, because Android rejects
        // feature requests once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(rootView);

        exportButton = rootView.findViewById(R.id.import_export_fragment_export_button);
        exportButton.setOnClickListener(this);

        exportFilenameEdit = (AutoCompleteTextView) rootView.findViewById(
                R.id.import_export_fragment_export_filename_edittext);
        exportFilenameEdit.setText(ChannelFileUtils.getDefaultExportFileName(context));

        exportProgressBar = (ProgressBar) rootView.findViewById(R.id.export_progress_bar);
        exportProgressText = (TextView) rootView.findViewById(R.id.export_progress_text);

        overwriteFileCheckbox = (CheckBox) rootView.findViewById(R.id.overwrite_file_checkbox);
        sendMailCheckbox = (CheckBox) rootView.findViewById(R.id.send_mail_checkbox);

        importButton = rootView.findViewById(R.id.import_export_fragment_import_button);
        importButton.setOnClickListener(this);

        importFilenameEdit = (AutoCompleteTextView) rootView.findViewById(
                R.id.import_export_fragment_import_filename_edittext);
        importFilenameEdit.setText(ChannelImportUtils.getDefaultImportFileName(context));

        importProgressBar = (ProgressBar) rootView.findViewById(R.id.import_progress_bar);
        importProgressText = (TextView) rootView.findViewById(R.id.import_progress_text);

        overwriteChannelCheckbox = (CheckBox) rootView.findViewById(
                R.id.overwrite_channel_checkbox);

        // This must run after both edit fields have been assigned, because it attaches a
        // suggestion adapter to each of them.
        setupAdapters();

        // Set the import filename text.
        if (uri != null) {
            String filename = ChannelFileUtils.getFileNameFromUri(context, uri);

            if (filename != null) {
                importFilenameEdit.setText(filename);
            }
        }
    }

    /**
     * Gives both file name fields the same drop-down of channel file names from
     * ChannelImportUtils, so typing in either field suggests the same list. It does nothing once
     * the dialog is dismissed or the activity is finishing. It runs again after each export, so
     * the list is read afresh.
     */
    private void setupAdapters() {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        ArrayAdapter<String> importAdapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_dropdown_item_1line,
                ChannelImportUtils.getChannelFileNames());

        importFilenameEdit.setAdapter(importAdapter);
        exportFilenameEdit.setAdapter(importAdapter);
    }

    /**
     * An empty file name makes the click do nothing. Otherwise the import button stays disabled
     * until ImportTask.onPostExecute, so this dialog runs only one import at a time.
     */
    private void startImport() {
        if (TextUtils.isEmpty(importFilenameEdit.getText().toString())) {
            return;
        }

        // The progress text view is only the view passed in for hiding the soft keyboard.
        AppUtils.hideKeyboard(activity, importProgressText);

        importProgressBar.setVisibility(View.VISIBLE);
        importProgressText.setVisibility(View.VISIBLE);
        importButton.setEnabled(false);

        new ImportTask().executeOnExecutor(BackgroundTask.EXECUTOR, new Void[] {});
    }

    /**
     * Follows the same flow as startImport for the export half. An empty name returns early, and
     * the export button stays disabled until ExportTask.onPostExecute.
     */
    private void startExport() {
        if (TextUtils.isEmpty(exportFilenameEdit.getText().toString())) {
            return;
        }

        AppUtils.hideKeyboard(activity, exportProgressText);

        exportProgressBar.setVisibility(View.VISIBLE);
        exportProgressText.setVisibility(View.VISIBLE);
        exportButton.setEnabled(false);

        new ExportTask().executeOnExecutor(BackgroundTask.EXECUTOR, new Void[] {});
    }

    /**
     * The task to perform file import. This task will run in a background thread.
     * Once finished, it will restore the import controls to their previous state,
     * ready for another import.
     */
    private class ImportTask extends BackgroundTask<Void, Void, Void> {
        /**
         * Posts a final status and its color to the UI thread, because it is called from
         * doInBackground. Both arguments are resource ids: the first a string, the second a color.
         */
        private void showImportStatus(final int status, final int color) {
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    importProgressText.setText(status);
                    importProgressText.setTextColor(getContext().getResources().getColor(color));
                }
            });
        }

        /**
         * Returns the import progress views to idle: hidden, bar at zero, text empty and back in
         * the default color. INVISIBLE keeps their space in the layout.
         */
        private void resetImportProgress() {
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    importProgressBar.setVisibility(View.INVISIBLE);
                    importProgressBar.setProgress(0);

                    importProgressText.setVisibility(View.INVISIBLE);
                    importProgressText.setText("");
                    importProgressText.setTextColor(
                            getContext().getResources().getColor(R.color.import_export_progress_text_color));
                }
            });
        }

        /**
         * Counts the channels in the named file first. A count of zero or less imports nothing and
         * shows no status, but the pause and the reset below still run. The count becomes the
         * progress bar's maximum, so onImportProgress values are measured against it.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                String fileName = importFilenameEdit.getText().toString();
                int channelCount = ChannelImportUtils.countChannels(fileName);
                if (channelCount > 0) {
                    importProgressBar.setMax(channelCount);

                    boolean overwriteEntireFile = overwriteChannelCheckbox.isChecked();

                    int startingChannelNumber = 0;

                    // With the overwrite box clear, new channels are numbered after the existing
                    // rows: with 12 rows in the provider, startingChannelNumber is 12. With the
                    // box checked, numbering starts at 0 and importChannels is told to overwrite.
                    // A null cursor also leaves the start at 0.
                    if (!overwriteEntireFile) {
                        // Get the current channel list's starting point.
                        Cursor cursor = activity.getContentResolver().query(
                                ChannelProvider.CONTENT_URI, null, null, null,
                                "channel_order");

                        if (cursor != null) {
                            startingChannelNumber = cursor.getCount();
                            cursor.close();
                        }
                    }

                    ChannelImportUtils.importChannels(activity, fileName, startingChannelNumber,
                            ImportExportDialog.this, overwriteEntireFile);
                    showImportStatus(R.string.import_export_fragment_import_success,
                            R.color.import_export_progress_success_text_color);
                }
            } catch (Exception e) {
                // Any exception from counting, querying or importing lands here and only changes
                // the status text. The task still completes and re-enables the button.
                showImportStatus(R.string.import_export_fragment_import_failed,
                        R.color.import_export_progress_failed_text_color);
            }

            // Give the user time to see the final status.
            try {
                // The 1.5 second pause runs on the worker thread, so the success or failure text
                // stays visible before onPostExecute hides it. The pause is skipped once the
                // dialog has been dismissed.
                if (activity != null && !activity.isFinishing()) {
                    Thread.sleep(1500);
                }
            } catch (InterruptedException e) {
                // Do nothing, still good to continue.
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after the pause. resetImportProgress posts its work as well,
            // so the views are hidden on a later pass, and only while activity is still set.
            importButton.setEnabled(true);

            resetImportProgress();
        }
    }

    /**
     * The task to perform file export. This task will run in a background thread.
     * Once finished, it will restore the export controls to their previous state,
     * ready for another export.
     */
    private class ExportTask extends BackgroundTask<Void, Void, String> {
        /**
         * Export counterpart of showImportStatus. It takes a string id and a color id and posts
         * them to the UI thread.
         */
        private void showExportStatus(final int status, final int color) {
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    exportProgressText.setText(status);
                    exportProgressText.setTextColor(getContext().getResources().getColor(color));
                }
            });
        }

        /**
         * Restores the export progress views to their hidden, zeroed, default-colored state.
         */
        private void resetExportProgress() {
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    exportProgressBar.setVisibility(View.INVISIBLE);
                    exportProgressBar.setProgress(0);

                    exportProgressText.setVisibility(View.INVISIBLE);
                    exportProgressText.setText("");
                    exportProgressText.setTextColor(
                            getContext().getResources().getColor(R.color.import_export_progress_text_color));
                }
            });
        }

        /**
         * Returns the path that exportChannels produced. It returns null when the activity is
         * gone, when the query gives a null or empty cursor, or when the export throws. The cursor
         * is handed to exportChannels sorted by channel_order.
         */
        @Override
        protected String doInBackground(Void... params) {
            String exportedFile = null;

            if (activity != null) {
                Cursor cursor = activity.getContentResolver().query(
                        ChannelProvider.CONTENT_URI, null, null, null,
                        "channel_order");
                String fileName = exportFilenameEdit.getText().toString();

                if (cursor != null && cursor.getCount() > 0) {
                    // The row count becomes the progress bar's maximum, so onExportProgress values
                    // are measured against it.
                    exportProgressBar.setMax(cursor.getCount());
                    try {
                        boolean overWriteFile = overwriteFileCheckbox.isChecked();

                        String result = ChannelFileUtils.exportChannels(activity,
                                cursor, fileName, ImportExportDialog.this, overWriteFile);
                        showExportStatus(R.string.import_export_fragment_export_success,
                                R.color.import_export_progress_success_text_color);

                        // Assigned only after exportChannels returns, so a failure keeps
                        // exportedFile null, and the mail step in onPostExecute is then skipped.
                        exportedFile = result;
                    } catch (Exception e) {
                        showExportStatus(R.string.import_export_fragment_export_failed,
                                R.color.import_export_progress_failed_text_color);
                    }

                    // Give the user time to see the final status.
                    try {
                        if (activity != null && !activity.isFinishing()) {
                            Thread.sleep(1500);
                        }
                    } catch (InterruptedException e) {
                        // Do nothing, still good to continue.
                    }

                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }

            return exportedFile;

        }

        @Override
        protected void onPostExecute(String result) {
            exportButton.setEnabled(true);

            resetExportProgress();

            // Re-run so both file name fields offer the file list as it stands after this export.
            setupAdapters();

            // Mail needs the dialog still open, the checkbox and a non-empty path returned by the
            // export.
            if (activity != null && sendMailCheckbox.isChecked() && !TextUtils.isEmpty(result)) {
                AppUtils.sendFeedbackEmail(
                        activity,
                        activity.getString(R.string.contact_subject_phone),
                        activity.getString(R.string.export_file_type),
                        null,
                        result);
            }
        }
    }

    /**
     * ProgressListener callback that the export utility calls with a progress value and a message.
     * It can arrive from the worker thread, so the bar and text are updated through runOnUiThread.
     * The message fills the format argument of import_export_fragment_export_progress.
     */
    @Override
    public void onExportProgress(final int progress, final String message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                exportProgressBar.setProgress(progress);
                exportProgressText.setText(
                        getContext().getString(R.string.import_export_fragment_export_progress, message));
            }
        });
    }

    /**
     * Import counterpart of onExportProgress. It drives the import bar, and fills
     * import_export_fragment_import_progress with the message.
     */
    @Override
    public void onImportProgress(final int progress, final String message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                importProgressBar.setProgress(progress);
                importProgressText.setText(
                        getContext().getString(R.string.import_export_fragment_import_progress, message));
            }
        });
    }

    /**
     * After activity is cleared, running tasks and progress callbacks post no more view updates.
     * Updates posted before read the dialog's own context.
     */
    @Override
    public void dismiss() {
        super.dismiss();

        activity = null;
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener and are told apart by view id. Any other id is ignored.
        switch (v.getId()) {
            case R.id.import_export_fragment_import_button:
                startImport();
                break;
            case R.id.import_export_fragment_export_button:
                startExport();
                break;
        }
    }
}
