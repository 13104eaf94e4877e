/*
 * Runs image loading on one background thread. enqueue adds a TileRequest unless one with an equal
 * key is already pending, then wakes the worker. run takes requests oldest first, passes each to
 * Resources.getImageForRequest and pauses 50 ms between them. getInstance creates the single
 * instance and starts its thread on the first call.
 */
package unnamed;

import java.util.Vector;

public final class TaskQueue implements Runnable {
    private static TaskQueue instance;
    private Vector pending;
    public static int maxPending = 31;

    private TaskQueue() {
        this.pending = new Vector();
    }

    public static TaskQueue getInstance() {
        if (instance == null) {
            instance = new TaskQueue();
            new Thread(instance).start();
        }
        return instance;
    }

    public final void run() {
        while (true) {
            // Any exception leaves the inner loop and the outer one restarts it, so one failing
            // request does not end the thread.
            try {
                while (true) {
                    if (!this.pending.isEmpty()) {
                        TileRequest item = dequeue();
                        Resources.getImageForRequest(item);
                        System.gc();
                        Thread.yield();

                        try {
                            Thread.sleep(50L);
                        } catch (Exception e) {}
                    } else {
                        synchronized (instance) {
                            try {
                                // The 10-second wait returns early when enqueue notifies the same
                                // object.
                                instance.wait(10000L);
                            } catch (Exception e) {}
                        }
                    }
                }
            } catch (Exception e) {}
        }
    }

    public final synchronized void enqueue(TileRequest item) {
        boolean alreadyPending = false;
        for (int i = 0; i < this.pending.size(); i++) {
            TileRequest existing = (TileRequest) this.pending.elementAt(i);
            if (existing.key.equals(item.key)) {
                alreadyPending = true;
                break;
            }
        }

        if (!alreadyPending) {
            this.pending.addElement(item);
        }

        // Example: adding a 32nd request with maxPending 31 removes the oldest one.
        if (this.pending.size() > maxPending) {
            this.pending.removeElementAt(0);
        }

        instance.notify();
    }

    private synchronized TileRequest dequeue() {
        TileRequest item = (TileRequest) this.pending.firstElement();
        this.pending.removeElementAt(0);
        return item;
    }
}
