package com.ca.cdd.plugins.shared.exceptions;

/**
 * Thrown when an input holds a value that cannot be used.
 */
public class PluginInvalidInputException extends RuntimeException {

    public enum InvalidationReason {
        MALFORMED_URL
    }

    public PluginInvalidInputException(String inputName, String value, InvalidationReason reason) {
        super(String.format("Invalid input [%s] with value [%s]: %s", inputName, value, reason));
    }
}
