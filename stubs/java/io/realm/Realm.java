// Stand-in for the Realm database (io.realm, 1.x API): an in-memory object store, one per realm file path,
// with per-thread reference-counted instances, a write lock per store for transactions and field-value queries.
package io.realm;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Data lives only in memory and is lost with the process, unlike the library's database file;
 * objects are shared across threads rather than confined to one, and there are no change listeners
 * or migrations.
 */
public class Realm implements Closeable {

    private static RealmConfiguration defaultConfiguration;
    private static final Map<String, Store> STORES = new HashMap<>();
    private static final ThreadLocal<Map<String, Realm>> OPEN = ThreadLocal.withInitial(HashMap::new);
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();

    private final String path;
    private final Store store;
    private final Map<String, Realm> threadCache;
    private int refs;

    private Realm(String path, Store store, Map<String, Realm> threadCache) {
        this.path = path;
        this.store = store;
        this.threadCache = threadCache;
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null)
            throw new NullPointerException("No default RealmConfiguration was found. Call setDefaultConfiguration() first");
        return getInstance(defaultConfiguration);
    }

    /** The same thread gets the same instance back until every reference to it is closed. */
    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        String path = configuration.getPath();
        Map<String, Realm> cache = OPEN.get();
        Realm realm = cache.get(path);
        if (realm == null) {
            Store store;
            synchronized (STORES) {
                store = STORES.computeIfAbsent(path, p -> new Store());
                store.openInstances++;
            }
            realm = new Realm(path, store, cache);
            cache.put(path, realm);
        }
        realm.refs++;
        return realm;
    }

    /** Drops everything stored under the configuration's path; no instance of it may be open. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        synchronized (STORES) {
            Store store = STORES.get(configuration.getPath());
            if (store != null && store.openInstances > 0)
                throw new IllegalStateException("It's not allowed to delete the file associated with an open Realm. "
                        + "Remember to close() all the instances of the Realm before deleting its file.");
            STORES.remove(configuration.getPath());
        }
        // Always true here, even when nothing was stored under the path; the library reports
        // whether the files were actually deleted.
        return true;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        return new RealmQuery<>(store, clazz);
    }

    public void beginTransaction() {
        checkIfValid();
        if (store.lock.isHeldByCurrentThread())
            throw new IllegalStateException("The Realm is already in a write transaction in " + path);
        store.lock.lock();
        store.snapshot = store.snapshot();
    }

    public void commitTransaction() {
        checkInTransaction("Can't commit a non-existing write transaction");
        store.snapshot = null;
        store.lock.unlock();
    }

    /** Puts back the stored objects and their field values as they were when the transaction began. */
    public void cancelTransaction() {
        checkInTransaction("Can't cancel a non-existing write transaction");
        store.restore(store.snapshot);
        store.snapshot = null;
        store.lock.unlock();
    }

    public boolean isInTransaction() {
        return !isClosed() && store.lock.isHeldByCurrentThread();
    }

    /** Stores the object itself (and the objects it links to), so later setter calls change the stored copy. */
    public <E extends RealmObject> E copyToRealm(E object) {
        checkInTransaction("Changing Realm data can only be done from inside a transaction.");
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        // The library returns a new managed copy and leaves the argument unmanaged; here the
        // argument itself becomes the stored object.
        store.add(object);
        return object;
    }

    /** No model of this app declares a primary key, so this adds the object like copyToRealm. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        // The library throws IllegalArgumentException for a class without a primary key; this stub
        // stores the object instead.
        return copyToRealm(object);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkInTransaction("Changing Realm data can only be done from inside a transaction.");
        try {
            java.lang.reflect.Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            E object = constructor.newInstance();
            store.add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create an object of " + clazz.getName(), e);
        }
    }

    public void delete(Class<? extends RealmObject> clazz) {
        checkInTransaction("Changing Realm data can only be done from inside a transaction.");
        store.remove(store.all(clazz));
    }

    public void deleteAll() {
        checkInTransaction("Changing Realm data can only be done from inside a transaction.");
        synchronized (store.objects) {
            store.remove(new ArrayList<>(store.objects));
        }
    }

    /** Closes one reference; the last close of this thread's instance ends an open transaction. */
    @Override
    public void close() {
        if (refs <= 0) return;
        if (--refs > 0) return;
        if (store.lock.isHeldByCurrentThread()) {
            store.restore(store.snapshot);
            store.snapshot = null;
            store.lock.unlock();
        }
        threadCache.remove(path);
        synchronized (STORES) {
            store.openInstances--;
        }
    }

    public boolean isClosed() {
        return refs <= 0;
    }

    /**
     * The library also throws when an instance is used from a thread other than the one that
     * opened it; this check covers only a closed instance.
     */
    private void checkIfValid() {
        if (isClosed()) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }

    private void checkInTransaction(String message) {
        checkIfValid();
        if (!store.lock.isHeldByCurrentThread()) throw new IllegalStateException(message);
    }

    /** The persistent fields of a model class, from the class up to RealmObject. */
    static List<Field> fields(Class<?> clazz) {
        synchronized (FIELDS) {
            List<Field> fields = FIELDS.get(clazz);
            if (fields == null) {
                fields = new ArrayList<>();
                for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                    for (Field f : c.getDeclaredFields()) {
                        if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())) continue;
                        f.setAccessible(true);
                        fields.add(f);
                    }
                }
                FIELDS.put(clazz, fields);
            }
            return fields;
        }
    }

    static Field field(Class<?> clazz, String name) {
        for (Field f : fields(clazz)) {
            if (f.getName().equals(name)) return f;
        }
        throw new IllegalArgumentException("Field '" + name + "' does not exist in " + clazz.getSimpleName() + ".");
    }

    static Object value(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The objects kept under one realm path. */
    static final class Store {
        final List<RealmObject> objects = new ArrayList<>();
        final ReentrantLock lock = new ReentrantLock();
        List<Object[]> snapshot;
        int openInstances;

        void add(Object object) {
            if (!(object instanceof RealmObject)) return;
            RealmObject realmObject = (RealmObject) object;
            if (realmObject.store == this) return;
            realmObject.store = this;
            synchronized (objects) {
                objects.add(realmObject);
            }
            for (Field f : fields(object.getClass())) {
                Object v = value(f, object);
                if (v instanceof RealmList) {
                    RealmList<?> list = (RealmList<?>) v;
                    list.store = this;
                    for (Object item : list.toArray()) add(item);
                } else {
                    add(v);
                }
            }
        }

        @SuppressWarnings("unchecked")
        <E extends RealmObject> List<E> all(Class<E> clazz) {
            List<E> found = new ArrayList<>();
            synchronized (objects) {
                for (RealmObject o : objects) {
                    if (o.getClass() == clazz) found.add((E) o);
                }
            }
            return found;
        }

        /** Deletes the objects and unlinks them from the lists and fields of the objects that stay. */
        void remove(Collection<? extends RealmObject> doomed) {
            Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
            gone.addAll(doomed);
            synchronized (objects) {
                objects.removeIf(gone::contains);
                for (RealmObject o : objects) {
                    for (Field f : fields(o.getClass())) {
                        Object v = value(f, o);
                        try {
                            if (v instanceof RealmList) ((RealmList<?>) v).removeIf(gone::contains);
                            else if (v != null && gone.contains(v)) f.set(o, null);
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
            for (Object o : gone) ((RealmObject) o).store = null;
        }

        /** Each entry: the object, then its field values, then copies of the contents of its lists. */
        List<Object[]> snapshot() {
            List<Object[]> copy = new ArrayList<>();
            synchronized (objects) {
                for (RealmObject o : objects) {
                    List<Field> fields = fields(o.getClass());
                    int n = fields.size();
                    Object[] entry = new Object[1 + 2 * n];
                    entry[0] = o;
                    for (int i = 0; i < n; i++) {
                        Object v = value(fields.get(i), o);
                        entry[1 + i] = v;
                        if (v instanceof RealmList) entry[1 + n + i] = new ArrayList<Object>((RealmList<?>) v);
                    }
                    copy.add(entry);
                }
            }
            return copy;
        }

        @SuppressWarnings("unchecked")
        void restore(List<Object[]> snapshot) {
            if (snapshot == null) return;
            synchronized (objects) {
                for (RealmObject o : objects) o.store = null;
                objects.clear();
                for (Object[] entry : snapshot) {
                    RealmObject o = (RealmObject) entry[0];
                    List<Field> fields = fields(o.getClass());
                    int n = fields.size();
                    try {
                        for (int i = 0; i < n; i++) {
                            fields.get(i).set(o, entry[1 + i]);
                            if (entry[1 + i] instanceof RealmList) {
                                RealmList<RealmObject> list = (RealmList<RealmObject>) entry[1 + i];
                                list.clear();
                                list.addAll((List<RealmObject>) entry[1 + n + i]);
                            }
                        }
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                    o.store = this;
                    objects.add(o);
                }
            }
        }
    }
}
