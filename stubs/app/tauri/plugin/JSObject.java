/*
 * Stand-in for Tauri's Android library (app.tauri), which no registry here serves: the JSON object
 * that commands receive as arguments and resolve with.
 */
package app.tauri.plugin;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {
    }

    public JSObject(final String json) throws JSONException {
        super(json);
    }

    public JSObject put(final String name, final String value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(final String name, final boolean value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(final String name, final int value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(final String name, final long value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(final String name, final double value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(final String name, final Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        return this;
    }

    /**
     * The string under name, or the default when it is missing or null.
     */
    public String getString(final String name, final String defaultValue) {
        return isNull(name) ? defaultValue : optString(name, defaultValue);
    }

    /**
     * The object under name, or the default when it is missing; a value that is not an object
     * throws.
     */
    public JSObject getJSObject(final String name, final JSObject defaultValue) throws JSONException {
        return isNull(name) ? defaultValue : new JSObject(getJSONObject(name).toString());
    }
}
