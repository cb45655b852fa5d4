// Stands in for Realm (io.realm) for the JVM/Robolectric run: one class schema a migration
// edits. The stand-in store is schemaless, so the field calls only chain.
package io.realm;

public final class RealmObjectSchema {
    private final String className;

    RealmObjectSchema(String className) {
        this.className = className;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        return this;
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        return this;
    }

    @Override
    public String toString() {
        return className;
    }
}
