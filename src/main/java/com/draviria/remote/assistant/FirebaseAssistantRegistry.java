/*
 * Keeps assistant registration for an app id in Firebase Realtime Database. A record lives under
 * the TYPE_ASSISTANT_USER node, keyed by app id, and phrase-to-appId entries live under the
 * TYPE_ASSISTANT_MATCH node. Registration runs PhraseRegistrationTask in the background. The task
 * reserves a phrase in the match node inside a transaction, then writes appID, token, timestamp
 * and phrase to the app's record. Changes to that record reach listeners through database
 * subscriptions, and RegistrationData predicates map them to registered, started or unregistered.
 * Unregister calls read the record once, then remove either one side's fields or the whole record,
 * and finally delete every match entry pointing at the app id.
 */
package com.draviria.remote.assistant;

import static com.draviria.remote.device.BaseItem.DataType.TYPE_ASSISTANT_MATCH;
import static com.draviria.remote.device.BaseItem.DataType.TYPE_ASSISTANT_USER;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.draviria.remote.phone.R;
import com.draviria.remote.device.RegistrationData;
import com.draviria.remote.util.AccountHasher;
import com.draviria.remote.util.AppUtils;
import com.draviria.remote.util.BackgroundTask;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * This object is itself the ValueEventListener on the TYPE_ASSISTANT_USER/appId record for the
 * device and user listeners, which share one subscription. Assistant state listeners have their
 * own subscription, through assistantSubscription.
 */
public class FirebaseAssistantRegistry implements AssistantRegistry, ValueEventListener {

    //---------------------------------------------------------------------------------------------
    private final Context context;
    /**
     * Database root from which every path in this class is built.
     */
    private DatabaseReference rootRef;

    /**
     * The device and user lists together decide when the shared subscription on this object opens
     * and closes. It opens when the first listener of either kind arrives and closes when both
     * lists are empty.
     */
    private List<DeviceStateListener> deviceListeners;
    private List<UserStateListener> userListeners;
    private List<AssistantStateListener> stateListeners;

    /**
     * A separate listener object, so the assistant subscription can be removed without touching
     * the device and user subscription that uses this.
     */
    private final ValueEventListener assistantSubscription = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // A missing record gives null, which listeners receive as onAssistantCleared.
            notifyAssistantState(dataSnapshot.getValue(RegistrationData.class));
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            // A cancelled read is reported like a missing record.
            notifyAssistantState(null);
        }
    };

    //---------------------------------------------------------------------------------------------
    public FirebaseAssistantRegistry(Context context) {
        this.context = context;

        this.rootRef = FirebaseDatabase.getInstance().getReference();

        this.deviceListeners = new ArrayList<>();
        this.userListeners = new ArrayList<>();
        this.stateListeners = new ArrayList<>();
    }

    /**
     * Checks are ordered: registered beats started, and started beats unregistered. Example: a
     * record that is device-registered and also has registration started yields only
     * onDeviceRegistered. A null record means unregistered.
     */
    private void notifyDeviceState(RegistrationData state) {
        if (state != null) {
            for (DeviceStateListener listener : deviceListeners) {
                if (state.isDeviceRegistered()) {
                    listener.onDeviceRegistered();
                } else if (state.isRegistrationStarted()) {
                    listener.onDeviceRegistrationStarted(state.phrase);
                } else {
                    listener.onDeviceUnregistered();
                }
            }
        } else {
            for (DeviceStateListener listener : deviceListeners) {
                listener.onDeviceUnregistered();
            }
        }
    }

    /**
     * Same precedence as the device case, using isUserRegistered. The started callback gets no
     * phrase.
     */
    private void notifyUserState(RegistrationData state) {
        if (state != null) {
            for (UserStateListener listener : userListeners) {
                if (state.isUserRegistered()) {
                    listener.onUserRegistered();
                } else if (state.isRegistrationStarted()) {
                    listener.onUserRegistrationStarted();
                } else {
                    listener.onUserUnregistered();
                }
            }
        } else {
            for (UserStateListener listener : userListeners) {
                listener.onUserUnregistered();
            }
        }
    }

    private void notifyAssistantState(RegistrationData state) {
        if (state != null) {
            for (AssistantStateListener listener : stateListeners) {
                listener.onAssistantStateChanged(state);
            }
        } else {
            for (AssistantStateListener listener : stateListeners) {
                listener.onAssistantCleared();
            }
        }
    }

    /**
     * Queries the match children whose value equals appId and deletes each one, so every phrase
     * reserved for this app goes. A cancelled query is ignored, which leaves the entries in place.
     */
    private void removeMatchEntries(String appId) {
        rootRef.child(TYPE_ASSISTANT_MATCH.getDataName())
                .orderByValue()
                .equalTo(appId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot != null) {
                            for (DataSnapshot child : dataSnapshot.getChildren()) {
                                child.getRef().removeValue();
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public void addDeviceListener(DeviceStateListener listener, String appId) {
        // Only the first listener of either kind subscribes, since both kinds share one
        // subscription on this. appId is only used when that subscription opens; later calls with
        // another id keep listening to the first id. Duplicates are not added twice.
        if (deviceListeners.isEmpty() && userListeners.isEmpty()) {
            deviceListeners.add(listener);
            rootRef.child(TYPE_ASSISTANT_USER.getDataName()).child(appId).addValueEventListener(this);
        } else if (!deviceListeners.contains(listener)) {
            deviceListeners.add(listener);
        }
    }

    @Override
    public void addUserListener(UserStateListener listener, String appId) {
        if (userListeners.isEmpty() && deviceListeners.isEmpty()) {
            userListeners.add(listener);
            rootRef.child(TYPE_ASSISTANT_USER.getDataName()).child(appId).addValueEventListener(this);
        } else if (!userListeners.contains(listener)) {
            userListeners.add(listener);
        }
    }

    @Override
    public void addAssistantListener(AssistantStateListener listener, String appId) {
        // Same first-listener rule, with the separate assistantSubscription.
        if (stateListeners.isEmpty()) {
            stateListeners.add(listener);
            rootRef.child(TYPE_ASSISTANT_USER.getDataName()).child(appId).addValueEventListener(assistantSubscription);
        } else if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    @Override
    public void startRegistration(String appId) {
        // A null phrase makes the task generate a random four-digit phrase, with up to three
        // attempts.
        new PhraseRegistrationTask(null, appId).execute();
    }

    @Override
    public void startUserRegistration(String phrase, String appId) {
        String phraseHash = phrase;
        if (!TextUtils.isEmpty(phraseHash)) {
            // Trimming and lowercasing before MD5 make matching insensitive to case and outer
            // spaces. Example: " Hello " and "hello" hash the same. A null or empty phrase stays
            // as it is, so the task falls back to a generated phrase.
            phraseHash = AccountHasher.md5Hex(phraseHash.trim().toLowerCase());
        }

        new PhraseRegistrationTask(phraseHash, appId).execute();
    }

    @Override
    public boolean isAssistantEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                context.getApplicationContext());

        // The setting defaults to on when it was never stored; its key comes from a string
        // resource.
        return prefs.getBoolean(
                context.getString(R.string.settings_key_assistant), true);
    }

    @Override
    public void removeDeviceListener(DeviceStateListener listener, String appId) {
        // The listener is removed first, so the check below sees the lists after removal.
        // Unsubscribing happens only when neither device nor user listeners remain.
        deviceListeners.remove(listener);

        if (deviceListeners.isEmpty() && userListeners.isEmpty()) {
            rootRef.child(TYPE_ASSISTANT_USER.getDataName()).child(appId).removeEventListener(this);
        }
    }

    @Override
    public void removeUserListener(UserStateListener listener, String appId) {
        userListeners.remove(listener);

        if (userListeners.isEmpty() && deviceListeners.isEmpty()) {
            rootRef.child(TYPE_ASSISTANT_USER.getDataName()).child(appId).removeEventListener(this);
        }
    }

    @Override
    public void removeAssistantListener(AssistantStateListener listener, String appId) {
        stateListeners.remove(listener);

        if (stateListeners.isEmpty()) {
            rootRef.child(TYPE_ASSISTANT_USER.getDataName()).child(appId).removeEventListener(assistantSubscription);
        }
    }

    @Override
    public void saveRegisterToken(final String token) {
        // Uses this install's own app id rather than a parameter.
        final String appId = AppUtils.getOrCreateAppId(context);
        rootRef.child(TYPE_ASSISTANT_USER.getDataName())
                .child(appId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Writes only into an existing record with children. With no record,
                        // nothing is written, so a token refresh never creates a registration.
                        if (dataSnapshot != null && dataSnapshot.getChildrenCount() > 0) {
                            dataSnapshot.getRef().child("registerToken").setValue(token);
                            dataSnapshot.getRef().child("timestamp").setValue(System.currentTimeMillis());
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // ignore
                    }
                });
    }

    @Override
    public void unregisterUser(final String appId) {
        rootRef.child(TYPE_ASSISTANT_USER.getDataName())
                .child(appId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        RegistrationData data = dataSnapshot.getValue(RegistrationData.class);
                        if (data != null) {
                            // Without a registered device the whole record is deleted. Otherwise
                            // only phrase and userID are cleared, so the device side stays.
                            if (!data.isDeviceRegistered()) {
                                dataSnapshot.getRef().removeValue();
                            } else {
                                dataSnapshot.getRef().child("phrase").removeValue();
                                dataSnapshot.getRef().child("userID").removeValue();
                            }
                        }

                        // Runs whether or not a record existed, so stale match entries are cleared
                        // in every case.
                        removeMatchEntries(appId);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // ignore
                    }
                });
    }

    @Override
    public void unregisterDevice(final String appId) {
        rootRef.child(TYPE_ASSISTANT_USER.getDataName())
                .child(appId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        RegistrationData data = dataSnapshot.getValue(RegistrationData.class);
                        if (data != null) {
                            // Mirrors unregisterUser. Without a registered user the whole record
                            // goes; otherwise only phrase and assistantID are removed, keeping the
                            // user side.
                            if (!data.isUserRegistered()) {
                                dataSnapshot.getRef().removeValue();
                            } else {
                                dataSnapshot.getRef().child("phrase").removeValue();
                                dataSnapshot.getRef().child("assistantID").removeValue();
                            }
                        }

                        removeMatchEntries(appId);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // ignore
                    }
                });
    }

    @Override
    public void deleteData(String appId) {
        // Removes the record without reading it first, so both sides go regardless of their state.
        rootRef.child(TYPE_ASSISTANT_USER.getDataName()).child(appId).removeValue();
        removeMatchEntries(appId);
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public void onCancelled(DatabaseError databaseError) {
        // A cancelled read reports every device and user listener as unregistered.
        notifyDeviceState(null);
        notifyUserState(null);
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // One snapshot drives both listener kinds. A missing record gives null, which both report
        // as unregistered.
        RegistrationData data = dataSnapshot.getValue(RegistrationData.class);
        notifyDeviceState(data);
        notifyUserState(data);
    }

    /**
     * requestedPhrase and matchedPhrase are changed inside the transaction handler and read back
     * on the task's thread after the latch.
     */
    private class PhraseRegistrationTask extends BackgroundTask<Void, Void, String> {

        private String requestedPhrase;
        private String matchedPhrase;
        private String appId;

        private PhraseRegistrationTask(String requestedPhrase, String appId) {
            super();
            this.requestedPhrase = requestedPhrase;
            this.appId = appId;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Generated phrases get three attempts, because a collision clears requestedPhrase and
            // the next loop draws a new one. A user-supplied hash gets a single attempt.
            int tries = TextUtils.isEmpty(requestedPhrase) ? 3 : 1;

            while (tries-- > 0) {
                if (TextUtils.isEmpty(requestedPhrase)) {
                    SecureRandom random = new SecureRandom();
                    // nextInt(9000) + 1000 gives 1000 to 9999, so every phrase has exactly four
                    // digits. Examples: 0 gives "1000" and 8999 gives "9999".
                    requestedPhrase = String.format("%04d", random.nextInt(9000) + 1000);
                }

                // A fresh latch per attempt, released once by onComplete.
                final CountDownLatch latch = new CountDownLatch(1);
                rootRef.child(TYPE_ASSISTANT_MATCH.getDataName())
                        .runTransaction(new Transaction.Handler() {
                            @Override
                            public Transaction.Result doTransaction(MutableData mutableData) {
                                // Writes only when the match node already has a child "1".
                                // Otherwise the data commits unchanged and matchedPhrase stays
                                // null. Firebase may run this handler more than once, first on
                                // cached data, so each run starts without a match.
                                matchedPhrase = null;
                                if (mutableData.hasChild("1")) {
                                    // A collision aborts, so onComplete sees committed false. For
                                    // a generated phrase, clearing requestedPhrase makes the next
                                    // attempt draw a new one. A user hash has no attempt left, so
                                    // the task returns null.
                                    if (mutableData.hasChild(requestedPhrase)) {
                                        // try another value
                                        requestedPhrase = null;
                                        return Transaction.abort();
                                    }
                                    // If setValue throws, matchedPhrase stays null and the data
                                    // commits unchanged.
                                    try {
                                        mutableData.child(requestedPhrase).setValue(appId);
                                        matchedPhrase = requestedPhrase;
                                    } catch (Exception e) {
                                    }
                                }
                                return Transaction.success(mutableData);
                            }

                            @Override
                            public void onComplete(DatabaseError databaseError,
                                                   boolean committed, DataSnapshot dataSnapshot) {
                                // Released whether the transaction committed, aborted or failed.
                                // Only a committed phrase is reserved.
                                if (!committed) {
                                    matchedPhrase = null;
                                }
                                latch.countDown();
                            }
                        });

                try {
                    // fail-safe timeout
                    latch.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // ignore
                }

                if (!TextUtils.isEmpty(matchedPhrase)) {
                    return matchedPhrase;
                }

                // Cancellation is only checked after a failed attempt; a successful one returns
                // before this point.
                if (isCancelled()) {
                    return null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String phrase) {
            if (!TextUtils.isEmpty(phrase)) {
                String refToken = FirebaseInstanceId.getInstance().getToken();
                DatabaseReference appRef = rootRef
                        .child(TYPE_ASSISTANT_USER.getDataName())
                        .child(appId);

                // Each setValue is its own write, so subscribers on this record may see it change
                // several times before phrase arrives.
                appRef.child("appID").setValue(appId);
                appRef.child("registerToken").setValue(refToken);
                appRef.child("timestamp").setValue(System.currentTimeMillis());

                appRef.child("phrase").setValue(phrase);

            } else {
                // A failed or cancelled registration reports every listener kind as unregistered
                // or cleared, without changing the database.
                notifyDeviceState(null);
                notifyUserState(null);
                notifyAssistantState(null);
            }
        }
    }
}
