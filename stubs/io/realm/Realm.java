// Stand-in for Realm (the native library cannot load here). Each file's objects live in one Store
// shared by every open Realm of that file, on any thread, and the Store is written to the file
// (schema version, each class's schema, rows as field-name -> value maps) on every commit. The
// stored objects are the model instances themselves, so objects found by queries or returned by
// createObject/copyToRealm are live: their setters change the stored data. A per-file lock makes
// write transactions wait for each other across threads; after each commit the change listeners
// of every open Realm of the file are posted to their threads.
package io.realm;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

public class Realm {

    /**
     * Primary key field of each model class (null: none), standing for what Realm's generated
     * schema knows.
     */
    private static final Map<String, String> PRIMARY_KEYS = new HashMap<>();

    static {
        PRIMARY_KEYS.put("DrawerItem", null);
        PRIMARY_KEYS.put("Favicon", "title");
        PRIMARY_KEYS.put("History", "timeStamp");
    }

    private static final Map<File, Store> STORES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();
    static Context context;

    final Store store;
    /** Results with listeners, each once (compared by identity, as results are lists). */
    final List<RealmResults<?>> listening = new CopyOnWriteArrayList<>();
    private volatile boolean closed;
    private boolean inTransaction;

    private Realm(Store store) {
        this.store = store;
    }

    public static void init(Context context) {
        Realm.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Opens the configuration's file, loading (and migrating) it unless a Realm of it is open. */
    public static Realm getInstance(RealmConfiguration configuration) {
        synchronized (STORES) {
            Store store = STORES.get(configuration.file);
            if (store == null) {
                store = Store.load(configuration);
                STORES.put(configuration.file, store);
            } else if (store.version != configuration.schemaVersion) {
                throw new IllegalArgumentException("Configurations cannot be different if used to open the same file: schema version "
                        + configuration.schemaVersion + " while " + store.version + " is open");
            }
            // A new instance on every call, each closed on its own; Realm hands a thread its
            // cached instance and counts references, closing it on the last close.
            Realm realm = new Realm(store);
            store.realms.add(realm);
            return realm;
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        checkOpen();
        return new RealmQuery<>(this, type);
    }

    /** Waits while another thread holds this file's write transaction. */
    public void beginTransaction() {
        checkOpen();
        if (inTransaction) throw new IllegalStateException("The Realm is already in a write transaction");
        // Two instances of one file on one thread can both begin a transaction, since the lock is
        // reentrant; in Realm they are one instance, so the second begin throws.
        store.lock.lock();
        inTransaction = true;
    }

    public void commitTransaction() {
        checkWrite();
        try {
            store.write();
        } finally {
            inTransaction = false;
            store.lock.unlock();
        }
        store.realms.forEach(realm -> realm.listening.forEach(RealmResults::post));
    }

    public boolean isClosed() {
        return closed;
    }

    /** Drops this Realm's listeners; the last Realm of a file to close drops its Store. */
    public void close() {
        if (closed) return;
        closed = true;
        listening.clear();
        if (inTransaction && store.lock.isHeldByCurrentThread()) store.lock.unlock();
        inTransaction = false;
        synchronized (STORES) {
            store.realms.remove(this);
            if (store.realms.isEmpty()) STORES.remove(store.file);
        }
    }

    /** Returns a detached copy of a stored object. */
    public <E extends RealmObject> E copyFromRealm(E object) {
        checkOpen();
        synchronized (store) {
            if (store.table(object.getClass()).stream().noneMatch(stored -> stored == object)) {
                throw new IllegalArgumentException("Only valid managed objects can be copied from Realm");
            }
        }
        return copy(object, newInstance(object.getClass()));
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        checkWrite();
        synchronized (store) {
            // A duplicate key throws IllegalArgumentException here, as in createObject below,
            // where Realm throws RealmPrimaryKeyConstraintException.
            if (store.findByKey(object) != null) throw new IllegalArgumentException("Primary key value already exists in " + object);
            return store.insert(copy(object, newInstance(object.getClass())));
        }
    }

    /** Overwrites the stored object with the same primary key, or inserts a copy. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkWrite();
        // DrawerItem, listed with a null key, passes this check and is always inserted as new,
        // where Realm throws for any class without a primary key.
        if (!PRIMARY_KEYS.containsKey(object.getClass().getSimpleName())) {
            throw new IllegalArgumentException("A RealmObject with no primary key cannot be updated: " + object.getClass());
        }
        synchronized (store) {
            E stored = store.findByKey(object);
            return stored != null ? copy(object, stored) : store.insert(copy(object, newInstance(object.getClass())));
        }
    }

    public <E extends RealmObject> E createObject(Class<E> type, Object primaryKeyValue) {
        checkWrite();
        String key = PRIMARY_KEYS.get(type.getSimpleName());
        if (key == null) throw new IllegalArgumentException(type.getSimpleName() + " has no primary key");
        E object = newInstance(type);
        set(object, field(type, key), primaryKeyValue);
        synchronized (store) {
            if (store.findByKey(object) != null) throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
            return store.insert(object);
        }
    }

    /**
     * Only closing is checked; Realm also throws when an instance or its objects are used on a
     * thread other than the one that opened it.
     */
    void checkOpen() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }

    void checkWrite() {
        checkOpen();
        if (!inTransaction) throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
    }

    /** The model's columns: its instance fields, by name. */
    static List<Field> fields(Class<?> type) {
        return FIELDS.computeIfAbsent(type, t -> Arrays.stream(t.getDeclaredFields())
                .filter(field -> (field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !field.isSynthetic())
                .peek(field -> field.setAccessible(true)).collect(Collectors.toList()));
    }

    static Field field(Class<?> type, String name) {
        return fields(type).stream().filter(field -> field.getName().equals(name)).findFirst().orElseThrow(() ->
                new IllegalArgumentException("Invalid field name: '" + name + "' not found in class '" + type.getSimpleName() + "'"));
    }

    static Object get(Object object, Field field) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets a field from a stored value, converting numbers; null leaves a primitive unchanged. */
    static void set(Object object, Field field, Object value) {
        Class<?> type = field.getType();
        if (value instanceof Number && (type == int.class || type == Integer.class)) value = ((Number) value).intValue();
        if (value instanceof Number && (type == long.class || type == Long.class)) value = ((Number) value).longValue();
        if (value == null && type.isPrimitive()) return;
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <E> E newInstance(Class<?> type) {
        try {
            return (E) type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }

    private static <E> E copy(E from, E to) {
        for (Field field : fields(from.getClass())) {
            Object value = get(from, field);
            set(to, field, value instanceof byte[] ? ((byte[]) value).clone() : value);
        }
        return to;
    }

    static Map<String, Object> schema(List<String> fields, String primaryKey, List<String> indexed) {
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("fields", fields);
        schema.put("primaryKey", primaryKey);
        schema.put("indexed", indexed);
        return schema;
    }

    /**
     * One file's data. Rows read from the file stay name -> value maps (what a migration works on)
     * until their class is first used; then they become model instances, held in tables. Guarded
     * by synchronized (store).
     */
    static final class Store {

        final File file;
        final ReentrantLock lock = new ReentrantLock();
        final List<Realm> realms = new CopyOnWriteArrayList<>();
        final Map<String, Map<String, Object>> schemas = new LinkedHashMap<>();
        final Map<String, List<Map<String, Object>>> rows = new LinkedHashMap<>();
        private final Map<Class<?>, List<Object>> tables = new LinkedHashMap<>();
        long version;

        private Store(File file) {
            this.file = file;
        }

        /** Reads the file and migrates it if older; a new file starts at the configuration's version. */
        @SuppressWarnings("unchecked")
        static Store load(RealmConfiguration configuration) {
            Store store = new Store(configuration.file);
            store.version = configuration.schemaVersion;
            if (configuration.file.exists()) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(configuration.file))) {
                    Map<String, Object> root = (Map<String, Object>) in.readObject();
                    store.version = (Long) root.get("version");
                    store.schemas.putAll((Map<String, Map<String, Object>>) root.get("schemas"));
                    store.rows.putAll((Map<String, List<Map<String, Object>>>) root.get("rows"));
                } catch (IOException | ClassNotFoundException e) {
                    throw new IllegalStateException("Cannot read " + configuration.file, e);
                }
                if (store.version > configuration.schemaVersion) {
                    throw new IllegalArgumentException("The provided schema version " + configuration.schemaVersion
                            + " is less than the last set version " + store.version);
                }
                if (store.version == configuration.schemaVersion) return store;
                if (configuration.migration != null) {
                    configuration.migration.migrate(new DynamicRealm(store), store.version, configuration.schemaVersion);
                }
                // As Realm does, a migrated file whose primary keys differ from the models' is refused.
                PRIMARY_KEYS.forEach((name, key) -> {
                    Map<String, Object> schema = store.schemas.get(name);
                    if (schema != null && !Objects.equals(schema.get("primaryKey"), key)) {
                        throw new IllegalStateException("Migration is required: the primary key of " + name
                                + " is " + schema.get("primaryKey") + " in " + configuration.file + ", " + key + " in the model");
                    }
                });
                store.version = configuration.schemaVersion;
            }
            store.write();
            return store;
        }

        /** The stored instances of a model class, made from its rows on first use. */
        @SuppressWarnings("unchecked")
        List<Object> table(Class<?> type) {
            List<Object> table = tables.get(type);
            if (table != null) return table;
            table = new ArrayList<>();
            String name = type.getSimpleName();
            for (Map<String, Object> row : rows.getOrDefault(name, Collections.emptyList())) {
                Object object = newInstance(type);
                for (Field field : fields(type)) {
                    if (row.containsKey(field.getName())) set(object, field, row.get(field.getName()));
                }
                table.add(object);
            }
            rows.remove(name);
            List<String> names = fields(type).stream().map(Field::getName).collect(Collectors.toCollection(ArrayList::new));
            Map<String, Object> old = schemas.get(name);
            schemas.put(name, schema(names, PRIMARY_KEYS.get(name), old != null ? (List<String>) old.get("indexed") : new ArrayList<>()));
            tables.put(type, table);
            return table;
        }

        /** The stored object whose primary key equals the given object's, or null. */
        @SuppressWarnings("unchecked")
        <E> E findByKey(E object) {
            String key = PRIMARY_KEYS.get(object.getClass().getSimpleName());
            if (key == null) return null;
            Field field = field(object.getClass(), key);
            Object value = get(object, field);
            for (Object stored : table(object.getClass())) {
                if (Objects.equals(get(stored, field), value)) return (E) stored;
            }
            return null;
        }

        <E> E insert(E object) {
            table(object.getClass()).add(object);
            return object;
        }

        synchronized void remove(Object object) {
            table(object.getClass()).removeIf(stored -> stored == object);
        }

        /** Writes everything to a temporary file that then replaces the store's file. */
        synchronized void write() {
            Map<String, List<Map<String, Object>>> all = new LinkedHashMap<>(rows);
            tables.forEach((type, table) -> {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Object object : table) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    fields(type).forEach(field -> row.put(field.getName(), get(object, field)));
                    list.add(row);
                }
                all.put(type.getSimpleName(), list);
            });
            Map<String, Object> root = new LinkedHashMap<>();
            root.put("version", version);
            root.put("schemas", new LinkedHashMap<>(schemas));
            root.put("rows", all);
            File temporary = new File(file.getPath() + ".tmp");
            file.getParentFile().mkdirs();
            try {
                try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temporary))) {
                    out.writeObject(root);
                }
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot write " + file, e);
            }
        }
    }
}
