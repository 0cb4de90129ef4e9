// Stand-in for the LeanCloud Android SDK and its cloud (the real one is not served here).
package com.avos.avoscloud;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A row of a cloud class: string-keyed values (String, Number, Boolean, Date, AVFile) with an
 * objectId and a creation time once saved. A save sends only the keys changed since the last
 * save or load, then reloads the whole stored row.
 */
public class AVObject {
    private final String className;
    private String objectId;
    private long createdAt;
    final Map<String, Object> data = new HashMap<>();
    private final Set<String> dirty = new HashSet<>();

    public AVObject(String className) {
        if (className == null || className.isEmpty()) {
            throw new IllegalArgumentException("className is required");
        }
        this.className = className;
    }

    public String getObjectId() {
        return objectId;
    }

    /** Creation time in the cloud, or null before the first save. */
    public Date getCreatedAt() {
        return objectId == null ? null : new Date(createdAt);
    }

    /** Sets a value; text (e.g. an Editable) is kept as a String, null removes the key. */
    public void put(String key, Object value) {
        if (key == null || key.equals("objectId") || key.equals("createdAt") || key.equals("updatedAt")) {
            throw new IllegalArgumentException("cannot put key " + key);
        }
        if (value instanceof CharSequence) {
            value = value.toString();
        }
        if (value == null) {
            data.remove(key);
        } else if (value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Date || value instanceof AVFile) {
            data.put(key, value);
        } else {
            throw new IllegalArgumentException("unsupported value type " + value.getClass().getName());
        }
        dirty.add(key);
    }

    public Object get(String key) {
        return data.get(key);
    }

    public String getString(String key) {
        Object value = data.get(key);
        return value instanceof String ? (String) value : null;
    }

    public AVFile getAVFile(String key) {
        Object value = data.get(key);
        return value instanceof AVFile ? (AVFile) value : null;
    }

    /** For a file field: its objectId, name and url; null for other fields. */
    public JSONObject getJSONObject(String key) {
        Object value = data.get(key);
        return value instanceof AVFile ? (JSONObject) encode(value) : null;
    }

    /** Saves now, uploading first every AVFile held that has no url yet. */
    public void save() throws AVException {
        saveRow();
    }

    public void saveInBackground(SaveCallback callback) {
        AVException error = null;
        try {
            save();
        } catch (AVException e) {
            error = e;
        }
        if (callback != null) {
            callback.internalDone(error);
        }
    }

    /** Writes the changed keys into the stored row (creating it if new) and reloads it. */
    final void saveRow() throws AVException {
        for (Object value : data.values()) {
            if (value instanceof AVFile) {
                ((AVFile) value).store(null);
            }
        }
        synchronized (AVOSCloud.LOCK) {
            JSONArray rows = AVOSCloud.readClass(className);
            JSONObject row = objectId == null ? null : AVOSCloud.findRow(rows, objectId);
            long now = System.currentTimeMillis();
            try {
                if (row == null) {
                    if (objectId != null) {
                        throw new AVException(AVException.OBJECT_NOT_FOUND, "Object not found.");
                    }
                    row = new JSONObject();
                    row.put("objectId", AVOSCloud.newObjectId());
                    row.put("createdAt", now);
                    row.put("data", new JSONObject());
                    rows.put(row);
                }
                JSONObject stored = row.getJSONObject("data");
                for (String key : dirty) {
                    if (data.containsKey(key)) {
                        stored.put(key, encode(data.get(key)));
                    } else {
                        stored.remove(key);
                    }
                }
                row.put("updatedAt", now);
            } catch (JSONException e) {
                throw new AVException(AVException.CONNECTION_FAILED, "Bad row: " + e);
            }
            AVOSCloud.writeClass(className, rows);
            load(row);
        }
    }

    /** Takes the state of a stored row; local changes are dropped. */
    void load(JSONObject row) {
        objectId = row.optString("objectId");
        createdAt = row.optLong("createdAt");
        data.clear();
        dirty.clear();
        JSONObject stored = row.optJSONObject("data");
        if (stored != null) {
            Iterator<String> keys = stored.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                data.put(key, decode(stored.opt(key)));
            }
        }
    }

    /** Makes a fresh object of the class (an AVUser for "_User") from a stored row. */
    static AVObject fromRow(String className, JSONObject row) {
        AVObject object = AVUser.CLASS_NAME.equals(className) ? new AVUser() : new AVObject(className);
        object.load(row);
        return object;
    }

    /** The JSON form of a value as kept in the store. */
    static Object encode(Object value) {
        try {
            if (value instanceof AVFile) {
                AVFile file = (AVFile) value;
                return new JSONObject().put("__type", "File").put("objectId", file.getObjectId())
                        .put("name", file.getName()).put("url", file.getUrl()).put("size", file.getSize());
            }
            if (value instanceof Date) {
                return new JSONObject().put("__type", "Date").put("time", ((Date) value).getTime());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return value;
    }

    static Object decode(Object json) {
        if (json instanceof JSONObject) {
            JSONObject o = (JSONObject) json;
            if ("File".equals(o.optString("__type"))) {
                return new AVFile(o.optString("objectId"), o.optString("name"), o.optString("url"), o.optInt("size"));
            }
            if ("Date".equals(o.optString("__type"))) {
                return new Date(o.optLong("time"));
            }
        }
        return json == JSONObject.NULL ? null : json;
    }

    @Override
    public String toString() {
        return className + "{objectId=" + objectId + ", " + data + "}";
    }
}
