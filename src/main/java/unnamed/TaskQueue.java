package unnamed;

import java.util.Vector;

/**
 * Executes a set of tasks in a single worker thread. You can start the
 * tasks, pause them, resume them and stop the worker thread.
 */
public final class TaskQueue implements Runnable {
    /** Thread used to execute the tasks, running the run() method. */
    private final Thread thread = new Thread(this);

    /** Blocking queue of pending tasks as a dynamically sized vector. */
    private final Vector queue = new Vector();

    private static final int IDLE = 0;
    private static final int RUNNING = 1;
    private static final int PAUSED = 2;
    private static final int STOPPED = 3;
    private int state = IDLE;

    /** Add a new task to the queue. */
    public final void enqueue(Runnable task) {
        synchronized (queue) {
            queue.addElement(task);
            queue.notifyAll();
        }
    }

    /** Start the thread, beginning the task execution. */
    public final void start() {
        synchronized (queue) {
            state = RUNNING;
            // Call only once; a second Thread.start throws.
            thread.start();
        }
    }

    /** Pause the thread, keeping tasks in the queue but not executing them. */
    public final void pause() {
        synchronized (queue) {
            state = PAUSED;
        }
    }

    /** Resumes the thread, continues executing tasks from the queue. */
    public final void resume() {
        synchronized (queue) {
            state = RUNNING;
            queue.notifyAll();
        }
    }

    /** Asks the worker thread to stop itself. */
    public final void stop() {
        synchronized (queue) {
            // Tasks still queued when stopping are never run.
            state = STOPPED;
            queue.notifyAll();
        }
    }

    public final void run() {
        while (state != STOPPED) {
            try {
                Runnable task = null;
                synchronized (queue) {
                    // Waits while idle, paused or empty, rechecking after every wakeup. A pause
                    // takes effect between tasks, never during one.
                    while (state != STOPPED && (state != RUNNING || queue.isEmpty())) {
                        queue.wait();
                    }
                    if (state == RUNNING) {
                        task = (Runnable) queue.elementAt(0);
                        queue.removeElementAt(0);
                    }
                }
                if (task != null) {
                    // Tasks run outside the lock, so enqueue, pause and stop never wait for a
                    // running task.
                    task.run();
                }
            } catch (Throwable e) {
// A failing task is logged and the worker goes on with the next one.
e.printStackTrace();
            }
        }
    }
}
