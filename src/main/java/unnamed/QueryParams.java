/*
 * Holds a request's query parameters in a LinkedHashMap, so iteration follows the order in which
 * they arrived. parse splits a raw query and passes each pair to add, which turns a repeated key
 * into a List of its values. The getters read the first value and convert it, falling back to the
 * caller's default.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Query parameters in the order given; a key given twice holds a List of its values. */
public final class QueryParams implements ParameterMap {
    private final Map<String, Object> map;

    QueryParams(int capacity) {
        // The map starts with room for at least 8 entries, even when the caller asks for fewer.
        map = new LinkedHashMap<>(Math.max(capacity, 8));
    }

    /** Splits key=value pairs at '&'; the parts stay encoded. A key without '=' gets null. */
    @Override
    public void parse(String query) {
        for (String pair : query.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                // The pair is split at its first '=': "a=b=c" gives key "a" and value "b=c", "a="
                // gives "", and a bare "a" gives null.
                add(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? null : pair.substring(eq + 1));
            }
        }
    }

    @Override
    public Map entries() {
        return map;
    }

    @Override
    public void put(String key, Object value) {
        map.put(key, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void add(String key, String value) {
        Object old = map.get(key);
        // A null value never replaces a stored one, and a real value replaces a stored null:
        // "a&a=1" keeps "1", and so does "a=1&a".
        if (old == null || value == null) {
            if (!map.containsKey(key) || old == null) {
                map.put(key, value);
            }
        } else if (old instanceof List) {
            ((List<String>) old).add(value);
        } else {
            // A second value turns the single String into a list: "a=1&a=2" stores ["1", "2"], and
            // any further value is appended to it.
            List<String> values = new ArrayList<>();
            values.add((String) old);
            values.add(value);
            map.put(key, values);
        }
    }

    @Override
    public boolean has(String key) {
        return map.containsKey(key);
    }

    @Override
    public String get(String key, String def) {
        Object value = map.get(key);
        if (value instanceof List) {
            value = ((List) value).get(0);
        }
        // A missing key, a null value or a value that is not a String all give def.
        return value instanceof String ? (String) value : def;
    }

    @Override
    public int getInt(String key, int def) {
        try {
            // A missing key reads as "", which fails to parse and so returns def; trim lets " 5"
            // parse as 5.
            return Integer.parseInt(get(key, "").trim());
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    @Override
    public boolean getFlag(String key, boolean def) {
        String value = get(key, null);
        // Only the exact strings "yes" and "no" count; anything else, including "Yes", gives def.
        return "yes".equals(value) ? true : "no".equals(value) ? false : def;
    }

    @Override
    public void remove(String key) {
        map.remove(key);
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<Map.Entry> iterator() {
        return (Iterator<Map.Entry>) (Iterator<?>) map.entrySet().iterator();
    }
}
