// Stand-in for Realm's RealmList (io.realm, 1.x API): a list field of a model; once its owner is stored,
// objects added to it are stored too.
package io.realm;

import java.util.ArrayList;

public class RealmList<E extends RealmObject> extends ArrayList<E> implements OrderedRealmCollection<E> {

    transient Realm.Store store;

    public RealmList() {
    }

    /**
     * Null is accepted and no transaction is needed here, while the library throws
     * IllegalArgumentException for null and, on a managed list, IllegalStateException outside a
     * write transaction.
     */
    @Override
    public boolean add(E object) {
        if (store != null) store.add(object);
        return super.add(object);
    }

    @Override
    public void add(int location, E object) {
        if (store != null) store.add(object);
        super.add(location, object);
    }

    @Override
    public E set(int location, E object) {
        if (store != null) store.add(object);
        return super.set(location, object);
    }

    @Override
    public E first() {
        if (isEmpty()) throw new IndexOutOfBoundsException("The list is empty.");
        return get(0);
    }

    @Override
    public E last() {
        if (isEmpty()) throw new IndexOutOfBoundsException("The list is empty.");
        return get(size() - 1);
    }

    @Override
    public RealmResults<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    @Override
    @SuppressWarnings("unchecked")
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        checkManaged();
        Class<E> clazz = isEmpty() ? null : (Class<E>) get(0).getClass();
        return new RealmResults<>(store, clazz, new ArrayList<>(this)).sort(fieldName, sortOrder);
    }

    /** Deletes every object of the list from the realm, which also empties the list. */
    @Override
    public boolean deleteAllFromRealm() {
        checkManaged();
        if (!store.lock.isHeldByCurrentThread())
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        if (isEmpty()) return false;
        store.remove(new ArrayList<>(this));
        clear();
        return true;
    }

    private void checkManaged() {
        if (store == null) throw new UnsupportedOperationException("This method is only available in managed mode");
    }
}
