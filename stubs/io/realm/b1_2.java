// Stand-in for the accessor interface Realm generates for the History model (the model implements
// it under these names).
package io.realm;

public interface b1_2 {

    String a();
    void c(String url);
    String m();
    void n(long timeStamp);
    void o(String title);
    long q();
}
