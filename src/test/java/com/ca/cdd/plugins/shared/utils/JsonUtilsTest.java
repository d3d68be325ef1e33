/*
 * Checks JsonUtils against one fixed JSON document that holds a string, a number, a boolean, a
 * nested object and an array of two objects. The path extractors take the JSON text and a JsonPath
 * expression. listFromJson and objectFromJson take a parsed json-simple object, an optional Jayway
 * Filter and a target type. The stream readers are fed in-memory streams, and one of those streams
 * always fails.
 */
package com.ca.cdd.plugins.shared.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.cdd.plugins.shared.exceptions.PluginNonJsonException;
import com.jayway.jsonpath.Criteria;
import com.jayway.jsonpath.Filter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;

class JsonUtilsTest {
    private static final String JSON = "{\"name\":\"n\",\"count\":3,\"flag\":true,\"map\":{\"k\":\"v\"},"
            + "\"items\":[{\"id\":1,\"tag\":\"alpha\"},{\"id\":2,\"tag\":\"beta\"}]}";

    /**
     * Public fields with the names id and tag let path results be mapped onto this class.
     */
    public static class Item {
        public int id;
        public String tag;
    }

    @Test
    void checksValidity() {
        assertTrue(JsonUtils.isValid(JSON));
        // Text cut off after a key is rejected.
        assertFalse(JsonUtils.isValid("{\"name\":"));
    }

    @Test
    void extractsByPathJson() {
        assertEquals("n", JsonUtils.extractStringFromJsonObjectByPathJson(JSON, "$.name"));
        assertEquals(3, JsonUtils.extractIntegerFromJsonObjectByPathJson(JSON, "$.count"));
        assertTrue(JsonUtils.extractBooleanFromJsonObjectByPathJson(JSON, "$.flag"));
        // The single-value list extractors return the first match: "alpha" and 1, not the whole
        // list.
        assertEquals("alpha", JsonUtils.extractStringFromJsonListByPathJson(JSON, "$.items[*].tag"));
        assertEquals(1, JsonUtils.extractIntegerFromJsonListByPathJson(JSON, "$.items[*].id"));
        assertArrayEquals(new Integer[]{1, 2}, JsonUtils.extractArrayOfIntegerFromJsonListByPathJson(JSON, "$.items[*].id"));
        assertArrayEquals(new String[]{"alpha", "beta"},
                JsonUtils.extractArrayOfStringsFromJsonListByPathJson(JSON, "$.items[*].tag"));
        // A path that ends at an object yields it as a map.
        assertEquals(Collections.singletonMap("k", "v"), JsonUtils.extractMapFromJsonListByPathJson(JSON, "$.map"));
    }

    @Test
    void failsWhenPathFindsNothing() {
        // No item has an id above 5, so the filter matches nothing. The test expects an exception,
        // not an empty array.
        assertThrows(RuntimeException.class,
                () -> JsonUtils.extractArrayOfStringsFromJsonListByPathJson(JSON, "$.items[?(@.id > 5)].tag"));
    }

    @Test
    void mapsPathResultsToTypes() throws IOException {
        JSONObject document = (JSONObject) JSONValue.parse(JSON);
        // The pattern made from "ALP" must match "alpha" but not "beta": the filtered list below
        // has exactly one element.
        Filter filter = Filter.filter(Criteria.where("tag").regex(
                Pattern.compile(JsonUtils.toJsonFilterRegularExpression("ALP"))));

        List<Item> items = JsonUtils.listFromJson(document, "$.items[*]", null, Item.class);
        assertEquals(2, items.size());
        // The "?" in the path is the place where the passed filter is applied.
        List<Item> filtered = JsonUtils.listFromJson(document, "$.items[?]", filter, Item.class);
        assertEquals(1, filtered.size());
        assertEquals("alpha", filtered.get(0).tag);

        assertEquals("beta", JsonUtils.objectFromJson(document, "$.items[1]", null, Item.class).tag);
        // Asking for Item[].class maps the filtered matches to an array, whose first element has
        // id 1.
        assertEquals(1, JsonUtils.objectFromJson(document, "$.items[?]", filter, Item[].class)[0].id);
        assertEquals("n", JsonUtils.objectFromJson(document, "$.name", null, String.class));
    }

    @Test
    void rejectsStreamsThatAreNotTheExpectedJson() throws IOException {
        // "[]" is valid JSON, but it is an array where an object is expected. The next call feeds
        // an object where an array is expected.
        assertThrows(PluginNonJsonException.class, () -> JsonUtils.jsonObjectFromInputStream(
                new ByteArrayInputStream("[]".getBytes(StandardCharsets.UTF_8))));
        assertThrows(PluginNonJsonException.class, () -> JsonUtils.jsonArrayFromInputStream(
                new ByteArrayInputStream(JSON.getBytes(StandardCharsets.UTF_8))));

        // Every read throws, to check how JsonUtils handles I/O failures.
        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("broken");
            }
        };
        PluginNonJsonException failure = assertThrows(PluginNonJsonException.class,
                () -> JsonUtils.jsonObjectFromInputStream(broken));
        // The IOException is kept as the cause through PluginNonJsonException's IOException
        // constructor.
        assertInstanceOf(IOException.class, failure.getCause());
    }

    @Test
    void escapesForJava() {
        // The input holds a quote and a newline. The expected output escapes the quote with a
        // backslash and writes the newline as a backslash followed by n.
        assertEquals("a\\\"b\\n", JsonUtils.handleEscaping("a\"b\n"));
    }
}
