// Stand-in for the accessor interface Realm generates for the History model (the model implements
// it under these names).
package io.realm;

public interface app_storage_HistoryRealmProxyInterface {

    String realmGet$url();
    void realmSet$url(String url);
    String realmGet$title();
    void realmSet$timeStamp(long timeStamp);
    void realmSet$title(String title);
    long realmGet$timeStamp();
}
