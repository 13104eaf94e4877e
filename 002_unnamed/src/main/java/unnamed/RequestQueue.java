/*
 * Runs one background worker that takes image requests (Task) and passes each to
 * ImageCache.buildImage on its own thread. getInstance creates the single instance on first call
 * and starts that thread. enqueue skips any task whose cacheKey is already queued, drops the
 * oldest task when the queue grows past maxQueueSize, and wakes the worker. The worker drains the
 * queue in FIFO order only after configureQueue has run, then waits on queueLock; queueLock guards
 * the Vector shared by callers and the worker.
 */
package unnamed;

import java.util.Vector;

public final class RequestQueue implements Runnable {
   private Vector queue = new Vector();
   private static final Object queueLock = new Object();
   private static final Object instanceLock = new Object();
   private static volatile RequestQueue instance = null;
   /**
    * Capacity used until configureQueue replaces it.
    */
   private static int maxQueueSize = 31;
   private static boolean configured = false;

   // Sizes the queue to the number of cells that cover a width x height area.
   public static void configureQueue(int width, int height, int cellSize) {
      // Integer division plus one per axis also counts partly covered cells, e.g. 240x320 with
      // cellSize 64 gives (3+1)*(5+1) = 24.
      maxQueueSize = (width / cellSize + 1) * (height / cellSize + 1);
      configured = true;
   }

   public static RequestQueue getInstance() {
      synchronized(instanceLock) {
         // Checked under instanceLock so concurrent first calls still create and start only one
         // worker thread.
         if (instance == null) {
            instance = new RequestQueue();
            Thread thread = new Thread(instance);
            thread.start();
         }
      }

      return instance;
   }

   public final void run() {
      Task task = null;

      while(true) {
         try {
            if (configured) {
               // Each task is taken under the lock, but buildImage runs outside it, so enqueue is
               // not blocked while an image is built.
               while((task = this.dequeue()) != null) {
                  ImageCache.buildImage(task);
               }
            }

            synchronized(queueLock) {
               if (this.queue.isEmpty()) {
                  // Timed wait so the loop rechecks configured even if no notify arrives.
                  queueLock.wait(10000L);
               }
            }
         } catch (Exception e) {
         }
      }
   }

   public final void enqueue(Task task) {
      synchronized(queueLock) {
         boolean found = false;

         for(int i = 0; i < this.queue.size(); ++i) {
            // Keys are compared with equals, so a second request for a queued key is dropped,
            // though notify still runs below.
            if (((Task)this.queue.elementAt(i)).cacheKey.equals(task.cacheKey)) {
               found = true;
               break;
            }
         }

         if (!found) {
            this.queue.addElement(task);
         }

         // Drop the oldest request once the queue is over capacity.
         if (this.queue.size() > maxQueueSize) {
            this.queue.removeElementAt(0);
         }

         // Wakes the worker if it is waiting in run.
         queueLock.notify();
      }
   }

   private Task dequeue() {
      synchronized(queueLock) {
         Task task = null;
         if (!this.queue.isEmpty()) {
            task = (Task)this.queue.firstElement();
            this.queue.removeElementAt(0);
         }

         return task;
      }
   }

   private RequestQueue() {
   }
}
