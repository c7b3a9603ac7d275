/*
 * Contract for linking an app id to assistant registration through a phrase. It covers starting
 * registration with a generated or user phrase and watching device, user and whole-record state
 * through listeners. It also covers refreshing the stored token and clearing one side or all
 * stored data.
 */
package com.draviria.remote.assistant;

public interface AssistantRegistry {

    void startRegistration(String appId);

    void startUserRegistration(String phrase, String appId);

    boolean isAssistantEnabled();

    void addDeviceListener(DeviceStateListener listener, String appId);

    void addUserListener(UserStateListener listener, String appId);

    void addAssistantListener(AssistantStateListener listener, String appId);

    void removeDeviceListener(DeviceStateListener listener, String appId);

    void removeUserListener(UserStateListener listener, String appId);

    void removeAssistantListener(AssistantStateListener listener, String appId);

    void saveRegisterToken(String token);

    void unregisterUser(String appId);

    void unregisterDevice(String appId);

    /**
     * Deletes the app's record and its match entries, whichever sides are registered.
     */
    void deleteData(String appId);

}
