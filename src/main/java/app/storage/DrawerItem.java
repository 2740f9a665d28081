/*
 * Stores one drawer entry with a URL, optional icon bytes, titles, a browser string and two ints,
 * type and position. The realmGet$ and realmSet$ overrides here read and write the plain fields,
 * which serves unmanaged instances such as those built with new. A managed Realm proxy subclass
 * overrides them to go to the database, and the public getters and setters follow whichever
 * version is in effect.
 */
package app.storage;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.app_storage_DrawerItemRealmProxyInterface;

/**
 * Realm model for one drawer entry. As in Favicon, public accessors go through the
 * app_storage_DrawerItemRealmProxyInterface methods instead of touching the fields.
 */
public class DrawerItem extends RealmObject implements app_storage_DrawerItemRealmProxyInterface {

    private byte[] icon;
    private String url, title, subtitle, browser;
    /**
     * DrawerItemRepository treats position as the list slot for values above -1 and looks up lower
     * values only by exact match.
     */
    private int type, position;

    /**
     * Only a Realm-created proxy subclass passes the instanceof check; a plain new DrawerItem()
     * skips context injection and stays unmanaged until copied into a Realm.
     */
    public DrawerItem() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getSubtitle() {
        return realmGet$subtitle();
    }

    public String getBrowser() {
        return realmGet$browser();
    }

    public byte[] getIcon() {
        return realmGet$icon();
    }

    public String getUrl() {
        return realmGet$url();
    }

    public int getPosition() {
        return realmGet$position();
    }

    public int getType() {
        return realmGet$type();
    }

    public String getTitle() {
        return realmGet$title();
    }

    public void setSubtitle(String subtitle) {
        realmSet$subtitle(subtitle);
    }

    public void setBrowser(String browser) {
        realmSet$browser(browser);
    }

    public void setIcon(byte[] icon) {
        realmSet$icon(icon);
    }

    public void setUrl(String url) {
        realmSet$url(url);
    }

    public void setPosition(int position) {
        realmSet$position(position);
    }

    public void setType(int type) {
        realmSet$type(type);
    }

    public void setTitle(String title) {
        realmSet$title(title);
    }

    /**
     * Returns the field as is, so an unmanaged item yields null until setTitle is called.
     */
    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public void realmSet$icon(byte[] icon) {
        this.icon = icon;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }

    @Override
    public byte[] realmGet$icon() {
        return icon;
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
    public void realmSet$position(int position) {
        this.position = position;
    }

    @Override
    public void realmSet$type(int type) {
        this.type = type;
    }

    @Override
    public void realmSet$browser(String browser) {
        this.browser = browser;
    }

    @Override
    public String realmGet$subtitle() {
        return subtitle;
    }

    @Override
    public String realmGet$browser() {
        return browser;
    }

    @Override
    public void realmSet$subtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    @Override
    public int realmGet$position() {
        return position;
    }

    @Override
    public int realmGet$type() {
        return type;
    }
}
