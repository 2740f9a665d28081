// Stand-in for the accessor interface Realm generates for the Favicon model (the model implements
// it under these names).
package io.realm;

public interface app_storage_FaviconRealmProxyInterface {

    void realmSet$image(byte[] image);
    byte[] realmGet$image();
    void realmSet$url(String url);
    String realmGet$url();
    String realmGet$title();
    void realmSet$title(String title);
}
