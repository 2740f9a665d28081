// Stand-in for Realm's RealmResults: the objects a query found, as a List. The delete calls
// remove rows from the store and from this list at once. After each commit of the file (and once
// for findAllAsync) the query is re-run and the listeners are called on the thread that added
// them. Closing the Realm makes the results invalid.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmResults<E> extends AbstractList<E> {

    private final Realm realm;
    private final RealmQuery<E> query;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();
    /**
     * Unlike Realm's live, auto-updating results, this list changes only through the delete calls
     * here and through post.
     */
    private List<E> rows;
    private Handler handler;

    RealmResults(Realm realm, RealmQuery<E> query, List<E> rows, Handler handler) {
        this.realm = realm;
        this.query = query;
        this.rows = rows;
        this.handler = handler;
    }

    @Override
    public E get(int location) {
        realm.checkOpen();
        return rows.get(location);
    }

    @Override
    public int size() {
        realm.checkOpen();
        return rows.size();
    }

    public boolean deleteAllFromRealm() {
        realm.checkWrite();
        boolean deleted = !rows.isEmpty();
        while (!rows.isEmpty()) deleteFromRealm(rows.size() - 1);
        return deleted;
    }

    public boolean deleteFirstFromRealm() {
        realm.checkWrite();
        if (rows.isEmpty()) return false;
        deleteFromRealm(0);
        return true;
    }

    public void deleteFromRealm(int location) {
        realm.checkWrite();
        realm.store.remove(rows.remove(location));
    }

    public boolean isValid() {
        return !realm.isClosed();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        realm.checkOpen();
        if (handler == null) {
            if (Looper.myLooper() == null) throw new IllegalStateException("Realm cannot be automatically updated on a thread without a looper.");
            handler = new Handler(Looper.myLooper());
        }
        if (!listeners.contains(listener)) listeners.add(listener);
        if (realm.listening.stream().noneMatch(results -> results == this)) realm.listening.add(this);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
        realm.listening.removeIf(results -> results == this);
    }

    /** Re-runs the query and calls the listeners on the listening thread. */
    void post() {
        handler.post(() -> {
            if (!realm.isClosed()) {
                rows = query.evaluate();
                listeners.forEach(listener -> listener.onChange(this));
            }
        });
    }
}
