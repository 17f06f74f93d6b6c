// Stand-in for Realm's Sort (io.realm, 1.x API): the order of a sorted query result.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
