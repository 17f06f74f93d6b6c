// Stand-in for Realm's RealmObject (io.realm, 1.x API): base class of stored models; a stored object knows
// the in-memory store that holds it.
package io.realm;

public abstract class RealmObject {

    transient Realm.Store store;

    /** Removes this stored object from its store and from the lists that link to it. */
    public final void deleteFromRealm() {
        if (store == null)
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        if (!store.lock.isHeldByCurrentThread())
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        store.remove(java.util.Collections.singletonList(this));
    }
}
