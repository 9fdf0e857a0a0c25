/*
 * Stand-in for com.jackbe.org.json.XML, a repackaged JSON library that no registry serves.
 * It holds only what XMLConversionUtils calls and hands the work on to org.json.XML.
 */
package com.jackbe.org.json;

/**
 * Converts between JSON objects and XML text.
 */
public class XML {

    /**
     * Writes a JSON object as XML text, one element per key with no wrapper.
     */
    public static String toString(Object object) {
        return org.json.XML.toString(object);
    }

    /**
     * Reads XML text into a JSON object.
     */
    public static JSONObject toJSONObject(String string) {
        return new JSONObject(org.json.XML.toJSONObject(string).toString());
    }
}
