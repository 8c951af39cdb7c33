package common;

/**
 * Thread that keeps calling its task until the cancelled flag is set.
 */
public final class WorkerThread extends Thread {
    public volatile boolean cancelled = false;
    public final Runnable task;

    public WorkerThread(Runnable task) {
        this.task = task;
    }

    @Override
    public final void run() {
        while (!cancelled) {
            task.run();
        }
    }
}
