// Stand-in for an unidentified task library, under the name the app uses (o3.e_2): the callback
// p3.a_2 hands a finished callable's result to, on the main looper.
package o3;

public interface e_2<T> {
    void a(T result);
}
