// Stand-in for an unidentified task library: the callback TaskRunner hands a finished callable's
// result to, on the main looper.
package tasks;

public interface TaskCallback<T> {
    void onResult(T result);
}
