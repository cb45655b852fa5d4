// Stands in for Realm (io.realm) for the JVM/Robolectric run. An instance is a per-thread,
// reference-counted handle on the object store of one configuration (see RealmStore), which is
// kept in the configuration's file.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

public final class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static File filesDir;
    private static RealmConfiguration defaultConfiguration;

    final RealmStore store;
    final Thread thread;
    int refCount;

    Realm(RealmStore store, Thread thread) {
        this.store = store;
        this.thread = thread;
    }

    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        filesDir = context.getFilesDir();
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    static synchronized File filesDir() {
        return filesDir;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return RealmStore.open(configuration);
    }

    /** Deletes the configuration's file; fails while any instance of it is open. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        return RealmStore.deleteFile(configuration);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    /** Runs the block in a write transaction; commits (and writes the file) or, if it throws, rolls back. */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        checkOpen();
        store.begin();
        try {
            transaction.execute(this);
        } catch (Throwable e) {
            store.cancel();
            throw e;
        }
        store.commit();
    }

    /** Copies the object (and the objects and lists it holds) into the store, replacing rows with the same primary key. */
    public void insertOrUpdate(RealmObject object) {
        checkOpen();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be inserted into Realm.");
        }
        synchronized (RealmStore.LOCK) {
            store.checkInWrite();
            store.adopt(object, new IdentityHashMap<>());
        }
    }

    /** Detached deep copies of managed objects. */
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> realmObjects) {
        checkOpen();
        List<E> copies = new ArrayList<>();
        IdentityHashMap<Object, Object> done = new IdentityHashMap<>();
        synchronized (RealmStore.LOCK) {
            for (E object : realmObjects) {
                copies.add(store.copyOut(checkManaged(object), done));
            }
        }
        return copies;
    }

    /** A detached deep copy of a managed object; null stays null. */
    public <E extends RealmObject> E copyFromRealm(E realmObject) {
        checkOpen();
        if (realmObject == null) {
            return null;
        }
        synchronized (RealmStore.LOCK) {
            return store.copyOut(checkManaged(realmObject), new IdentityHashMap<>());
        }
    }

    /** Writes the committed content, encrypted with the given 64-byte key, to the destination file. */
    public void writeEncryptedCopyTo(File destination, byte[] key) {
        checkOpen();
        if (destination == null) {
            throw new IllegalArgumentException("The destination argument cannot be null");
        }
        if (key == null || key.length != RealmConfiguration.KEY_LENGTH) {
            throw new IllegalArgumentException("The provided key must be " + RealmConfiguration.KEY_LENGTH + " bytes.");
        }
        synchronized (RealmStore.LOCK) {
            store.writeTo(destination, key);
        }
    }

    public boolean isClosed() {
        synchronized (RealmStore.LOCK) {
            return refCount == 0;
        }
    }

    @Override
    public void close() {
        RealmStore.release(this);
    }

    private <E extends RealmObject> E checkManaged(E object) {
        if (object == null || object.store != store) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        return object;
    }

    void checkOpen() {
        if (isClosed()) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }
}
