// Stand-in for the host platform: the shared (redis-like) cache, kept in process: plain keys and hashes, with expiry.
package kd.bos.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> hashes = new ConcurrentHashMap<>();
    private final Map<String, Long> expires = new ConcurrentHashMap<>();

    private void purge(String key) {
        Long at = expires.get(key);
        if (at != null && System.currentTimeMillis() > at) {
            values.remove(key);
            hashes.remove(key);
            expires.remove(key);
        }
    }

    public Object get(String key) {
        purge(key);
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
        expires.remove(key);
    }

    public void put(String key, Object value, int timeoutSeconds) {
        values.put(key, value);
        expire(key, timeoutSeconds);
    }

    /** Adds fields to the hash under key. */
    public void put(String key, Map<String, String> fields, int timeoutSeconds) {
        purge(key);
        hashes.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).putAll(fields);
        expire(key, timeoutSeconds);
    }

    private void expire(String key, int timeoutSeconds) {
        if (timeoutSeconds > 0) {
            expires.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
        }
    }

    public Map<String, String> getAll(String key) {
        purge(key);
        Map<String, String> hash = hashes.get(key);
        return hash == null ? null : new HashMap<>(hash);
    }

    public void remove(String key) {
        values.remove(key);
        hashes.remove(key);
        expires.remove(key);
    }

    /** Removes fields from the hash under key. */
    public void remove(String key, String[] fields) {
        Map<String, String> hash = hashes.get(key);
        if (hash != null) {
            for (String f : fields) {
                hash.remove(f);
            }
        }
    }

    public List<String> getKeysWithPrefix(String prefix) {
        List<String> keys = new ArrayList<>();
        for (String k : new ArrayList<>(values.keySet())) {
            purge(k);
            if (k.startsWith(prefix) && values.containsKey(k)) {
                keys.add(k);
            }
        }
        return keys;
    }

    /** Fields of the hash under key that start with prefix. */
    public List<String> getKeysWithPrefix(String key, String prefix) {
        List<String> keys = new ArrayList<>();
        Map<String, String> hash = getAll(key);
        if (hash != null) {
            for (String f : hash.keySet()) {
                if (f.startsWith(prefix)) {
                    keys.add(f);
                }
            }
        }
        return keys;
    }
}
