package com.ca.cdd.plugins.shared.exceptions;

import java.io.IOException;

/**
 * Thrown when a response is not the expected JSON.
 */
public class PluginNonJsonException extends RuntimeException {

    public PluginNonJsonException(String text) {
        super(String.format("Not the expected JSON: [%s]", text));
    }

    public PluginNonJsonException(IOException cause) {
        super(String.format("Failed to read JSON: [%s]", cause.getMessage()), cause);
    }
}
