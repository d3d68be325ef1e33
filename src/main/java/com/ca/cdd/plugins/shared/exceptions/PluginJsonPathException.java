package com.ca.cdd.plugins.shared.exceptions;

/**
 * Thrown when a JsonPath expression cannot be applied.
 */
public class PluginJsonPathException extends RuntimeException {
}
