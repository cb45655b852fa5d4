// Stands in for Realm (io.realm) for the JVM/Robolectric run: names the file of one store
// (<Realm.init files dir>/<name>), its encryption key, schema version and migration.
package io.realm;

import java.io.File;
import java.util.Arrays;
import java.util.Objects;

public final class RealmConfiguration {
    static final String DEFAULT_REALM_NAME = "default.realm";
    static final int KEY_LENGTH = 64;

    final File file;
    final byte[] key;
    final long schemaVersion;
    final RealmMigration migration;

    private RealmConfiguration(Builder builder) {
        // The path is made absolute but not canonical, so ".." parts and links stay as given,
        // unlike Realm, which keeps the canonical path of the file.
        file = new File(builder.directory, builder.name).getAbsoluteFile();
        key = builder.key;
        schemaVersion = builder.schemaVersion;
        migration = builder.migration;
    }

    String getPath() {
        return file.getPath();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RealmConfiguration)) return false;
        RealmConfiguration other = (RealmConfiguration) o;
        return file.equals(other.file) && Arrays.equals(key, other.key)
                && schemaVersion == other.schemaVersion && Objects.equals(migration, other.migration);
    }

    @Override
    public int hashCode() {
        return Objects.hash(file, Arrays.hashCode(key), schemaVersion);
    }

    @Override
    public String toString() {
        return "RealmConfiguration(" + file + ", encrypted=" + (key != null)
                + ", schemaVersion=" + schemaVersion + ")";
    }

    /**
     * Only name, encryptionKey, schemaVersion and migration are offered here, while Realm's
     * builder has further settings, such as directory and inMemory.
     */
    public static class Builder {
        private final File directory;
        private String name = DEFAULT_REALM_NAME;
        private byte[] key;
        private long schemaVersion;
        private RealmMigration migration;

        public Builder() {
            directory = Realm.filesDir();
            if (directory == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
        }

        public Builder name(String filename) {
            if (filename == null || filename.isEmpty()) {
                throw new IllegalArgumentException("A non-empty filename must be provided");
            }
            name = filename;
            return this;
        }

        public Builder encryptionKey(byte[] key) {
            if (key == null) {
                throw new IllegalArgumentException("A non-null key must be provided");
            }
            if (key.length != KEY_LENGTH) {
                throw new IllegalArgumentException("The provided key must be " + KEY_LENGTH
                        + " bytes. Yours was: " + key.length);
            }
            this.key = key.clone();
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            }
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            if (migration == null) {
                throw new IllegalArgumentException("A non-null migration must be provided");
            }
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
