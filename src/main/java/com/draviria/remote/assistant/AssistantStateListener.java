/*
 * Receives the full registration record, or a cleared signal when it is gone.
 */
package com.draviria.remote.assistant;

import com.draviria.remote.device.RegistrationData;

public interface AssistantStateListener {

    void onAssistantStateChanged(RegistrationData state);

    void onAssistantCleared();

}
