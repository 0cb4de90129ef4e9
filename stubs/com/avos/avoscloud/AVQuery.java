// Stand-in for the LeanCloud Android SDK and its cloud (the real one is not served here).
package com.avos.avoscloud;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A query on one class: the rows whose fields equal every whereEqualTo value, in creation order.
 */
public class AVQuery<T extends AVObject> {

    /** Where results come from. */
    public enum CachePolicy {
        /** Only the cloud; results are not cached. */
        IGNORE_CACHE,
        /** The cloud, and the last cached result of the same query when the cloud fails. */
        NETWORK_ELSE_CACHE
    }

    /** Query key -> rows of its last successful cached run. */
    private static final Map<String, List<JSONObject>> CACHE = new HashMap<>();

    private final String className;
    private final Map<String, Object> conditions = new LinkedHashMap<>();
    private CachePolicy cachePolicy = CachePolicy.IGNORE_CACHE;

    public AVQuery(String className) {
        this.className = className;
    }

    public static <T extends AVObject> AVQuery<T> getQuery(String className) {
        return new AVQuery<>(className);
    }

    /** Keeps only objects whose key equals value (a null value matches a missing key). */
    public AVQuery<T> whereEqualTo(String key, Object value) {
        conditions.put(key, value instanceof CharSequence ? value.toString() : value);
        return this;
    }

    public AVQuery<T> setCachePolicy(CachePolicy policy) {
        this.cachePolicy = policy;
        return this;
    }

    /** Runs the query now. */
    @SuppressWarnings("unchecked")
    public List<T> find() throws AVException {
        String key = className + conditions;
        List<JSONObject> rows = new ArrayList<>();
        try {
            JSONArray all = AVOSCloud.readClass(className);
            for (int i = 0; i < all.length(); i++) {
                JSONObject row = all.optJSONObject(i);
                if (row != null && matches(row.optJSONObject("data"))) {
                    rows.add(row);
                }
            }
            if (cachePolicy != CachePolicy.IGNORE_CACHE) {
                synchronized (CACHE) {
                    CACHE.put(key, rows);
                }
            }
        } catch (AVException e) {
            List<JSONObject> cached;
            synchronized (CACHE) {
                cached = CACHE.get(key);
            }
            if (cachePolicy != CachePolicy.NETWORK_ELSE_CACHE || cached == null) {
                throw e;
            }
            rows = cached;
        }
        List<T> result = new ArrayList<>();
        for (JSONObject row : rows) {
            result.add((T) AVObject.fromRow(className, row));
        }
        return result;
    }

    /** The first match, or null when nothing matches. */
    public T getFirst() throws AVException {
        List<T> list = find();
        return list.isEmpty() ? null : list.get(0);
    }

    public void findInBackground(FindCallback<T> callback) {
        try {
            callback.internalDone(find(), null);
        } catch (AVException e) {
            callback.internalDone(null, e);
        }
    }

    /** Reports the first match, or (null, null) when nothing matches. */
    public void getFirstInBackground(GetCallback<T> callback) {
        try {
            callback.internalDone(getFirst(), null);
        } catch (AVException e) {
            callback.internalDone(null, e);
        }
    }

    private boolean matches(JSONObject data) {
        for (Map.Entry<String, Object> condition : conditions.entrySet()) {
            Object stored = data == null ? null : AVObject.decode(data.opt(condition.getKey()));
            if (!same(stored, condition.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(Object stored, Object wanted) {
        if (stored == null || wanted == null) {
            return stored == wanted;
        }
        if (stored instanceof Number && wanted instanceof Number) {
            return ((Number) stored).doubleValue() == ((Number) wanted).doubleValue();
        }
        if (stored instanceof AVFile && wanted instanceof AVFile) {
            String id = ((AVFile) stored).getObjectId();
            return id != null && id.equals(((AVFile) wanted).getObjectId());
        }
        return stored.equals(wanted);
    }

    static void clearCache() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }
}
