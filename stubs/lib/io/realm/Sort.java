// Stands in for Realm (io.realm) for the JVM/Robolectric run: the sort order of findAllSorted.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
