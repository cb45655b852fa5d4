// Stands in for Realm (io.realm) for the JVM/Robolectric run: a query over one class's rows,
// with the conditions (all of which must hold) and sorts the app uses, on field names.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Date value) {
        return compared(fieldName, value, c -> c >= 0);
    }

    public RealmQuery<E> lessThan(String fieldName, Date value) {
        return compared(fieldName, value, c -> c < 0);
    }

    /** Both ends included. */
    public RealmQuery<E> between(String fieldName, Date from, Date to) {
        compared(fieldName, from, c -> c >= 0);
        return compared(fieldName, to, c -> c <= 0);
    }

    public RealmResults<E> findAll() {
        realm.checkOpen();
        List<E> rows = new ArrayList<>();
        synchronized (RealmStore.LOCK) {
            for (RealmObject row : realm.store.rows(clazz)) {
                if (matches(row)) {
                    rows.add(clazz.cast(row));
                }
            }
        }
        // The results are a list fixed at this call. Realm's RealmResults are live and follow
        // later commits. Rows deleted afterwards stay in this list.
        return new RealmResults<>(realm, clazz, rows);
    }

    public RealmResults<E> findAllSorted(String fieldName) {
        return findAllSorted(fieldName, Sort.ASCENDING);
    }

    /** Null values sort before all others in ascending order. */
    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        Field field = RealmStore.field(clazz, fieldName);
        RealmResults<E> results = findAll();
        List<E> rows = new ArrayList<>(results);
        Comparator<E> order = (a, b) -> RealmStore.compare(RealmStore.get(field, a), RealmStore.get(field, b));
        rows.sort(sortOrder == Sort.DESCENDING ? order.reversed() : order);
        return new RealmResults<>(realm, clazz, rows);
    }

    /** The first matching row, or null. */
    public E findFirst() {
        realm.checkOpen();
        synchronized (RealmStore.LOCK) {
            for (RealmObject row : realm.store.rows(clazz)) {
                if (matches(row)) {
                    return clazz.cast(row);
                }
            }
        }
        return null;
    }

    private RealmQuery<E> equal(String fieldName, Object value) {
        Field field = RealmStore.field(clazz, fieldName);
        conditions.add(row -> {
            Object actual = RealmStore.get(field, row);
            return actual == null || value == null ? actual == value : RealmStore.compare(actual, value) == 0;
        });
        return this;
    }

    private interface Test {
        boolean holds(int comparison);
    }

    /** A row matches when its non-null value compared with the given value passes the test. */
    private RealmQuery<E> compared(String fieldName, Object value, Test test) {
        Field field = RealmStore.field(clazz, fieldName);
        if (value == null) {
            throw new IllegalArgumentException("Non-null value required for field '" + fieldName + "'.");
        }
        conditions.add(row -> {
            Object actual = RealmStore.get(field, row);
            return actual != null && test.holds(RealmStore.compare(actual, value));
        });
        return this;
    }

    private boolean matches(RealmObject row) {
        for (Predicate<Object> condition : conditions) {
            if (!condition.test(row)) {
                return false;
            }
        }
        return true;
    }
}
