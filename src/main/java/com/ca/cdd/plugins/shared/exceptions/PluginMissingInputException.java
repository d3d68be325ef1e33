package com.ca.cdd.plugins.shared.exceptions;

/**
 * Thrown when a required input is not given.
 */
public class PluginMissingInputException extends RuntimeException {

    public PluginMissingInputException(String inputName) {
        super(String.format("Missing input [%s]", inputName));
    }
}
