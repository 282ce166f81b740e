/*
 * Thread that runs one PageFetcher for its task; that fetcher then keeps polling the shared queue.
 */
package unnamed;

final class TaskWorker extends Thread {
    private FetchTask task;

    TaskWorker(FetchTask task) {
        super();
        this.task = task;
    }

    @Override
    public final void run() {
        new PageFetcher(this.task).fetch();
    }
}
