// Stand-in for the accessor interface Realm generates for the DrawerItem model (the model
// implements it under these names).
package io.realm;

public interface app_storage_DrawerItemRealmProxyInterface {

    String realmGet$title();
    void realmSet$icon(byte[] icon);
    void realmSet$title(String title);
    byte[] realmGet$icon();
    void realmSet$url(String url);
    String realmGet$url();
    void realmSet$position(int position);
    void realmSet$type(int type);
    void realmSet$browser(String browser);
    String realmGet$subtitle();
    String realmGet$browser();
    void realmSet$subtitle(String subtitle);
    int realmGet$position();
    int realmGet$type();
}
