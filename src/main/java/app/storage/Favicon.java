package app.storage;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.x0_2;

/**
 * Realm model for a page icon. The public getters and setters go through the x0_2 methods rather
 * than the fields, so a subclass overriding those methods replaces all field access.
 */
public class Favicon extends RealmObject implements x0_2 {

    private byte[] image;
    private String url, title;

    public Favicon() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).v();
        }
    }

    public byte[] getImage() {
        return d();
    }

    public String getUrl() {
        return f();
    }

    public String getTitle() {
        return g();
    }

    public void setImage(byte[] image) {
        b(image);
    }

    public void setUrl(String url) {
        e(url);
    }

    public void setTitle(String title) {
        i(title);
    }

    @Override
    public void b(byte[] image) {
        this.image = image;
    }

    @Override
    public byte[] d() {
        return image;
    }

    @Override
    public void e(String url) {
        this.url = url;
    }

    @Override
    public String f() {
        return url;
    }

    @Override
    public String g() {
        return title;
    }

    @Override
    public void i(String title) {
        this.title = title;
    }
}
