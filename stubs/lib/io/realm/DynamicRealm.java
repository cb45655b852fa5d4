// Stands in for Realm (io.realm) for the JVM/Robolectric run: the realm a migration is given.
// The stand-in store keeps no schema, so only the schema calls of a migration are offered.
package io.realm;

public final class DynamicRealm {
    private final RealmSchema schema = new RealmSchema();

    DynamicRealm() {
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
