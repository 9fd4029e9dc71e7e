package com.torvevex.networklib.json;

import com.google.gson.Gson;

/**
 * Parses response bodies into entity classes with Gson
 */
public class JSONFactory {

    private static final JSONFactory INSTANCE = new JSONFactory();

    private final Gson mGson = new Gson();

    public static JSONFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Throws when the text is not JSON of the entity's shape.
     *
     * @param json response body
     * @param entityClass class to parse into
     * @return the parsed entity
     */
    public <T> T fromJson(String json, Class<T> entityClass) {
        return mGson.fromJson(json, entityClass);
    }
}
