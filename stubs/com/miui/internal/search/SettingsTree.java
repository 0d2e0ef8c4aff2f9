// Stand-in for the vendor framework's com.miui.internal.search.SettingsTree: one node of the
// system settings-search tree, built from a JSON object whose string values are the node's
// columns. initialize() returns true to drop the node (the base keeps it); getStatus() gives
// 3 (shown and enabled) or the parent's status; getIntent() builds an Intent from the columns
// "intent_action", "intent_target_package" and "intent_target_class" (null when none is set).
package com.miui.internal.search;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SettingsTree {
    protected final Context mContext;
    private final SettingsTree parent;
    private final Map<String, String> columns = new HashMap<>();

    protected SettingsTree(Context context, JSONObject jo, SettingsTree parent, boolean withSummary)
            throws JSONException {
        this.mContext = context;
        this.parent = parent;
        Iterator<String> keys = jo.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jo.get(key);
            if (!(value instanceof JSONObject) && value != JSONObject.NULL) {
                columns.put(key, String.valueOf(value));
            }
        }
    }

    public boolean initialize() {
        return false;
    }

    protected int getStatus() {
        return parent != null ? parent.getStatus() : 3;
    }

    public Intent getIntent() {
        String action = getColumnValue("intent_action");
        String pkg = getColumnValue("intent_target_package");
        String cls = getColumnValue("intent_target_class");
        if (action == null && cls == null) {
            return null;
        }
        Intent intent = new Intent(action);
        if (cls != null) {
            intent.setClassName(pkg != null ? pkg : mContext.getPackageName(), cls);
        }
        return intent;
    }

    public String getColumnValue(String column) {
        return columns.get(column);
    }

    public void setColumnValue(String column, String value) {
        columns.put(column, value);
    }
}
