package com.solrator.identityGuard.mobile.json;

/**
 * Marks the JSON value types (JSONObject, JSONArray) of this package.
 */
public interface JSON {
}
