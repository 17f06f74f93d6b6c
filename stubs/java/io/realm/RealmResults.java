// Stand-in for Realm's RealmResults (io.realm, 1.x API): the objects a query found, in store order unless
// sorted.
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> implements OrderedRealmCollection<E> {

    private final Realm.Store store;
    private final Class<E> clazz;
    /**
     * The rows stay fixed after the query and do not follow later changes to the store, unlike the
     * library's results, which update themselves on a looper thread.
     */
    private final List<E> rows;

    RealmResults(Realm.Store store, Class<E> clazz, List<E> rows) {
        this.store = store;
        this.clazz = clazz;
        this.rows = rows;
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }

    @Override
    public E first() {
        if (rows.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return rows.get(0);
    }

    @Override
    public E last() {
        if (rows.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return rows.get(rows.size() - 1);
    }

    @Override
    public RealmResults<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    /** A new result sorted by the field's value, nulls first when ascending; this one keeps its order. */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        List<E> sorted = new ArrayList<>(rows);
        if (clazz != null) {
            final Field field = Realm.field(clazz, fieldName);
            final int sign = sortOrder == Sort.DESCENDING ? -1 : 1;
            sorted.sort((a, b) -> {
                Comparable x = (Comparable) Realm.value(field, a);
                Comparable y = (Comparable) Realm.value(field, b);
                if (x == null || y == null) return sign * ((x == null ? 0 : 1) - (y == null ? 0 : 1));
                return sign * x.compareTo(y);
            });
        }
        return new RealmResults<>(store, clazz, sorted);
    }

    @Override
    public boolean deleteAllFromRealm() {
        if (!store.lock.isHeldByCurrentThread())
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        if (rows.isEmpty()) return false;
        store.remove(new ArrayList<>(rows));
        rows.clear();
        return true;
    }
}
