/*
 * Wraps Firebase Realtime Database, Remote Config, Storage and Auth behind RemoteService: content
 * lists and user records come from the database, flags and version numbers from Remote Config, and
 * configuration files from Storage. List loads and file downloads first check for a signed-in user
 * and, if there is none, sign in with the email and password last given to setCredentials or
 * signIn before continuing. Update checks compare a Remote Config number with the value
 * saveVersion stored in default SharedPreferences. Registered ConfigListeners share one database
 * listener on the app configuration node, attached with the first listener and detached when the
 * last is removed.
 */
package com.draviria.remote.backend;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.draviria.remote.phone.R;
import com.draviria.remote.device.AppInfo;
import com.draviria.remote.device.BaseItem;
import com.draviria.remote.device.DownloadInfo;
import com.draviria.remote.device.FeaturedItem;
import com.draviria.remote.device.ProductInfo;
import com.draviria.remote.infrared.setup.RemoteConfiguration;
import com.draviria.remote.tv.DeviceCategory;
import com.draviria.remote.util.DeviceTypeStore;
import com.draviria.remote.ads.AdPlacement;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.FirebaseStorage;

import java.util.ArrayList;
import java.util.List;

public class FirebaseRemoteService implements RemoteService, ValueEventListener {

    /**
     * Preference key of the first-run flag, kept in the same default SharedPreferences file as the
     * saved version numbers.
     */
    private static String initializedKey = "key_initialized";
    private final Context context;
    private DatabaseReference database;
    private FirebaseRemoteConfig remoteConfig;
    private FirebaseStorage storage;
    private FirebaseAuth auth;
    /**
     * Receivers of download-total changes; while it is non-empty, this object is registered as
     * value listener on the app configuration node.
     */
    private List<ConfigListener> configListeners;
    /**
     * Credentials for the automatic sign-in done by loadList and downloadFile; they stay null
     * until setCredentials or signIn assigns them.
     */
    private String email;
    private String password;

    public FirebaseRemoteService(Context context) {
        this.context = context;
        this.database = FirebaseDatabase.getInstance().getReference();
        this.remoteConfig = FirebaseRemoteConfig.getInstance();
        // Until a fetch is activated, the getters below return values from this XML, or the
        // library's zero, false or empty defaults for keys it lacks.
        remoteConfig.setDefaults(R.xml.remote_config_defaults);
        this.storage = FirebaseStorage.getInstance();
        this.auth = FirebaseAuth.getInstance();
        this.configListeners = new ArrayList<>();
        // On first start, store the current remote versions so nothing is reported as updated
        if (!isInitialized()) {
            // No fetch has run yet here, so the versions saved are whatever Remote Config
            // currently holds: these defaults or values activated in an earlier session.
            loadAllLists();
            markInitialized();
        }
    }

    /**
     * Adds count to downloadNumber under the app configuration node inside a transaction, so
     * concurrent increments from several devices are not lost; e.g. a stored 41 with count 1
     * becomes 42.
     */
    private void incrementDownloadNumber(final int count) {
        database.child(BaseItem.DataType.TYPE_APP_CONFIGURATION.getDataName()).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Object value = mutableData.child("downloadNumber").getValue();
                // With no counter present the data is committed unchanged, so this code never
                // creates the field.
                if (value == null) {
                    return Transaction.success(mutableData);
                }
                try {
                    // Whole numbers are read back as Long; any other type makes the cast throw,
                    // and the empty catch then leaves the counter as it was.
                    long downloadNumber = ((long) value) + count;
                    mutableData.child("downloadNumber").setValue(downloadNumber);
                }catch (Exception ex){}
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData) {

            }
        });
    }

    /**
     * Runs queryList once a user is signed in; a failed automatic sign-in is reported as onEmpty,
     * the same as a list with no items.
     */
    private void loadList(final BaseItem.DataType dataType, final Class clazz, final ListCallback callback, final String orderById) {
        if (!isSignedIn())
            signInWithEmail(email, password, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        queryList(dataType, clazz, callback, orderById);
                    } else {
                        callback.onEmpty();
                    }
                }
            });
        else {
            queryList(dataType, clazz, callback, orderById);
        }
    }

    private void saveLong(String key, long value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    private void signInWithEmail(String email, String password, OnCompleteListener<AuthResult> listener) {
        auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(listener);
    }

    private long getLong(String key, long defaultValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getLong(key, defaultValue);
    }

    /**
     * Reads the node once, sorted by the orderById child, and turns each child into clazz, keeping
     * only active items and tagging each with its database key; the list keeps the query's order.
     */
    private void queryList(final BaseItem.DataType dataType, final Class clazz, final ListCallback callback, String orderById) {
        database.child(dataType.getDataName()).orderByChild(orderById).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    if (dataSnapshot != null && dataSnapshot.getChildrenCount() > 0) {
                        Iterable<DataSnapshot> children = dataSnapshot.getChildren();
                        // Sized for all children, though inactive ones are dropped, so if every
                        // item is inactive onLoaded receives an empty list rather than onEmpty
                        // being called.
                        List list = new ArrayList((int) dataSnapshot.getChildrenCount());
                        for (DataSnapshot child : children) {

                            // The cast needs clazz to extend BaseItem; an exception here or inside
                            // onLoaded is swallowed by the catch below, and then the callback gets
                            // neither onLoaded nor onEmpty.
                            BaseItem value = (BaseItem) child.getValue(clazz);
                            if (value != null && value.active) {
                                value.setKey(child.getKey());
                                list.add(value);
                            }
                        }
                        callback.onLoaded(list);
                    } else {
                        callback.onEmpty();
                    }
                } catch (Exception ex) {

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read, such as one denied by database rules, is reported as an empty
                // list.
                callback.onEmpty();
            }
        });
    }

    private void downloadBytes(final String url, final DownloadCallback<byte[]> callback) {
        // getBytes fails once the file exceeds this limit of 1,048,576 bytes, so larger files
        // arrive as onFailure.
        final long ONE_MEGABYTE = 1024 * 1024;
        storage.getReferenceFromUrl(url).getBytes(ONE_MEGABYTE).addOnSuccessListener(new OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                callback.onDownloaded(url, bytes);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                callback.onFailure();
            }
        });
    }

    /**
     * Saves the current Remote Config version of the app, news, FAQ and video lists; the IR
     * configuration type is not among them.
     */
    private void loadAllLists() {
        saveVersion(BaseItem.DataType.TYPE_APP);
        saveVersion(BaseItem.DataType.TYPE_NEWS);
        saveVersion(BaseItem.DataType.TYPE_FAQ);
        saveVersion(BaseItem.DataType.TYPE_VIDEO);
    }

    private void markInitialized() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(initializedKey, true);
        editor.apply();
    }

    private boolean isInitialized() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(initializedKey, false);
    }

    @Override
    public String getConfigString(String key) {
        return remoteConfig.getString(key);
    }

    @Override
    public void fetchConfig(final FetchCallback callback) {
        // The argument is the cache lifetime in seconds: within an hour of the last successful
        // fetch, cached values are returned without a network request.
        remoteConfig.fetch(3600).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    // Fetched values stay invisible to getString, getBoolean and getLong until
                    // activated, so onSuccess means the new values are already in use.
                    remoteConfig.activateFetched();
                    callback.onSuccess();
                } else
                    callback.onFailure();
            }
        });
    }

    @Override
    public void addConfigListener(ConfigListener listener) {
        if (listener != null) {
            // Firebase delivers the node's current value right after attaching, so the first
            // listener is notified without waiting for a change; a listener added twice is stored
            // twice and gets each change twice.
            if (configListeners.isEmpty()) {
                configListeners.add(listener);
                database.child(BaseItem.DataType.TYPE_APP_CONFIGURATION.getDataName()).addValueEventListener(this);
            }
            else {
                configListeners.add(listener);
            }
        }
    }

    @Override
    public void loadApps(ListCallback<FeaturedItem> callback) {
        loadList(BaseItem.DataType.TYPE_APP, FeaturedItem.class, callback, "orderNo");
    }

    @Override
    public void downloadIrConfig(final DeviceCategory category, final ProductInfo product, final ConfigListener listener, final boolean incrementDownload) {
        downloadFile(product.getConfigurationURL(), new DownloadCallback<byte[]>() {
            @Override
            public void onDownloaded(String url, byte[] data) {
                RemoteConfiguration config = new RemoteConfiguration(true);
                config.parseXml(data);
                config.setName(product.getKey());
                DeviceTypeStore.deleteChannelData(context, category);
                DeviceTypeStore.saveChannelData(context, category, data);
                listener.onLoaded(category, config);
            }

            @Override
            public void onFailure() {
                listener.onLoadFailed(category);
            }
        });
    }

    @Override
    public void downloadFile(final String url, final DownloadCallback<byte[]> callback) {
        // A null or empty URL returns at once with no callback, which a caller cannot tell from a
        // pending download.
        if (!TextUtils.isEmpty(url)) {
            if (!isSignedIn()) {
                signInWithEmail(email, password, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            downloadBytes(url, callback);
                        } else {
                            callback.onFailure();
                        }
                    }
                });
            }
            else {
                downloadBytes(url, callback);
            }
        }
    }

    @Override
    public void checkAppType(String appId, final AuthCallback callback, final String appType) {
        if (callback != null) {
            if (TextUtils.isEmpty(appType) || TextUtils.isEmpty(appId)) {
                callback.onChecked(false);
            }
            else {
                database.child(BaseItem.DataType.TYPE_USER.getDataName()).child(appId).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        callback.onChecked(false);
                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot != null && dataSnapshot.getChildrenCount() > 0) {
                            AppInfo info = dataSnapshot.getValue(AppInfo.class);
                            if (info != null) {
                                // E.g. a stored "tv" checked against "phone" gives true and
                                // against "tv" gives false; a record whose appType is null also
                                // gives true, since equals then returns false.
                                callback.onChecked(!appType.equals(info.getAppType()));
                                return;
                            }
                        }
                        callback.onChecked(false);
                    }
                });
            }
        }
    }

    @Override
    public void setCredentials(String email, String password) {
        this.email = email;
        this.password = password;
    }

    @Override
    public void signIn(String email, String password, final AuthCallback callback) {
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            if(callback != null)
                callback.onFailure();
        } else {
            // Any current session is ended first so that the result reflects only these
            // credentials.
            if (auth.getCurrentUser() != null) {
                auth.signOut();
            }
            // The credentials are stored before the result is known, so even rejected ones are
            // reused by later automatic sign-ins.
            this.email = email;
            this.password = password;
            signInWithEmail(email, password, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(Task<AuthResult> task) {
                    if(callback != null) {
                        if (task.isSuccessful())
                            callback.onSuccess();
                        else
                            callback.onFailure();
                    }
                }
            });
        }
    }

    @Override
    public boolean isSignedIn() {
        // True for any signed-in user, whether or not it matches the stored email.
        return auth.getCurrentUser() != null;
    }

    @Override
    public boolean isSettingEnabled(AdPlacement placement, String prefix) {
        // The key joins prefix and the placement's enum constant name, e.g. prefix "AD_" with a
        // constant named X reads key "AD_X".
        return getBooleanConfig(prefix + placement.name());
    }

    @Override
    public boolean isUpdateAvailable(BaseItem.DataType type) {
        // Compares the Remote Config number under the upper-cased data name with the value
        // saveVersion stored under the plain data name (0 if never saved); e.g. for a data name
        // "faq", FAQ = 5 against a stored 4 gives true, and after saveVersion both are 5 and it
        // gives false.
        return getNumberConfig(type.getDataName().toUpperCase()) > getLong(type.getDataName(), 0);
    }

    @Override
    public void removeConfigListener(ConfigListener listener) {
        configListeners.remove(listener);
        if (configListeners.isEmpty())
            database.child(BaseItem.DataType.TYPE_APP_CONFIGURATION.getDataName()).removeEventListener(this);
    }

    @Override
    public void loadVideos(ListCallback<FeaturedItem> callback) {
        loadList(BaseItem.DataType.TYPE_VIDEO, FeaturedItem.class, callback, "orderNo");
    }

    @Override
    public void saveVersion(BaseItem.DataType type) {
        // Copies the currently active version number into preferences, which marks that content
        // type as seen for isUpdateAvailable.
        long val = getNumberConfig(type.getDataName().toUpperCase());
        saveLong(type.getDataName(), val);
    }

    @Override
    public void incrementDownloadCount(final String productKey) {
        // Raises downloadNumber of one IR configuration by 1 in a transaction; a product without
        // that field is left unchanged and, since hasChild then fails below, the app total is not
        // raised either.
        database.child(BaseItem.DataType.TYPE_IR_CONFIGURATION.getDataName()).child(productKey).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Object value = mutableData.child("downloadNumber").getValue();
                if (value == null) {
                    return Transaction.success(mutableData);
                }
                try {
                    long downloadNumber = (long) value + 1;
                    mutableData.child("downloadNumber").setValue(downloadNumber);
                }catch (Exception ex){}
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData) {
                // The total is raised once the product's count is committed, not in doTransaction,
                // which may run more than once.
                if (committed && currentData.hasChild("downloadNumber")) {
                    incrementDownloadNumber(1);
                }
            }
        });
    }

    @Override
    public void saveUser(String userHash, String appType) {
        // Empty inputs are ignored; the two fields are written by separate, non-atomic calls.
        // checkAppType reads this record when given the same id as userHash.
        if (!TextUtils.isEmpty(userHash) && !TextUtils.isEmpty(appType)) {
            DatabaseReference child = database.child(BaseItem.DataType.TYPE_USER.getDataName()).child(userHash);
            child.child("userHash").setValue(userHash);
            child.child("appType").setValue(appType);
        }
    }

    @Override
    public boolean shouldShowRateDialog() {
        return getBooleanConfig("RATE_APP_DIALOG");
    }

    @Override
    public int getRateThreshold() {
        // The long is narrowed to int, so a configured value outside int range wraps around
        // instead of being clamped.
        return (int) getNumberConfig("RATE_APP_DIALOG_THRESHOLD");
    }

    @Override
    public void loadNews(ListCallback<FeaturedItem> callback) {
        loadList(BaseItem.DataType.TYPE_NEWS, FeaturedItem.class, callback, "orderNo");
    }

    @Override
    public boolean hasImageProvider(String manufacturerType) {
        // E.g. "abc" reads key "ABC_IMAGE_PROVIDER"; a null manufacturerType throws
        // NullPointerException.
        return getBooleanConfig(manufacturerType.toUpperCase() + "_IMAGE_PROVIDER");
    }

    @Override
    public void loadFaqs(ListCallback<FeaturedItem> callback) {
        loadList(BaseItem.DataType.TYPE_FAQ, FeaturedItem.class, callback, "orderNo");
    }

    /**
     * Public helpers outside RemoteService; with no value from the defaults or a fetch, keys read
     * false and 0.
     */
    public boolean getBooleanConfig(String key) {
        return remoteConfig.getBoolean(key);
    }

    public long getNumberConfig(String key) {
        return remoteConfig.getLong(key);
    }

    @Override
    public void loadIrConfigs(ListCallback<ProductInfo> callback) {
        // IR configurations are sorted by manufacturer rather than by orderNo like the other
        // lists.
        loadList(BaseItem.DataType.TYPE_IR_CONFIGURATION, ProductInfo.class, callback, "manufacturer");
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        DownloadInfo snapshotValue = dataSnapshot.getValue(DownloadInfo.class);
        if (snapshotValue != null) {
            for (ConfigListener listener : configListeners) {
                listener.onDownloadCountChanged(snapshotValue.getDownloadNumber());
            }
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {

    }
}
