/*
 * Marker interface combining Backend and Component with no members of its own.
 */
package com.sdk.core.backend;

import com.sdk.core.Component;

public interface RemoteBackend extends Backend, Component {
}
