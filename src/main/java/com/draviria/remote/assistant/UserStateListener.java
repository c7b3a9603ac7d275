/*
 * User-side registration callbacks, like the device ones but with no phrase.
 */
package com.draviria.remote.assistant;

public interface UserStateListener {

    void onUserRegistered();

    void onUserUnregistered();

    void onUserRegistrationStarted();

}
