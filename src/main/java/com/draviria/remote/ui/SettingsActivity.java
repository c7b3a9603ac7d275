/*
 * Runs the app's settings screen on the platform's PreferenceActivity. onCreate picks one of three
 * preference resources by premium status and ad region, wires the click and change listeners, and
 * can open a dialog named in the launching intent. onPreferenceClick sends each key to one of
 * several actions: a dialog built in code, FragmentScreenActivity with a fragment name, or a
 * purchase, consent or permission flow. The timeout and child safety dialogs read the current
 * values and, on confirm, write them to shared preferences or ChildSafety; new timeouts also go to
 * the application's service. A config fetch calls back to badge four entries, premium events
 * arrive through a listener held from onCreate to onDestroy, and the banner follows the activity
 * lifecycle.
 */
package com.draviria.remote.ui;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.draviria.remote.RemoteApplication;
import com.draviria.remote.ads.AdManager;
import com.draviria.remote.ads.AdPlacement;
import com.draviria.remote.analytics.AnalyticsTracker;
import com.draviria.remote.backend.FetchCallback;
import com.draviria.remote.backend.RemoteService;
import com.draviria.remote.billing2.PremiumListener;
import com.draviria.remote.billing2.PremiumManager;
import com.draviria.remote.device.BaseItem.DataType;
import com.draviria.remote.permission.PermissionCallback;
import com.draviria.remote.permission.PermissionManager;
import com.draviria.remote.phone.R;
import com.draviria.remote.provider.ChannelProvider;
import com.draviria.remote.util.AppUtils;
import com.draviria.remote.util.ChildSafety;
import com.google.android.gms.ads.AdView;

/**
 * The activity is its own listener for preference clicks and changes, permission results, config
 * fetch results and premium events, so every callback lands in the methods below.
 */
public class SettingsActivity extends PreferenceActivity implements 
    Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener,
    ActivityCompat.OnRequestPermissionsResultCallback, FetchCallback, PremiumListener {

    /**
     * Kept as fields, along with help, news and faq, so onSuccess can badge them after the config
     * fetch started in onCreate returns.
     */
    private Preference moreAppsPreference;
    private Preference helpPreference;
    private Preference newsPreference;
    private Preference faqPreference;
    /**
     * Assigned only when the user is not premium; it stays null if the loaded resource has no
     * remove ads key.
     */
    private Preference removeAdsPreference;
    /**
     * Bound by loadAdBanner at the end of onCreate; onPause, onResume and onDestroy use it
     * directly, so it has to be assigned by then.
     */
    private AdView adView;
    /**
     * Application-wide settings object from RemoteApplication; applyNewBadge asks it, per data
     * type, whether an update is available.
     */
    private RemoteService newBadgeTracker;

    /**
     * A null uri, as on the permission path, opens the dialog without data; onCreate passes the
     * launching intent's data instead.
     */
    private Dialog createImportExportDialog(Uri uri) {
        return new ImportExportDialog(this, R.style.DialogTheme, uri);
    }
    
    /**
     * Marks a preference as new only when the tracker reports an update for its data type. From
     * Honeycomb on this uses an icon; on older versions it appends a space and a star to the
     * title.
     */
    private void applyNewBadge(Preference preference, DataType dataType) {
        if (newBadgeTracker.isUpdateAvailable(dataType)) {
            if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
                preference.setIcon(R.drawable.new_indicator_settings);
            } else {
                String newTitle = (String) preference.getTitle() + " \u2606";
                preference.setTitle(newTitle);
            }
        }
    }
    
    /**
     * Looks the banner up in the layout set by setContentView, so it must run after that call;
     * AdManager then fills it for the settings placement.
     */
    private void loadAdBanner() {
        adView = (AdView) findViewById(R.id.adView);
        AdManager.loadBanner(this, adView, AdPlacement.SETTINGS_SCREEN_BANNER);
    }
    
    /**
     * Puts the app version into the About summary. For premium users it also marks the entry as
     * pro, with an icon or a " PRO" title suffix, using the same version split as applyNewBadge.
     */
    private void setupAboutPreference() {
        Preference aboutPreference = findPreference(getString(R.string.settings_key_about));
        String aboutSummary = getString(R.string.settings_fragment_about_summary, AppUtils.getAppVersionName(getApplicationContext()));
        aboutPreference.setSummary(aboutSummary);
        aboutPreference.setOnPreferenceClickListener(this);
        
        PremiumManager premiumManager = PremiumManager.getInstance(this);
        if (premiumManager.isPremium()) {
            if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
                aboutPreference.setIcon(R.drawable.pro_app_indicator_settings);
            } else {
                String newTitle = (String) aboutPreference.getTitle() + " PRO";
                aboutPreference.setTitle(newTitle);            
            }
        }
    }
    
    /**
     * Logs the billing use, then hands off to PremiumManager. onActivityResult gives
     * PremiumManager the first chance at results, and grants come back through onGranted.
     */
    private void startProPurchase() {
        AnalyticsTracker.logInAppBillingUsed();
        PremiumManager premiumManager = PremiumManager.getInstance(this);
        premiumManager.startPurchase(this);
    }
    
    /**
     * Builds the child safety lock dialog, prefilled with the stored PIN and both enter flags;
     * nothing is written unless confirm is pressed.
     */
    private Dialog createChildSafetyDialog() {
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View childSafetyLockView = LayoutInflater.from(this).inflate(R.layout.child_safety_dialog_layout, null);

        TextView title = (TextView) childSafetyLockView.findViewById(R.id.dialog_title);
        title.setText(R.string.settings_child_safty_lock_dialog_title);
        
        TextView message = (TextView) childSafetyLockView.findViewById(R.id.dialog_message);
        message.setText(R.string.settings_child_safty_lock_dialog_detail);

        final EditText pinEdit = (EditText) childSafetyLockView.findViewById(R.id.dialog_edittext);
        pinEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Concatenating with an empty string turns whatever getPinCode returns into text for the
        // field.
        pinEdit.setText(ChildSafety.getPinCode(this) + "");
        
        final CheckBox preEnterCheckbox = (CheckBox) childSafetyLockView.findViewById(R.id.pre_enter_checkbox);
        preEnterCheckbox.setChecked(ChildSafety.isPreEnterFlag(this));
        
        final CheckBox postEnterCheckbox = (CheckBox) childSafetyLockView.findViewById(R.id.post_enter_checkbox);
        postEnterCheckbox.setChecked(ChildSafety.isPostEnterFlag(this));

        Button cancelButton = (Button) childSafetyLockView.findViewById(R.id.dialog_cancel_button);
        cancelButton.setText(R.string.channel_timeour_dialog_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               dialog.cancel(); 
            }
        });

        Button confirmButton = (Button) childSafetyLockView.findViewById(R.id.dialog_confirm_button);
        confirmButton.setText(R.string.channel_timeour_dialog_confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog is dismissed first, but the captured field and checkbox references
                // still hold what the user entered, so they can be read afterwards. The PIN is
                // stored as the field's text.
                dialog.cancel();
                
                ChildSafety.setPinCode(SettingsActivity.this, pinEdit.getText().toString());
                ChildSafety.setPreEnterFlag(SettingsActivity.this, preEnterCheckbox.isChecked());
                ChildSafety.setPostEnterFlag(SettingsActivity.this, postEnterCheckbox.isChecked());
            }
        });

        dialog.setContentView(childSafetyLockView);

        return dialog;
    }
    
    /**
     * Each open method starts FragmentScreenActivity with a fragment name in extra_fragment and
     * extra_dim_background set to true; only the name differs between them.
     */
    private void openMoreApps() {
        Intent startIntent = new Intent(SettingsActivity.this, FragmentScreenActivity.class);
        startIntent.putExtra("extra_fragment", "MoreAppsFragment");
        startIntent.putExtra("extra_dim_background", true);
        startActivity(startIntent);
    }

    private void openAbout() {
        Intent startIntent = new Intent(SettingsActivity.this, FragmentScreenActivity.class);
        startIntent.putExtra("extra_fragment", "AboutFragment");
        startIntent.putExtra("extra_dim_background", true);
        startActivity(startIntent);
    }

    private void openDataPrivacy() {
        Intent startIntent = new Intent(SettingsActivity.this, FragmentScreenActivity.class);
        startIntent.putExtra("extra_fragment", "DataPrivacyFragment");
        startIntent.putExtra("extra_dim_background", true);
        startActivity(startIntent);
    }
    
    /**
     * Every consent outcome except onDone opens the consent form, so the choice can be changed.
     */
    private void showAdConsent() {
        AdManager.requestConsent(this, new AdManager.ConsentCallback() {
            @Override
            public void onPersonalized() {
                AdManager.showConsentForm(SettingsActivity.this, null);
            }

            @Override
            public void onNonPersonalized() {
                AdManager.showConsentForm(SettingsActivity.this, null);
            }

            @Override
            public void onUnknown() {
                AdManager.showConsentForm(SettingsActivity.this, null);
            }

            @Override
            public void onDone() {
            }
            
        }, false);
    }
    
    private void openAnalytics() {
        Intent startIntent = new Intent(SettingsActivity.this, FragmentScreenActivity.class);
        startIntent.putExtra("extra_fragment", "AnalyticsFragment");
        startIntent.putExtra("extra_dim_background", true);
        startActivity(startIntent);
    }
    
    private void openHelp() {
        Intent startIntent = new Intent(SettingsActivity.this, FragmentScreenActivity.class);
        startIntent.putExtra("extra_fragment", "HelpFragment");
        startIntent.putExtra("extra_dim_background", true);
        startActivity(startIntent);
    }
    
    private void openNews() {
        Intent startIntent = new Intent(SettingsActivity.this, FragmentScreenActivity.class);
        startIntent.putExtra("extra_fragment", "NewsFragment");
        startIntent.putExtra("extra_dim_background", true);
        startActivity(startIntent);
    }
    
    private void openFaq() {
        Intent startIntent = new Intent(SettingsActivity.this, FragmentScreenActivity.class);
        startIntent.putExtra("extra_fragment", "FAQFragment");
        startIntent.putExtra("extra_dim_background", true);
        startActivity(startIntent);
    }
    
    private void openAssistantRegisterDevice() {
        Intent startIntent = new Intent(SettingsActivity.this, FragmentScreenActivity.class);
        startIntent.putExtra("extra_fragment", "AssistantRegisterDeviceFragment");
        startIntent.putExtra("extra_dim_background", true);
        startActivity(startIntent);
    }
    
    private void openAssistantRegisterUser() {
        Intent startIntent = new Intent(SettingsActivity.this, FragmentScreenActivity.class);
        startIntent.putExtra("extra_fragment", "AssistantRegisterUserFragment");
        startIntent.putExtra("extra_dim_background", true);
        startActivity(startIntent);
    }

    /**
     * Asks for confirmation before deleteAllChannels; cancel leaves the channels as they are.
     */
    private Dialog createDeleteChannelsDialog() {
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View deleteTVChannelsView = LayoutInflater.from(this).inflate(R.layout.custom_dialog_layout, null);

        TextView title = (TextView) deleteTVChannelsView.findViewById(R.id.dialog_title);
        title.setText(R.string.settings_fragment_delete_channel_dialog_title);
        
        TextView message = (TextView) deleteTVChannelsView.findViewById(R.id.dialog_message);
        message.setText(R.string.settings_fragment_delete_channel_dialog_text);

        Button cancelButton = (Button) deleteTVChannelsView.findViewById(R.id.dialog_cancel_button);
        cancelButton.setText(R.string.settings_fragment_reject_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               dialog.cancel(); 
            }
        });

        Button confirmButton = (Button) deleteTVChannelsView.findViewById(R.id.dialog_confirm_button);
        confirmButton.setText(R.string.settings_fragment_delete_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
                deleteAllChannels();
            }
        });

        dialog.setContentView(deleteTVChannelsView);

        return dialog;
    }
    
    /**
     * Edits the command timeout, stored as an int under settings_key_command_timeout. When nothing
     * is stored it falls back to the integer parsed from the command_timeout string resource.
     */
    private Dialog createCommandTimeoutDialog() {
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View inputTimoutView = LayoutInflater.from(this).inflate(R.layout.custom_edit_text_dialog, null);

        TextView title = (TextView) inputTimoutView.findViewById(R.id.dialog_title);
        title.setText(R.string.settings_command_timeout_title);
        
        TextView message = (TextView) inputTimoutView.findViewById(R.id.dialog_message);
        message.setText(R.string.settings_command_timeout_detail);

        final EditText timeoutEdit = (EditText) inputTimoutView.findViewById(R.id.dialog_edittext);
        timeoutEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        
        final String timeoutKey = getString(R.string.settings_key_command_timeout);
        // Integer.valueOf throws NumberFormatException if the resource text is not a plain
        // integer, so the resource must hold digits only.
        int defaultTimeout = Integer.valueOf(getString(R.string.command_timeout));
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        int timeout = sharedPrefs.getInt(timeoutKey, defaultTimeout);
        timeoutEdit.setText(timeout+"");
        
        Button cancelButton = (Button) inputTimoutView.findViewById(R.id.dialog_cancel_button);
        cancelButton.setText(R.string.channel_timeour_dialog_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               dialog.cancel(); 
            }
        });

        Button confirmButton = (Button) inputTimoutView.findViewById(R.id.dialog_confirm_button);
        confirmButton.setText(R.string.channel_timeour_dialog_confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
                
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
                
                // An empty or unparsable entry, such as a blank field, leaves timeout at 0, and
                // the clamp below then raises it to the minimum.
                int timeout = 0;
                try {
                    timeout = Integer.valueOf(timeoutEdit.getText().toString());
                } catch (NumberFormatException e) {
                }

                int minTimeout = Integer.valueOf(getString(R.string.command_min_timeout));
                // Clamps from below only. If the resource minimum were 3, an entry of 1 is stored
                // as 3, while an entry of 8 stays 8.
                timeout = Math.max(timeout, minTimeout);
                
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putInt(timeoutKey, timeout);
                
                // The service gets the new value before the editor commits, so the running service
                // and the stored preference both hold it by the time this handler returns.
                RemoteApplication application = (RemoteApplication) getApplication();
                application.getService().setCommandTimeout(timeout);
                
                // commit writes synchronously on the UI thread, unlike apply.
                editor.commit();
            }
        });

        dialog.setContentView(inputTimoutView);

        return dialog;
    }
    
    /**
     * Follows the same flow as the command timeout dialog, but for the timeout under
     * settings_key_switch_channel_timeout. Its entry is enabled only while the switch channel
     * preference is on, as onPreferenceChange arranges.
     */
    private Dialog createSwitchTimeoutDialog() {
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View inputTimoutView = LayoutInflater.from(this).inflate(R.layout.custom_edit_text_dialog, null);

        TextView title = (TextView) inputTimoutView.findViewById(R.id.dialog_title);
        title.setText(R.string.settings_show_channel_info_timout_title);
        
        TextView message = (TextView) inputTimoutView.findViewById(R.id.dialog_message);
        message.setText(R.string.settings_show_channel_info_timout_detail);

        final EditText timeoutEdit = (EditText) inputTimoutView.findViewById(R.id.dialog_edittext);
        timeoutEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        
        final String timeoutKey = getString(R.string.settings_key_switch_channel_timeout);
        // Declared final because the confirm handler below reuses it, both as the lower bound and
        // as the fallback shown when nothing is stored.
        final int defaultTimeout = Integer.valueOf(getString(R.string.info_command_timeout));
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        int timeout = sharedPrefs.getInt(timeoutKey, defaultTimeout);
        timeoutEdit.setText(timeout+"");
        
        Button cancelButton = (Button) inputTimoutView.findViewById(R.id.dialog_cancel_button);
        cancelButton.setText(R.string.channel_timeour_dialog_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               dialog.cancel(); 
            }
        });

        Button confirmButton = (Button) inputTimoutView.findViewById(R.id.dialog_confirm_button);
        confirmButton.setText(R.string.channel_timeour_dialog_confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
                
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
                
                int timeout = 0;
                try {
                    timeout = Integer.valueOf(timeoutEdit.getText().toString());
                } catch (NumberFormatException e) {
                }
                // Here the default is also the floor. With a default of 5, an entry of 2 or a
                // blank field is stored as 5, while 9 stays 9.
                timeout = Math.max(timeout, defaultTimeout);
                
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putInt(timeoutKey, timeout);
                
                RemoteApplication application = (RemoteApplication) getApplication();
                application.getService().setSwitchChannelTimeout(timeout);
                
                editor.commit();
            }
        });

        dialog.setContentView(inputTimoutView);

        return dialog;
    }
    
    /**
     * A null selection and null arguments ask ChannelProvider to delete every row under its
     * content URI.
     */
    private void deleteAllChannels() {
        ContentResolver contentResolver = getContentResolver();
        contentResolver.delete(ChannelProvider.CONTENT_URI, null, null);
    }

    /**
     * Only the premium app SKU triggers anything: TVRemoteActivity starts with CLEAR_TOP and
     * NEW_TASK, so activities above an existing instance of it in its task are closed.
     */
    @Override
    public void onGranted(String sku) {
        if ("feature_premium_app".equals(sku)) {
            // open TV remote activity
            Intent intent = new Intent(this, TVRemoteActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Revocation and restore events need no change on this screen.
     */
    @Override
    public void onRevoked(String sku) {
        
    }

    @Override
    public void onFailure() {
        
    }

    /**
     * Fires when the fetch started in onCreate succeeds, and badges whichever of the four content
     * entries has an update for its data type.
     */
    @Override
    public void onSuccess() {
        applyNewBadge(moreAppsPreference, DataType.TYPE_APP);
        applyNewBadge(newsPreference, DataType.TYPE_NEWS);
        applyNewBadge(helpPreference, DataType.TYPE_VIDEO);
        applyNewBadge(faqPreference, DataType.TYPE_FAQ);
    }
    
    @Override
    public void onRestored(String sku) {
        
    }

    @Override
    public void onRestoreRevoked(String sku) {
        
    }
    /**
     * PremiumManager sees every activity result first; only the results it does not claim reach
     * the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        PremiumManager premiumManager = PremiumManager.getInstance(this);
        boolean handled = premiumManager.handleActivityResult(requestCode, resultCode, data);
        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * Order matters here. The layout is set before the title and banner views are looked up,
     * preferences are added before any findPreference, and the four badge fields are set before
     * fetchConfig can call back.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.preference_list_content);
        
        final TextView dialogTitle = (TextView)findViewById(R.id.dialog_title);
        dialogTitle.setText(R.string.main_control_panel_options);        
        
        PremiumManager premiumManager = PremiumManager.getInstance(this);
        boolean isPremum = premiumManager.isPremium();
        
        // Registered before any purchase can start from this screen; onDestroy removes it again.
        PremiumManager.getInstance(this).addListener(this);
        
        // Premium users get the pro resource. Everyone else gets one of two resources, depending
        // on whether AdManager places the device in the EEA.
        if (isPremum) {
            addPreferencesFromResource(R.xml.preferences_pro);
        } else if (AdManager.isEeaLocation(this)) {
            addPreferencesFromResource(R.xml.preferences);
        } else {
            addPreferencesFromResource(R.xml.preferences_non_eu);
        }
        
        // These keys are looked up without null checks, so each must exist in all three preference
        // resources.
        findPreference(getString(R.string.settings_key_delete_all_channels)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.settings_key_switch_chanel)).setOnPreferenceChangeListener(this);
        findPreference(getString(R.string.settings_key_switch_channel_timeout)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.settings_key_child_safety_lock)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.settings_key_import_export_channel)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.settings_key_sync_watch)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.settings_key_alexa)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.settings_key_alexa_user)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.settings_key_command_timeout)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.settings_key_data_privacy)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.settings_key_analytics)).setOnPreferenceClickListener(this);
        
        // The ad consent entry may be missing from the loaded resource, hence the null check
        // before wiring it.
        Preference adConsentPreference = findPreference(getString(R.string.settings_key_ad_consent));
        if (adConsentPreference != null) {
            adConsentPreference.setOnPreferenceClickListener(this);
        }
        
        moreAppsPreference = findPreference(getString(R.string.settings_key_more_apps));
        moreAppsPreference.setOnPreferenceClickListener(this);
        helpPreference = findPreference(getString(R.string.settings_key_help));
        helpPreference.setOnPreferenceClickListener(this);
        newsPreference = findPreference(getString(R.string.settings_key_news));
        newsPreference.setOnPreferenceClickListener(this);
        faqPreference = findPreference(getString(R.string.settings_key_faq));
        faqPreference.setOnPreferenceClickListener(this);
        
        // Premium users never get a listener on remove ads, so startProPurchase cannot be reached
        // from that entry for them.
        if (!isPremum) {
            removeAdsPreference = findPreference(getString(R.string.settings_key_remove_ads));
            if (removeAdsPreference != null) {
                removeAdsPreference.setOnPreferenceClickListener(this);
            }
        }
        
        setupAboutPreference();
        
        // A caller can open a dialog right away by naming it in the action_open_preference extra.
        // Names are compared ignoring case, and an empty or unknown name opens nothing. The
        // import/export dialog receives the intent's data URI.
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("action_open_preference")) {
            Bundle extras = intent.getExtras();
            String prefToOpen = extras.getString("action_open_preference");
            if (!TextUtils.isEmpty(prefToOpen)) {
                Dialog dialog = null;
                if ("preference_child_safety_dialog".equalsIgnoreCase(prefToOpen)) {
                    dialog = createChildSafetyDialog();
                    dialog.show();
                } else if ("preference_import_export_dialog".equalsIgnoreCase(prefToOpen)) {
                    dialog = createImportExportDialog(intent.getData());
                    dialog.show();
                }
            }
        }

        // fetch config to mark new items with a badge
        newBadgeTracker = ((RemoteApplication)getApplicationContext()).getSettings();
        // With this activity as the callback, success leads to onSuccess, which needs the four
        // badge preferences assigned above.
        newBadgeTracker.fetchConfig(this);
        
        // Done last; adView must be bound before the first onResume, which follows onCreate.
        loadAdBanner();
    }

    /**
     * Releases the banner, and drops the listener added in onCreate so this activity stops
     * receiving premium events once it is gone.
     */
    @Override
    protected void onDestroy() {
        adView.destroy();
        PremiumManager.getInstance(this).removeListener(this);
        super.onDestroy();
    }

    /**
     * The banner pauses before the superclass pause; onResume resumes it after the superclass
     * resume.
     */
    @Override
    protected void onPause() {
        adView.pause();
        super.onPause();
    }
    
    /**
     * Toggling switch channel enables or disables the timeout entry to match the new Boolean.
     * Returning true lets the preference store the new value.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        if (preference.getKey().equals(getString(R.string.settings_key_switch_chanel))) {
            Boolean enable = (Boolean) newValue;
            Preference timeOutPreference = findPreference(getString(R.string.settings_key_switch_channel_timeout));
            timeOutPreference.setEnabled(enable);
        }

        return true;
    }

    /**
     * Each key picks exactly one action. Dialog branches only build a dialog, which is shown once
     * at the end; navigation, purchase, consent and permission branches act directly. Sync watch
     * just finishes this screen, and every click is reported as handled.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {

        Dialog dialog = null;
        String key = preference.getKey();
        if (key.equals(getString(R.string.settings_key_delete_all_channels))) {
            dialog = createDeleteChannelsDialog();
        } else if (key.equals(getString(R.string.settings_key_switch_channel_timeout))) {
            dialog = createSwitchTimeoutDialog();
        } else if (key.equals(getString(R.string.settings_key_import_export_channel))) {
            // Storage permission is requested with code 123. The callback opens the import/export
            // dialog without a URI only for that code, and denial does nothing. Results come back
            // through onRequestPermissionsResult.
            PermissionManager.getInstance().requestPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 123, new PermissionCallback() {
                @Override
                public void onGranted(int requestCode) {
                    if (123 == requestCode) {
                        createImportExportDialog(null).show();
                    }
                }

                @Override
                public void onDenied(int requestCode) {
                }
            });
        } else if (key.equals(getString(R.string.settings_key_child_safety_lock))) {
            dialog = createChildSafetyDialog();
        } else if (key.equals(getString(R.string.settings_key_about))) {
            openAbout();
        } else if (key.equals(getString(R.string.settings_key_more_apps))) {
            openMoreApps();
        } else if (key.equals(getString(R.string.settings_key_help))) {
            openHelp();
        } else if (key.equals(getString(R.string.settings_key_news))) {
            openNews();
        } else if (key.equals(getString(R.string.settings_key_faq))) {
            openFaq();
        } else if (key.equals(getString(R.string.settings_key_remove_ads))) {
            startProPurchase();
        } else if (key.equals(getString(R.string.settings_key_sync_watch))) {
            finish();
        } else if (key.equals(getString(R.string.settings_key_alexa))) {
            openAssistantRegisterDevice();
        } else if (key.equals(getString(R.string.settings_key_alexa_user))) {
            openAssistantRegisterUser();
        } else if (key.equals(getString(R.string.settings_key_command_timeout))) {
            dialog = createCommandTimeoutDialog();
        } else if (key.equals(getString(R.string.settings_key_data_privacy))) {
            openDataPrivacy();
        } else if (key.equals(getString(R.string.settings_key_analytics))) {
            openAnalytics();
        } else if (key.equals(getString(R.string.settings_key_ad_consent))) {
            showAdConsent();
        }
        
        if (dialog != null) {
            dialog.show();
        }
        return true;
    }

    /**
     * PermissionManager takes the results it recognises, which is how the import/export callback
     * runs; anything else goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (!PermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    
    @Override
    protected void onResume() {
        // The superclass resume comes first, so the banner resumes only once the activity is
        // active again.
        super.onResume();
        adView.resume();
    }
    
}
