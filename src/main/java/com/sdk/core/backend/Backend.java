package com.sdk.core.backend;

/**
 * A backend of the SDK; RemoteBackend names one.
 */
public interface Backend {
}
