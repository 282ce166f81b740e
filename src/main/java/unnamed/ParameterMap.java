package unnamed;

import java.util.Iterator;
import java.util.Map;

/** The parameters of a query: a value is a String, a List of Strings, another object or null. */
public interface ParameterMap {
    void parse(String query);

    Map entries();

    void put(String key, Object value);

    void add(String key, String value);

    boolean has(String key);

    /** The value, the first one of several, or def when there is none. */
    String get(String key, String def);

    int getInt(String key, int def);

    /** yes and no as a boolean, or def. */
    boolean getFlag(String key, boolean def);

    void remove(String key);

    void clear();

    int size();

    boolean isEmpty();

    Iterator<Map.Entry> iterator();
}
