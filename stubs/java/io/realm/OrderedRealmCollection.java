// Stand-in for Realm's OrderedRealmCollection (io.realm, 1.x API): the ordered list type shared by
// RealmResults and RealmList.
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E extends RealmObject> extends List<E> {

    E first();

    E last();

    RealmResults<E> sort(String fieldName);

    RealmResults<E> sort(String fieldName, Sort sortOrder);

    boolean deleteAllFromRealm();
}
