/*
 * Stand-in for Fast Android Networking's Gson parser factory (not served by any registry here):
 * turns the caller's values into the text that a request sends.
 */
package com.androidnetworking.gsonparserfactory;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

public class GsonParserFactory {

    private final Gson mGson = new Gson();

    /**
     * A string, number or boolean gives its plain text; any other object gives its JSON.
     */
    public String toText(Object value) {
        JsonElement element = mGson.toJsonTree(value);
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }
}
