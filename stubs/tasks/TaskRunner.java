// Stand-in for an unidentified task library: run(Callable) runs the callable on a background
// thread; the returned task's then(callback) hands the result to the callback on the main looper.
// A callable that throws is logged and its callback not called.
package tasks;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TaskRunner {
    private static final Executor EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "task");
        thread.setDaemon(true);
        return thread;
    });

    public <T> Task<T> run(Callable<T> callable) {
        Task<T> task = new Task<>();
        EXECUTOR.execute(() -> {
            try {
                task.finish(callable.call());
            } catch (Exception e) {
                Log.w("task", "background task failed", e);
            }
        });
        return task;
    }

    /** A running callable; its result goes to the callback once both are there. */
    public static final class Task<T> {
        private boolean done;
        private T result;
        private TaskCallback<T> callback;

        public synchronized void then(TaskCallback<T> callback) {
            this.callback = callback;
            if (done) deliver();
        }

        private synchronized void finish(T result) {
            this.result = result;
            done = true;
            if (callback != null) deliver();
        }

        private void deliver() {
            TaskCallback<T> cb = callback;
            T value = result;
            new Handler(Looper.getMainLooper()).post(() -> cb.onResult(value));
        }
    }
}
