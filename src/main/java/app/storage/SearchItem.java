/*
 * Immutable value for one suggestion row, whose four final fields are set once by the constructor.
 */
package app.storage;

/**
 * One suggestion row. type 0 is history, 1 keyword, 2 app and 3 contact; data holds the package
 * name of an app or "contactId%%%lookup" of a contact.
 */
public class SearchItem {

    public final String title;
    public final String data;
    public final byte[] icon;
    public final int type;

    public SearchItem(String title, String data, byte[] icon, int type) {
        this.title = title;
        this.data = data;
        // The icon array is stored as given, so a caller that changes it later changes this item
        // too.
        this.icon = icon;
        this.type = type;
    }
}
