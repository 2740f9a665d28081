package app.storage;

import io.realm.RealmObject;
import io.realm.app_storage_HistoryRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * Realm model for a visited page. url has only a public setter and timeStamp has no public
 * accessor; both are read through realmGet$url() and realmGet$timeStamp() of
 * app_storage_HistoryRealmProxyInterface.
 */
public class History extends RealmObject implements app_storage_HistoryRealmProxyInterface {

    private String url, title;
    private long timeStamp;

    public History() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getTitle() {
        return realmGet$title();
    }

    public void setTitle(String title) {
        realmSet$title(title);
    }

    public void setUrl(String url) {
        realmSet$url(url);
    }

    @Override
    public String realmGet$url() {
        return url;
    }

    @Override
    public void realmSet$url(String url) {
        this.url = url;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public void realmSet$timeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }

    @Override
    public long realmGet$timeStamp() {
        return timeStamp;
    }
}
