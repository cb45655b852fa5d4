// Stands in for Realm (io.realm) for the JVM/Robolectric run: called when a file holds an older
// schema version than its configuration.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
