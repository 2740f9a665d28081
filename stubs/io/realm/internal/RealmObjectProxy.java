// Stand-in for Realm's RealmObjectProxy, the interface of Realm's generated model subclasses. The
// stand-in generates no subclasses, so no model instance implements it.
package io.realm.internal;

public interface RealmObjectProxy {

    /**
     * Realm's interface also declares realmGet$proxyState, which this stub leaves out.
     */
    void realm$injectObjectContext();
}
