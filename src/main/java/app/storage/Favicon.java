package app.storage;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.app_storage_FaviconRealmProxyInterface;

/**
 * Realm model for a page icon. The public getters and setters go through the
 * app_storage_FaviconRealmProxyInterface methods rather than the fields, so a subclass overriding
 * those methods replaces all field access.
 */
public class Favicon extends RealmObject implements app_storage_FaviconRealmProxyInterface {

    private byte[] image;
    private String url, title;

    public Favicon() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public byte[] getImage() {
        return realmGet$image();
    }

    public String getUrl() {
        return realmGet$url();
    }

    public String getTitle() {
        return realmGet$title();
    }

    public void setImage(byte[] image) {
        realmSet$image(image);
    }

    public void setUrl(String url) {
        realmSet$url(url);
    }

    public void setTitle(String title) {
        realmSet$title(title);
    }

    @Override
    public void realmSet$image(byte[] image) {
        this.image = image;
    }

    @Override
    public byte[] realmGet$image() {
        return image;
    }

    @Override
    public void realmSet$url(String url) {
        this.url = url;
    }

    @Override
    public String realmGet$url() {
        return url;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }
}
