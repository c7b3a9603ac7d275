/*
 * Called by Firebase when the registration token changes; fetches the current token and hands it
 * to the application's assistant registry to save.
 */
package com.draviria.remote.fcm;

import com.draviria.remote.BaseApplication;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMInstanceService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String firebaseToken = FirebaseInstanceId.getInstance().getToken();
        ((BaseApplication)getApplication()).getAssistantRegistry().saveRegisterToken(firebaseToken);
    }

}
