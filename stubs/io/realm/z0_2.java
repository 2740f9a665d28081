// Stand-in for the accessor interface Realm generates for the DrawerItem model (the model
// implements it under these names).
package io.realm;

public interface z0_2 {

    String a();
    void b(byte[] icon);
    void c(String title);
    byte[] d();
    void e(String url);
    String f();
    void h(int position);
    void j(int type);
    void k(String browser);
    String l();
    String r();
    void s(String subtitle);
    int t();
    int u();
}
