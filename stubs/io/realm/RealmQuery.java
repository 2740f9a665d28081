// Stand-in for Realm's RealmQuery: conditions on the model's fields are ANDed, or() starts a new
// group (a.b.or().c.d means (a AND b) OR (c AND d)), and sort/distinct apply in call order to the
// matching stored objects, which are kept in insertion order.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

public class RealmQuery<E> {

    private final Realm realm;
    private final Class<E> type;
    private final List<List<Predicate<Object>>> groups = new ArrayList<>();
    private final List<UnaryOperator<List<E>>> steps = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> type) {
        this.realm = realm;
        this.type = type;
        groups.add(new ArrayList<>());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equalTo(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) {
        return condition(fieldName, v -> value == null ? v == null
                : v instanceof String && fold((String) v, casing).equals(fold(value, casing)));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return condition(fieldName, v -> value == null ? v == null
                : v instanceof Number && ((Number) v).longValue() == value);
    }

    public RealmQuery<E> beginsWith(String fieldName, String value, Case casing) {
        return condition(fieldName, v -> v instanceof String && value != null
                && fold((String) v, casing).startsWith(fold(value, casing)));
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return condition(fieldName, v -> v instanceof String && value != null
                && fold((String) v, casing).contains(fold(value, casing)));
    }

    public RealmQuery<E> greaterThan(String fieldName, int value) {
        return condition(fieldName, v -> v instanceof Number && ((Number) v).longValue() > value);
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    /** Stable sort; null sorts before any value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Field field = Realm.field(type, fieldName);
        Comparator<E> ascending = (a, b) -> {
            Object x = Realm.get(a, field), y = Realm.get(b, field);
            return x == null ? (y == null ? 0 : -1) : y == null ? 1 : ((Comparable) x).compareTo(y);
        };
        Comparator<E> order = sortOrder == Sort.DESCENDING ? ascending.reversed() : ascending;
        steps.add(rows -> rows.stream().sorted(order).collect(Collectors.toList()));
        return this;
    }

    /** Keeps the first object of each value of the field, in the current order. */
    public RealmQuery<E> distinct(String fieldName) {
        Field field = Realm.field(type, fieldName);
        steps.add(rows -> {
            Set<Object> seen = new HashSet<>();
            return rows.stream().filter(row -> seen.add(Realm.get(row, field))).collect(Collectors.toList());
        });
        return this;
    }

    public long count() {
        return evaluate().size();
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, this, evaluate(), null);
    }

    /** Empty results whose query runs, and whose listeners are called, on this thread's looper. */
    public RealmResults<E> findAllAsync() {
        realm.checkOpen();
        Looper looper = Looper.myLooper();
        if (looper == null) throw new IllegalStateException("Async queries need a thread with a Looper");
        // Realm runs an async query on a worker thread; this stub runs it later on this thread's
        // own looper, so the query blocks that thread.
        RealmResults<E> results = new RealmResults<>(realm, this, new ArrayList<>(), new Handler(looper));
        results.post();
        return results;
    }

    public E findFirst() {
        List<E> rows = evaluate();
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The matching stored objects themselves (not copies), after sort and distinct. */
    List<E> evaluate() {
        realm.checkOpen();
        List<E> rows = new ArrayList<>();
        synchronized (realm.store) {
            for (Object object : realm.store.table(type)) {
                if (groups.stream().anyMatch(group -> group.stream().allMatch(test -> test.test(object)))) {
                    rows.add(type.cast(object));
                }
            }
        }
        for (UnaryOperator<List<E>> step : steps) rows = step.apply(rows);
        return rows;
    }

    private RealmQuery<E> condition(String fieldName, Predicate<Object> test) {
        Field field = Realm.field(type, fieldName);
        groups.get(groups.size() - 1).add(object -> test.test(Realm.get(object, field)));
        return this;
    }

    private static String fold(String value, Case casing) {
        // This folds every letter with Locale.ROOT, whereas Realm's case-insensitive matching
        // covers only Latin-1 characters.
        return casing == Case.INSENSITIVE ? value.toLowerCase(Locale.ROOT) : value;
    }
}
