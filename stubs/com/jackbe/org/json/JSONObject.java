/*
 * Stand-in for com.jackbe.org.json.JSONObject, a repackaged JSON library that no registry
 * serves. It holds only what XMLConversionUtils calls and hands the work on to org.json.
 */
package com.jackbe.org.json;

/**
 * A JSON object, parsed by org.json.
 */
public class JSONObject extends org.json.JSONObject {

    /**
     * Parses JSON text into an object.
     */
    public JSONObject(String source) {
        super(source);
    }
}
