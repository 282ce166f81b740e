/*
 * Single shared queue of pending fetch tasks keyed by lockKey, which also caps running TaskWorker
 * threads at ten through activeCount. enqueue adds tasks, startWorkers launches workers, and poll
 * lets a running worker take its next task. All three are synchronized on the one instance.
 */
package unnamed;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class TaskQueue {
    public HashMap tasks = new HashMap();
    public int activeCount = 0;

    public static final TaskQueue INSTANCE = new TaskQueue();

    private TaskQueue() {
    }

    public final synchronized void enqueue(Collection<RequestContext> collection, String referrer, PageSource source,
            int depth, boolean followLinks) {
        for (RequestContext entry : collection) {
            final String key = entry.lockKey;
            // An address already queued keeps its first task; later duplicates are dropped.
            if (!this.tasks.containsKey(key))
                this.tasks.put(key, new FetchTask(entry, referrer, source, depth, followLinks));
        }
    }

    public final synchronized void remove(String key) {
        this.tasks.remove(key);
    }

    /**
     * delta is 0 after enqueuing and -1 when a worker finishes. Example: with activeCount 10 and
     * three tasks queued, startWorkers(-1) drops the count to 9 and starts one worker, leaving two
     * tasks.
     */
    protected final synchronized void startWorkers(int delta) {
        this.activeCount += delta;
        for (final Iterator iterator = this.tasks.entrySet().iterator(); this.activeCount < 10;) {
            if (iterator.hasNext()) {
                try {
                    final FetchTask task = (FetchTask) ((Map.Entry<?, ?>) iterator.next()).getValue();
                    iterator.remove();
                    ++this.activeCount;
                    new TaskWorker(task).start();
                } catch (Exception ignored) {
                }
            } else {
                // Once the queue is empty, no more workers are started.
                break;
            }
        }
    }

    /**
     * Removes and returns the first task in HashMap order, or null when the queue is empty, which
     * ends the calling worker's loop.
     */
    protected final synchronized FetchTask poll() {
        FetchTask task = null;
        final Iterator iter = this.tasks.entrySet().iterator();
        if (iter.hasNext()) {
            try {
                task = (FetchTask) ((Map.Entry<?, ?>) iter.next()).getValue();
                iter.remove();
            } catch (Exception ignored) {
            }
        }

        return task;
    }
}
