// Stands in for Realm (io.realm) for the JVM/Robolectric run: the base of the model classes.
// A managed object is the stored instance itself; `store` names the store holding it.
package io.realm;

public abstract class RealmObject {
    transient RealmStore store;

    public RealmObject() {
    }

    /** Removes this object from its store (and from the lists and links that hold it). */
    public final void deleteFromRealm() {
        synchronized (RealmStore.LOCK) {
            if (store == null) {
                throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
            }
            store.checkInWrite();
            store.delete(this);
        }
    }
}
