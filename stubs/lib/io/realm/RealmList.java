// Stands in for Realm (io.realm) for the JVM/Robolectric run: a list field of a model class.
// A managed list is the stored list itself; its elements are rows of their own class.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
    transient RealmStore store;

    public RealmList() {
    }

    /** Removes every element from the store and empties the list. */
    public boolean deleteAllFromRealm() {
        synchronized (RealmStore.LOCK) {
            if (store == null) {
                throw new UnsupportedOperationException("This method is only available in managed mode");
            }
            store.checkInWrite();
            if (isEmpty()) {
                return false;
            }
            for (Object element : new ArrayList<>(this)) {
                if (element instanceof RealmObject && ((RealmObject) element).store == store) {
                    store.delete((RealmObject) element);
                }
            }
            clear();
            return true;
        }
    }
}
