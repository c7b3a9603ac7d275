/*
 * Seeds the channel provider with two rows, opens the settings screen straight onto its
 * import/export dialog, and drives the dialog's export and import buttons against files in
 * StoragePaths.channelsDirectory. The run helper clicks a button and polls until it is enabled
 * again, collecting every status text so a test can look for the success or failure string. rows
 * flattens the table into name/number/order/logo strings sorted by channel_order, so tests can
 * compare it before and after a round trip. openDialog replaces both the activity and dialog
 * fields, so a test that reopens the dialog must read them again afterwards.
 */
package com.draviria.remote.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.draviria.remote.phone.R;
import com.draviria.remote.provider.ChannelProvider;
import com.draviria.remote.util.StoragePaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Import and export: channel files written and read through the import/export dialog that the settings screen opens. */
@RunWith(RobolectricTestRunner.class)
public class ImportExportDialogTest {

    /**
     * Logo of the first seeded channel; the second has none, so both a blob and a null logo go
     * through export and import.
     */
    private static final byte[] LOGO = {1, 2, 3, 4};

    private Activity activity;
    private ContentResolver resolver;
    private ImportExportDialog dialog;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Orders 0 and 1 fix the sequence that rows() reports.
        insert("ARD", "1", LOGO, 0);
        insert("ZDF", "2", null, 1);
        openDialog(null);
    }

    /**
     * A non-null file becomes the intent's data, which the dialog takes as the file to import; the
     * extra makes the settings screen open the dialog at once.
     */
    private void openDialog(Uri file) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra("action_open_preference", "preference_import_export_dialog").setData(file);
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Taken as the latest dialog shown, so this must follow setup with no other dialog opened
        // in between.
        dialog = (ImportExportDialog) ShadowDialog.getLatestDialog();
    }

    private void insert(String name, String number, byte[] logo, int order) {
        ContentValues values = new ContentValues();
        values.put("channel_id", name);
        values.put("channel_list_number", number);
        values.put("channel_logo", logo);
        values.put("channel_order", order);
        resolver.insert(ChannelProvider.CONTENT_URI, values);
    }

    private List<String> rows() {
        Cursor c = resolver.query(ChannelProvider.CONTENT_URI, null, null, null, "channel_order");
        List<String> rows = new ArrayList<String>();
        while (c.moveToNext()) {
            // The first seeded row becomes its name followed by /1/0/[1, 2, 3, 4]; a null logo
            // prints as null through Arrays.toString.
            rows.add(c.getString(c.getColumnIndex("channel_id")) + "/" + c.getString(c.getColumnIndex("channel_list_number"))
                    + "/" + c.getInt(c.getColumnIndex("channel_order")) + "/" + Arrays.toString(c.getBlob(c.getColumnIndex("channel_logo"))));
        }
        c.close();
        return rows;
    }

    /** Clicks the button and idles until its task has finished; returns every status text shown meanwhile. */
    private List<String> run(int buttonId, int statusId) throws InterruptedException {
        final List<String> shown = new ArrayList<String>();
        // Only onTextChanged records, so every intermediate status is kept even when a later text
        // replaces it before the loop ends.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                shown.add(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        TextView status = (TextView) dialog.findViewById(statusId);
        // Attached before the click, so the first status text is not missed.
        status.addTextChangedListener(watcher);
        dialog.findViewById(buttonId).performClick();
        // The button stays disabled while its task runs; the loop idles the main looper every 20
        // ms until the button is enabled again or 30 s pass.
        long end = System.currentTimeMillis() + 30000;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!dialog.findViewById(buttonId).isEnabled() && System.currentTimeMillis() < end);
        // One more idle delivers anything posted as the task finished, before the watcher is
        // removed.
        shadowOf(Looper.getMainLooper()).idle();
        status.removeTextChangedListener(watcher);
        // Fails the test if the 30 s deadline ran out with the button still disabled.
        assertTrue(dialog.findViewById(buttonId).isEnabled());
        return shown;
    }

    @Test
    public void exportThenImportRestoresTheChannels() throws Exception {
        List<String> before = rows();
        ((AutoCompleteTextView) dialog.findViewById(R.id.import_export_fragment_export_filename_edittext)).setText("mine.xml");
        assertTrue(run(R.id.import_export_fragment_export_button, R.id.export_progress_text)
                .contains(activity.getString(R.string.import_export_fragment_export_success)));
        assertTrue(new File(StoragePaths.channelsDirectory, "mine.xml").exists());

        // Replaces the table with one unrelated row, so getting back exactly the exported rows
        // shows the overwrite removed it.
        resolver.delete(ChannelProvider.CONTENT_URI, null, null);
        insert("old", "9", null, 0);
        ((AutoCompleteTextView) dialog.findViewById(R.id.import_export_fragment_import_filename_edittext)).setText("mine.xml");
        ((CheckBox) dialog.findViewById(R.id.overwrite_channel_checkbox)).setChecked(true);
        assertTrue(run(R.id.import_export_fragment_import_button, R.id.import_progress_text)
                .contains(activity.getString(R.string.import_export_fragment_import_success)));
        // With overwrite checked, the table matches the exported one exactly: orders 0 and 1 and
        // both logos.
        assertEquals(before, rows());

        // Without overwrite the channels are appended after the existing ones.
        ((CheckBox) dialog.findViewById(R.id.overwrite_channel_checkbox)).setChecked(false);
        run(R.id.import_export_fragment_import_button, R.id.import_progress_text);
        // The appended copies take orders 2 and 3 after the existing 0 and 1, and each keeps its
        // logo or null logo.
        assertEquals(Arrays.asList("ARD/1/0/[1, 2, 3, 4]", "ZDF/2/1/null", "ARD/1/2/[1, 2, 3, 4]", "ZDF/2/3/null"), rows());
    }

    @Test
    public void existingFileIsKeptUnlessOverwriteIsChecked() throws Exception {
        ((AutoCompleteTextView) dialog.findViewById(R.id.import_export_fragment_export_filename_edittext)).setText("twice.xml");
        // The first export creates the file; the second, with overwrite_file_checkbox unchecked,
        // must fail because the file exists.
        run(R.id.import_export_fragment_export_button, R.id.export_progress_text);
        assertTrue(run(R.id.import_export_fragment_export_button, R.id.export_progress_text)
                .contains(activity.getString(R.string.import_export_fragment_export_failed)));
        ((CheckBox) dialog.findViewById(R.id.overwrite_file_checkbox)).setChecked(true);
        // Checking overwrite_file_checkbox lets the same name succeed.
        assertTrue(run(R.id.import_export_fragment_export_button, R.id.export_progress_text)
                .contains(activity.getString(R.string.import_export_fragment_export_success)));
    }

    @Test
    public void closingTheDialogAsTheExportEndsKeepsTheFile() throws Exception {
        ((AutoCompleteTextView) dialog.findViewById(R.id.import_export_fragment_export_filename_edittext)).setText("closed.xml");
        ((CheckBox) dialog.findViewById(R.id.send_mail_checkbox)).setChecked(true);
        // the user closes the dialog as soon as the export reports success
        ((TextView) dialog.findViewById(R.id.export_progress_text)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Dismisses from inside the status update itself, while the export task is still
                // finishing, with mail sending checked.
                if (s.toString().equals(activity.getString(R.string.import_export_fragment_export_success))) {
                    dialog.dismiss();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        run(R.id.import_export_fragment_export_button, R.id.export_progress_text);
        assertTrue(new File(StoragePaths.channelsDirectory, "closed.xml").exists());
    }

    @Test
    public void brokenFileOpenedFromElsewhereReportsFailureAndKeepsTheChannels() throws Exception {
        List<String> before = rows();
        // The file lies outside the channels directory; it is cut off mid-tag and its body is not
        // Base64, so the import cannot parse it.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.xml");
        FileOutputStream out = new FileOutputStream(file);
        out.write("<channels><channel channel_id=\"A\" channel_list_number=\"1\">not base64!</channel><chan".getBytes());
        out.close();
        dialog.dismiss();
        openDialog(Uri.fromFile(file));
        // Only the file's name, not its full path, appears in the import field.
        assertEquals("broken.xml", ((AutoCompleteTextView) dialog.findViewById(R.id.import_export_fragment_import_filename_edittext)).getText().toString());
        ((CheckBox) dialog.findViewById(R.id.overwrite_channel_checkbox)).setChecked(true);
        assertTrue(run(R.id.import_export_fragment_import_button, R.id.import_progress_text)
                .contains(activity.getString(R.string.import_export_fragment_import_failed)));
        // Even with overwrite checked, the failed import must leave every seeded row in place.
        assertEquals(before, rows());
    }
}
