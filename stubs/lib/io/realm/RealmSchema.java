// Stands in for Realm (io.realm) for the JVM/Robolectric run: the schema a migration edits.
// The stand-in store is schemaless (rows keep the fields of their model class), so this only
// records the class schemas a migration asks for.
package io.realm;

import java.util.HashMap;
import java.util.Map;

public final class RealmSchema {
    private final Map<String, RealmObjectSchema> classes = new HashMap<>();

    RealmSchema() {
    }

    public RealmObjectSchema create(String className) {
        RealmObjectSchema schema = new RealmObjectSchema(className);
        classes.put(className, schema);
        return schema;
    }

    /** Every model class exists in a schemaless store, so a schema is always returned. */
    public RealmObjectSchema get(String className) {
        RealmObjectSchema schema = classes.get(className);
        return schema != null ? schema : create(className);
    }
}
