/*
 * Reads values out of JSON text with JsonPath and converts JSON between strings, streams and typed
 * objects. The extract methods each parse the given string with one shared default JsonPath
 * configuration and read one path as the requested type. The list, array and map variants throw
 * RuntimeException when the result is empty. listFromJson and objectFromJson evaluate a path,
 * optionally with a filter, and rebind the result through Jackson. The two stream readers parse
 * with json-simple, read the whole stream as UTF-8, and close the stream they are given.
 */
package com.ca.cdd.plugins.shared.utils;

import com.ca.cdd.plugins.shared.exceptions.PluginJsonPathException;
import com.ca.cdd.plugins.shared.exceptions.PluginNonJsonException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.Filter;
import com.jayway.jsonpath.JsonPath;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonUtils {

    private static final Logger logger = LoggerFactory.getLogger(JsonUtils.class);
    /**
     * Shared by every extract method, so each call parses with the same default JsonPath settings.
     */
    private static final Configuration configuration = Configuration.defaultConfiguration();

    private JsonUtils() {
    }

    /**
     * Returns false only when Jackson throws an IOException while parsing. The whole input text is
     * written to the warning log.
     */
    public static boolean isValid(final String jsonInString) {
        try {
            final ObjectMapper mapper = new ObjectMapper();
            mapper.readTree(jsonInString);
            return true;
        } catch (IOException e) {
            final String msg = String.format("The following: %s is not a valid JSON String",jsonInString);
            logger.warn(msg, e);
            return false;
        }
    }
    public static String extractStringFromJsonListByPathJson(final String json, final String pathJson) {
        // The path must resolve to an array that can be read as String[]; only the first element
        // is returned. Example: "$..name" on [{"name":"a"},{"name":"b"}] gives "a", and an empty
        // result throws.
        final String[] read = JsonPath.using(configuration).parse(json).read(pathJson,String[].class);
        if (read.length > 0) {
            return read[0];
        } else {
            throw new RuntimeException("Failed to extract string from json");
        }
    }

    public static Integer extractIntegerFromJsonObjectByPathJson(final String json, final String pathJson) {
        // Suited to a path that points at one value, which JsonPath converts to Integer.
        return JsonPath.using(configuration).parse(json).read(pathJson,Integer.class);
    }
    public static Boolean extractBooleanFromJsonObjectByPathJson(final String json, final String pathJson) {
        return JsonPath.using(configuration).parse(json).read(pathJson,Boolean.class);
    }

    public static String extractStringFromJsonObjectByPathJson(final String json, final String pathJson) {
        return JsonPath.using(configuration).parse(json).read(pathJson,String.class);
    }

    public static Integer extractIntegerFromJsonListByPathJson(final String json, final String pathJson) {
        // Same as the string list variant, but a null result also throws instead of being indexed.
        Integer[] read = JsonPath.using(configuration).parse(json).read(pathJson, Integer[].class);
        if (read != null && read.length > 0) {
            return read[0];

        } else {
            throw new RuntimeException("Failed to extract Integer from json");
        }
    }

    public static Integer[] extractArrayOfIntegerFromJsonListByPathJson(final String json, final String pathJson) {
        // Returns the whole array, not just its first element. A null or empty result throws.
        Integer[] read = JsonPath.using(configuration).parse(json).read(pathJson, Integer[].class);
        if (read != null && read.length > 0) {
            return read;

        } else {
            throw new RuntimeException("Failed to extract Integer[] from json");
        }
    }

    public static String[] extractArrayOfStringsFromJsonListByPathJson(final String json, final String pathJson) {
        final String[] read = JsonPath.using(configuration).parse(json).read(pathJson, String[].class);
        if (ArrayUtils.isNotEmpty(read)) {
            return read;
        } else {
            throw new RuntimeException("Failed to extract string[] from json");
        }
    }
    public static Map<String, String> extractMapFromJsonListByPathJson(final String json, final String pathJson) throws PluginJsonPathException {
        // The path result is read as a Map. A null or empty map raises a plain RuntimeException.
        final Map<String, String> map = JsonPath.using(configuration).parse(json).read(pathJson, Map.class);
        if (MapUtils.isNotEmpty(map)) {
            return map;
        } else {
            throw new RuntimeException("Failed to extract map from json");
        }
    }

    public static <T> List<T> listFromJson(final Object json, final String path, final Filter filter, Class<T> clazz) throws IOException {
        final ObjectMapper mapper = new ObjectMapper();
        // The JsonPath result is turned into text with toString and parsed again by Jackson into
        // List of clazz, so this relies on that toString producing JSON text. A non-null filter
        // fills the "?" placeholder in the path.
        final String jsonString = (filter == null) ? JsonPath.read(json, path).toString()
                : JsonPath.read(json, path, filter).toString();
        return mapper.readValue(
                jsonString,
                mapper.getTypeFactory().constructCollectionType(List.class, clazz)
        );
    }

    public static <T> T objectFromJson(final Object json, final String path, final Filter filter, Class<T> clazz) throws IOException {
        final ObjectMapper mapper = new ObjectMapper();
        // Unlike listFromJson, the result is serialised with Jackson first, so a single value,
        // object or array can all be rebound to clazz.
        final String jsonString = mapper.writeValueAsString((filter == null) ? JsonPath.read(json, path)
                : JsonPath.read(json, path, filter));
        return mapper.readValue(
                jsonString, mapper.getTypeFactory().constructType(clazz)
        );
    }

    public static JSONObject jsonObjectFromInputStream(InputStream input) throws IOException {
        try {
            String inputString = IOUtils.toString(input, StandardCharsets.UTF_8);

            // JSONValue.parse returns null for malformed text, and null then falls through to the
            // exception below carrying the raw text.
            Object parsedJson = JSONValue.parse(inputString);

            if (parsedJson instanceof JSONObject) {
                return  (JSONObject) parsedJson;
            } else if (parsedJson instanceof JSONArray && !((JSONArray) parsedJson).isEmpty()) {
                Object firstArrayElement = ((JSONArray) parsedJson).get(0);
                if (firstArrayElement instanceof JSONObject) {
                    return  (JSONObject) firstArrayElement;
                }
            }

            throw new PluginNonJsonException(inputString);
        } catch (IOException e) {
            throw new PluginNonJsonException(e);
        } finally {
            // The caller's stream is closed on every path, so callers must not reuse it.
            if (null != input) {
                input.close();
            }
        }
    }

    public static JSONArray jsonArrayFromInputStream(InputStream input) throws IOException {
        try {
            String inputString = IOUtils.toString(input, StandardCharsets.UTF_8);

            Object parsedJson = JSONValue.parse(inputString);

            // Only a top-level array is accepted; an empty array is returned as is.
            if (!(parsedJson instanceof JSONArray)) {
                throw new PluginNonJsonException(inputString);
            }

            return (JSONArray) parsedJson;
        } catch (IOException e) {
            throw new PluginNonJsonException(e);
        } finally {
            if (null != input) {
                input.close();
            }
        }
    }

    public static String handleEscaping(String value){
        // Applies Java string-literal escaping to quotes, backslashes and control characters. A
        // null value gives null.
        return StringEscapeUtils.escapeJava(value);
    }

    public static String toJsonFilterRegularExpression(String filter) {
        // Builds a case-insensitive "contains" pattern; example: "Build" gives "(?i).*Build.*".
        // The filter is not quoted, so regex metacharacters in it keep their meaning.
        return String.format("(?i).*%s.*", filter);
    }
}
