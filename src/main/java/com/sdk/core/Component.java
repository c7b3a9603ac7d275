package com.sdk.core;

/**
 * A component of the SDK; RemoteBackend names one.
 */
public interface Component {
}
