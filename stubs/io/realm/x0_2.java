// Stand-in for the accessor interface Realm generates for the Favicon model (the model implements
// it under these names).
package io.realm;

public interface x0_2 {

    void b(byte[] image);
    byte[] d();
    void e(String url);
    String f();
    String g();
    void i(String title);
}
