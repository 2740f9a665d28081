package app.storage;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.z0_2;

/**
 * Realm model for one drawer entry. As in Favicon, public accessors go through the z0_2 methods
 * instead of touching the fields.
 */
public class DrawerItem extends RealmObject implements z0_2 {

    private byte[] icon;
    private String url, title, subtitle, browser;
    /**
     * DrawerItemRepository keeps position equal to the item's list index. Negative positions are
     * looked up straight in Realm, and reorderItems parks items at negative positions inside its
     * transaction.
     */
    private int type, position;

    public DrawerItem() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).v();
        }
    }

    public String getSubtitle() {
        return l();
    }

    public String getBrowser() {
        return r();
    }

    public byte[] getIcon() {
        return d();
    }

    public String getUrl() {
        return f();
    }

    public int getPosition() {
        return t();
    }

    public int getType() {
        return u();
    }

    public String getTitle() {
        return a();
    }

    public void setSubtitle(String subtitle) {
        s(subtitle);
    }

    public void setBrowser(String browser) {
        k(browser);
    }

    public void setIcon(byte[] icon) {
        b(icon);
    }

    public void setUrl(String url) {
        e(url);
    }

    public void setPosition(int position) {
        h(position);
    }

    public void setType(int type) {
        j(type);
    }

    public void setTitle(String title) {
        c(title);
    }

    @Override
    public String a() {
        return title;
    }

    @Override
    public void b(byte[] icon) {
        this.icon = icon;
    }

    @Override
    public void c(String title) {
        this.title = title;
    }

    @Override
    public byte[] d() {
        return icon;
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
    public void h(int position) {
        this.position = position;
    }

    @Override
    public void j(int type) {
        this.type = type;
    }

    @Override
    public void k(String browser) {
        this.browser = browser;
    }

    @Override
    public String l() {
        return subtitle;
    }

    @Override
    public String r() {
        return browser;
    }

    @Override
    public void s(String subtitle) {
        this.subtitle = subtitle;
    }

    @Override
    public int t() {
        return position;
    }

    @Override
    public int u() {
        return type;
    }
}
