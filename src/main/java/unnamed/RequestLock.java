package unnamed;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** One transfer at a time per cache entry: a set of the keys in work. */
public final class RequestLock {
    private final Set<String> keys = ConcurrentHashMap.newKeySet();

    /** Takes the key without waiting; false when another transfer holds it. */
    boolean tryLock(String key) {
        return keys.add(key);
    }

    /** Frees the request's key, whether or not this caller took it. */
    void release(RequestContext request, HttpResponse response) {
        if (request != null && request.lockKey != null) {
            keys.remove(request.lockKey);
        }
    }
}
