// Stand-in for Realm's RealmMigrationNeededException (io.realm.exceptions, 1.x API): a stored schema that
// does not match the models. The in-memory store keeps no schema between runs, so it never needs a migration.
package io.realm.exceptions;

public class RealmMigrationNeededException extends RuntimeException {

    public RealmMigrationNeededException(String canonicalRealmPath, String detailMessage) {
        super(detailMessage);
    }
}
