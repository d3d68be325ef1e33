package com.ca.cdd.plugins.shared.exceptions;

/**
 * Thrown when an endpoint cannot be reached or refuses the caller.
 */
public class PluginConnectionException extends RuntimeException {

    public enum ConnectionErrorReason {
        UNKNOWN_HOST, UNAUTHORIZED
    }

    public PluginConnectionException(String url, ConnectionErrorReason reason) {
        super(String.format("Failed to connect to [%s]: %s", url, reason));
    }
}
