// Stands in for Realm (io.realm) for the JVM/Robolectric run: the rows a query found, as a
// read-only list of the managed objects.
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<E> rows;

    RealmResults(Realm realm, Class<E> clazz, List<E> rows) {
        this.realm = realm;
        this.clazz = clazz;
        this.rows = rows;
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    /** The mean of the field's non-null values; 0 when there are none. */
    public double average(String fieldName) {
        Field field = RealmStore.field(clazz, fieldName);
        double sum = 0;
        int count = 0;
        synchronized (RealmStore.LOCK) {
            for (E row : rows) {
                Object value = RealmStore.get(field, row);
                if (value != null) {
                    if (!(value instanceof Number)) {
                        throw new IllegalArgumentException("Field '" + fieldName + "' is not a number field.");
                    }
                    sum += ((Number) value).doubleValue();
                    count++;
                }
            }
        }
        return count == 0 ? 0 : sum / count;
    }

    /** Removes every found row from the store and empties these results. */
    public boolean deleteAllFromRealm() {
        realm.checkOpen();
        synchronized (RealmStore.LOCK) {
            realm.store.checkInWrite();
            if (rows.isEmpty()) {
                return false;
            }
            for (E row : new ArrayList<>(rows)) {
                if (row.store == realm.store) {
                    realm.store.delete(row);
                }
            }
            rows.clear();
            return true;
        }
    }
}
