package app.storage;

import io.realm.RealmObject;
import io.realm.b1_2;
import io.realm.internal.RealmObjectProxy;

/**
 * Realm model for a visited page. url has only a public setter and timeStamp has no public
 * accessor; both are read through a() and q() of b1_2.
 */
public class History extends RealmObject implements b1_2 {

    private String url, title;
    private long timeStamp;

    public History() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).v();
        }
    }

    public String getTitle() {
        return m();
    }

    public void setTitle(String title) {
        o(title);
    }

    public void setUrl(String url) {
        c(url);
    }

    @Override
    public String a() {
        return url;
    }

    @Override
    public void c(String url) {
        this.url = url;
    }

    @Override
    public String m() {
        return title;
    }

    @Override
    public void n(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    @Override
    public void o(String title) {
        this.title = title;
    }

    @Override
    public long q() {
        return timeStamp;
    }
}
