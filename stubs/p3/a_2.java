// Stand-in for an unidentified task library, under the name the app uses (p3.a_2): c(Callable)
// runs the callable on a background thread; the returned task's c(callback) hands the result to
// the callback on the main looper. A callable that throws is logged and its callback not called.
package p3;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import o3.e_2;

public class a_2 {
    private static final Executor EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "task");
        thread.setDaemon(true);
        return thread;
    });

    public <T> Task<T> c(Callable<T> callable) {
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
        private e_2<T> callback;

        public synchronized void c(e_2<T> callback) {
            this.callback = callback;
            if (done) deliver();
        }

        private synchronized void finish(T result) {
            this.result = result;
            done = true;
            if (callback != null) deliver();
        }

        private void deliver() {
            e_2<T> cb = callback;
            T value = result;
            new Handler(Looper.getMainLooper()).post(() -> cb.a(value));
        }
    }
}
