// Stands in for Realm (io.realm) for the JVM/Robolectric run: the object store of one
// configuration. Rows are kept per model class; a managed object is the stored instance itself.
// Each commit writes the whole store to the configuration's file (AES/GCM-encrypted when the
// configuration has a key); the first open reads it back and runs the migration if the file
// holds an older schema version.
package io.realm;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class RealmStore {
    /** Guards every store's rows and the table of open stores. */
    static final Object LOCK = new Object();

    private static final Map<String, RealmStore> OPEN = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();
    private static final byte[] MAGIC = "JVMREALM".getBytes(StandardCharsets.US_ASCII);
    private static final int PLAIN = 0;
    private static final int AES_GCM = 1;
    private static final int IV_LENGTH = 12;

    private final RealmConfiguration config;
    /**
     * Each thread gets its own Realm here, but all of them share the same row instances. Realm
     * gives each thread its own objects and throws when one is used on a thread other than its
     * own.
     */
    private final Map<Thread, Realm> instances = new HashMap<>();
    private final LinkedHashMap<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    private final ReentrantLock writeLock = new ReentrantLock();
    private long schemaVersion;
    private boolean closed;
    private Snapshot snapshot;

    private RealmStore(RealmConfiguration config) {
        this.config = config;
    }

    // ---- instances ----

    static Realm open(RealmConfiguration config) {
        RealmStore store;
        synchronized (LOCK) {
            store = OPEN.get(config.getPath());
            if (store == null) {
                store = new RealmStore(config);
                store.load();
                OPEN.put(config.getPath(), store);
            } else if (!store.config.equals(config)) {
                throw new IllegalArgumentException("Configurations cannot be different if used to open the same file. "
                        + "Cached configuration: " + store.config + ", new configuration: " + config);
            }
            Realm realm = store.instances.get(Thread.currentThread());
            if (realm == null) {
                realm = new Realm(store, Thread.currentThread());
                store.instances.put(realm.thread, realm);
            }
            realm.refCount++;
            return realm;
        }
    }

    static void release(Realm realm) {
        boolean cancel = false;
        synchronized (LOCK) {
            if (realm.refCount == 0) {
                return;
            }
            if (--realm.refCount == 0) {
                RealmStore store = realm.store;
                store.instances.remove(realm.thread);
                cancel = store.writeLock.isHeldByCurrentThread();
                if (store.instances.isEmpty()) {
                    store.closed = true;
                    OPEN.remove(store.config.getPath());
                }
            }
        }
        if (cancel) {
            realm.store.cancel();
        }
    }

    static boolean deleteFile(RealmConfiguration config) {
        synchronized (LOCK) {
            if (OPEN.containsKey(config.getPath())) {
                throw new IllegalStateException("It's not allowed to delete the file associated with an open Realm. "
                        + "Remember to close() all the instances of the Realm before deleting its file: " + config.getPath());
            }
            return !config.file.exists() || config.file.delete();
        }
    }

    // ---- transactions ----

    void begin() {
        if (writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + config.getPath());
        }
        writeLock.lock();
        synchronized (LOCK) {
            // Changes made inside a transaction go straight into the shared row instances, so
            // other threads' reads see them before the commit. Realm instead shows other threads
            // only committed data.
            snapshot = new Snapshot();
        }
    }

    /**
     * Unmanaged objects that a transaction set into managed fields or lists become rows only here,
     * at commit. Until then those fields hold the detached instances. Realm copies such an object
     * into the store as soon as it is set.
     */
    void commit() {
        try {
            synchronized (LOCK) {
                adoptLinked();
                try {
                    writeTo(config.file, config.key, schemaVersion);
                } catch (RuntimeException e) {
                    snapshot.restore();
                    throw e;
                }
            }
        } finally {
            snapshot = null;
            writeLock.unlock();
        }
    }

    void cancel() {
        if (!writeLock.isHeldByCurrentThread()) {
            return;
        }
        try {
            synchronized (LOCK) {
                snapshot.restore();
            }
        } finally {
            snapshot = null;
            writeLock.unlock();
        }
    }

    void checkInWrite() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    /** The rows and field values at the start of a transaction, put back on a cancel. */
    private final class Snapshot {
        private final Map<Class<?>, List<RealmObject>> savedTables = new LinkedHashMap<>();
        private final IdentityHashMap<RealmObject, Object[]> values = new IdentityHashMap<>();

        Snapshot() {
            for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet()) {
                savedTables.put(table.getKey(), new ArrayList<>(table.getValue()));
                for (RealmObject row : table.getValue()) {
                    List<Field> fields = fields(row.getClass());
                    Object[] saved = new Object[fields.size() * 2];
                    for (int i = 0; i < fields.size(); i++) {
                        Object value = get(fields.get(i), row);
                        saved[2 * i] = value;
                        saved[2 * i + 1] = value instanceof List ? new ArrayList<>((List<?>) value) : copyValue(value);
                    }
                    values.put(row, saved);
                }
            }
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        void restore() {
            for (List<RealmObject> table : tables.values()) {
                for (RealmObject row : table) {
                    row.store = null;
                }
            }
            tables.clear();
            for (Map.Entry<Class<?>, List<RealmObject>> table : savedTables.entrySet()) {
                tables.put(table.getKey(), new ArrayList<>(table.getValue()));
            }
            for (Map.Entry<RealmObject, Object[]> entry : values.entrySet()) {
                RealmObject row = entry.getKey();
                Object[] saved = entry.getValue();
                List<Field> fields = fields(row.getClass());
                for (int i = 0; i < fields.size(); i++) {
                    Object value = saved[2 * i];
                    if (value instanceof List) {
                        ((List) value).clear();
                        ((List) value).addAll((List) saved[2 * i + 1]);
                    } else {
                        value = saved[2 * i + 1];
                    }
                    set(fields.get(i), row, value);
                }
                row.store = RealmStore.this;
            }
        }
    }

    // ---- rows ----

    List<RealmObject> rows(Class<?> clazz) {
        List<RealmObject> rows = tables.get(clazz);
        return rows != null ? rows : Collections.emptyList();
    }

    private List<RealmObject> table(Class<?> clazz) {
        return tables.computeIfAbsent(clazz, c -> new ArrayList<>());
    }

    /**
     * Brings an object and everything it holds into the store and returns the stored instance:
     * a managed object stays as it is, a row with the same primary key is updated in place,
     * anything else is copied into a new row.
     */
    RealmObject adopt(RealmObject source, IdentityHashMap<Object, Object> done) {
        if (source.store == this) {
            return source;
        }
        Object copied = done.get(source);
        if (copied != null) {
            return (RealmObject) copied;
        }
        Class<?> clazz = source.getClass();
        RealmObject target = null;
        Field primaryKey = primaryKey(clazz);
        if (primaryKey != null) {
            Object key = get(primaryKey, source);
            for (RealmObject row : rows(clazz)) {
                if (key == null ? get(primaryKey, row) == null : key.equals(get(primaryKey, row))) {
                    target = row;
                    break;
                }
            }
        }
        boolean isNew = target == null;
        if (isNew) {
            target = newInstance(clazz);
        }
        done.put(source, target);
        for (Field field : fields(clazz)) {
            Object value = get(field, source);
            if (value instanceof RealmList) {
                List<Object> elements = new ArrayList<>();
                for (Object element : (RealmList<?>) value) {
                    elements.add(element instanceof RealmObject ? adopt((RealmObject) element, done) : copyValue(element));
                }
                value = intoList(get(field, target), elements);
            } else if (value instanceof RealmObject) {
                value = adopt((RealmObject) value, done);
            } else {
                value = copyValue(value);
            }
            set(field, target, value);
        }
        target.store = this;
        if (isNew) {
            table(clazz).add(target);
        }
        return target;
    }

    /** Puts the elements into the row's own list (or a new one) and marks that list managed. */
    @SuppressWarnings("unchecked")
    private RealmList<Object> intoList(Object current, List<Object> elements) {
        RealmList<Object> list = current instanceof RealmList ? (RealmList<Object>) current : new RealmList<>();
        list.clear();
        list.addAll(elements);
        list.store = this;
        return list;
    }

    /** At commit: objects a transaction set into managed fields or lists become rows too. */
    private void adoptLinked() {
        IdentityHashMap<Object, Object> done = new IdentityHashMap<>();
        for (List<RealmObject> table : new ArrayList<>(tables.values())) {
            for (RealmObject row : new ArrayList<>(table)) {
                for (Field field : fields(row.getClass())) {
                    Object value = get(field, row);
                    if (value instanceof RealmObject && ((RealmObject) value).store != this) {
                        set(field, row, adopt((RealmObject) value, done));
                    } else if (value instanceof RealmList) {
                        @SuppressWarnings("unchecked")
                        RealmList<Object> list = (RealmList<Object>) value;
                        list.store = this;
                        for (int i = 0; i < list.size(); i++) {
                            Object element = list.get(i);
                            if (element instanceof RealmObject && ((RealmObject) element).store != this) {
                                list.set(i, adopt((RealmObject) element, done));
                            }
                        }
                    }
                }
            }
        }
    }

    /** Removes a row, and unlinks it from every field and list that holds it. */
    void delete(RealmObject object) {
        List<RealmObject> table = tables.get(object.getClass());
        if (table != null) {
            table.removeIf(row -> row == object);
        }
        // A deleted object stays a plain, readable instance with its last field values. Realm
        // instead invalidates it, and later access throws.
        object.store = null;
        for (List<RealmObject> rows : tables.values()) {
            for (RealmObject row : rows) {
                for (Field field : fields(row.getClass())) {
                    Object value = get(field, row);
                    if (value == object) {
                        set(field, row, null);
                    } else if (value instanceof RealmList) {
                        ((RealmList<?>) value).removeIf(element -> element == object);
                    }
                }
            }
        }
    }

    /** A detached deep copy. */
    @SuppressWarnings("unchecked")
    <E extends RealmObject> E copyOut(E source, IdentityHashMap<Object, Object> done) {
        Object copied = done.get(source);
        if (copied != null) {
            return (E) copied;
        }
        E copy = (E) newInstance(source.getClass());
        done.put(source, copy);
        for (Field field : fields(source.getClass())) {
            Object value = get(field, source);
            if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object element : (RealmList<?>) value) {
                    list.add(element instanceof RealmObject ? copyOut((RealmObject) element, done) : copyValue(element));
                }
                value = list;
            } else if (value instanceof RealmObject) {
                value = copyOut((RealmObject) value, done);
            } else {
                value = copyValue(value);
            }
            set(field, copy, value);
        }
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof byte[]) {
            return ((byte[]) value).clone();
        }
        return value;
    }

    // ---- reflection ----

    /** The stored fields of a model class: its own and its superclasses' up to RealmObject. */
    static List<Field> fields(Class<?> clazz) {
        synchronized (FIELDS) {
            List<Field> fields = FIELDS.get(clazz);
            if (fields == null) {
                fields = new ArrayList<>();
                for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        int modifiers = field.getModifiers();
                        if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                                || field.isAnnotationPresent(Ignore.class)) {
                            continue;
                        }
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
                FIELDS.put(clazz, fields);
            }
            return fields;
        }
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + clazz.getSimpleName() + "'.");
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    static Object get(Field field, Object row) {
        try {
            return field.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets a field, converting a stored number to the field's number type; null leaves a primitive as it is. */
    private static void set(Field field, Object row, Object value) {
        Class<?> type = field.getType();
        if (value == null && type.isPrimitive()) {
            return;
        }
        if (value instanceof Number && !type.isInstance(value)) {
            Number n = (Number) value;
            if (type == int.class || type == Integer.class) value = n.intValue();
            else if (type == long.class || type == Long.class) value = n.longValue();
            else if (type == float.class || type == Float.class) value = n.floatValue();
            else if (type == double.class || type == Double.class) value = n.doubleValue();
            else if (type == short.class || type == Short.class) value = n.shortValue();
            else if (type == byte.class || type == Byte.class) value = n.byteValue();
        }
        try {
            field.set(row, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static RealmObject newInstance(Class<?> clazz) {
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (RealmObject) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Class " + clazz.getName() + " must have a no-argument constructor.", e);
        }
    }

    /** Orders two field values: nulls first, numbers by value, then dates, strings and booleans. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            if (isIntegral(a) && isIntegral(b)) {
                return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
            }
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        throw new IllegalArgumentException("Cannot compare " + a.getClass().getSimpleName() + " with " + b.getClass().getSimpleName());
    }

    private static boolean isIntegral(Object n) {
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
    }

    // ---- the file ----

    /** Reads the file (or creates it) and runs the migration when it holds an older schema version. */
    private void load() {
        if (!config.file.exists()) {
            schemaVersion = config.schemaVersion;
            writeTo(config.file, config.key, schemaVersion);
            return;
        }
        try {
            decode(decrypt(Files.readAllBytes(config.file.toPath())));
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + config.getPath(), e);
        }
        if (schemaVersion > config.schemaVersion) {
            throw new IllegalArgumentException("Provided schema version " + config.schemaVersion
                    + " is less than last set version " + schemaVersion + ".");
        }
        // Only a schema version difference triggers the migration here. Realm also demands one
        // when the model classes changed and the version did not.
        if (schemaVersion < config.schemaVersion) {
            if (config.migration == null) {
                throw new IllegalStateException("Migration is required due to the schema version change from "
                        + schemaVersion + " to " + config.schemaVersion + ": " + config.getPath());
            }
            config.migration.migrate(new DynamicRealm(), schemaVersion, config.schemaVersion);
            schemaVersion = config.schemaVersion;
            writeTo(config.file, config.key, schemaVersion);
        }
    }

    void writeTo(File destination, byte[] key) {
        writeTo(destination, key, schemaVersion);
    }

    private void writeTo(File destination, byte[] key, long version) {
        try {
            byte[] content = encrypt(encode(version), key);
            File parent = destination.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            File temp = new File(destination.getPath() + ".tmp");
            Files.write(temp.toPath(), content);
            Files.move(temp.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("Could not write " + destination, e);
        }
    }

    // File: MAGIC, mode byte, then the content (mode 0), or a 12-byte IV and the AES/GCM
    // ciphertext of the content (mode 1). The AES key is the SHA-256 of the 64-byte Realm key.

    private static byte[] encrypt(byte[] content, byte[] key) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(MAGIC, 0, MAGIC.length);
        if (key == null) {
            out.write(PLAIN);
            out.write(content, 0, content.length);
            return out.toByteArray();
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey(key), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(content);
            out.write(AES_GCM);
            out.write(iv, 0, iv.length);
            out.write(sealed, 0, sealed.length);
            return out.toByteArray();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not encrypt the Realm file", e);
        }
    }

    private byte[] decrypt(byte[] file) {
        String path = config.getPath();
        // The file layout is this stub's own (MAGIC, mode byte, content). A file written by
        // Realm's native library fails this check as an invalid format.
        if (file.length <= MAGIC.length || !Arrays.equals(Arrays.copyOf(file, MAGIC.length), MAGIC)) {
            throw new IllegalArgumentException("Invalid format of Realm file: " + path);
        }
        int mode = file[MAGIC.length];
        int start = MAGIC.length + 1;
        if (mode == PLAIN) {
            if (config.key != null) {
                throw new IllegalArgumentException("Realm file decryption failed (the file is not encrypted): " + path);
            }
            return Arrays.copyOfRange(file, start, file.length);
        }
        if (mode != AES_GCM || file.length < start + IV_LENGTH) {
            throw new IllegalArgumentException("Invalid format of Realm file: " + path);
        }
        if (config.key == null) {
            throw new IllegalArgumentException("Invalid format of Realm file (it is encrypted and no key was given): " + path);
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, aesKey(config.key),
                    new GCMParameterSpec(128, file, start, IV_LENGTH));
            return cipher.doFinal(file, start + IV_LENGTH, file.length - start - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Realm file decryption failed: " + path, e);
        }
    }

    private static SecretKeySpec aesKey(byte[] key) throws GeneralSecurityException {
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key), "AES");
    }

    // Content: schema version; per class: name, rows; per row: (field name, value) pairs.
    // A link to another row is written as (class number, row number).

    private static final int T_NULL = 0, T_STRING = 1, T_INT = 2, T_LONG = 3, T_FLOAT = 4, T_DOUBLE = 5,
            T_BOOLEAN = 6, T_SHORT = 7, T_BYTE = 8, T_DATE = 9, T_BYTES = 10, T_LINK = 11, T_LIST = 12, T_CHAR = 13;

    private byte[] encode(long version) throws IOException {
        IdentityHashMap<RealmObject, int[]> index = new IdentityHashMap<>();
        List<Class<?>> classes = new ArrayList<>(tables.keySet());
        for (int c = 0; c < classes.size(); c++) {
            List<RealmObject> rows = tables.get(classes.get(c));
            for (int r = 0; r < rows.size(); r++) {
                index.put(rows.get(r), new int[]{c, r});
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(version);
        out.writeInt(classes.size());
        for (Class<?> clazz : classes) {
            List<RealmObject> rows = tables.get(clazz);
            List<Field> fields = fields(clazz);
            out.writeUTF(clazz.getName());
            out.writeInt(rows.size());
            for (RealmObject row : rows) {
                out.writeInt(fields.size());
                for (Field field : fields) {
                    out.writeUTF(field.getName());
                    writeValue(out, get(field, row), index);
                }
            }
        }
        out.flush();
        return bytes.toByteArray();
    }

    private static void writeValue(DataOutputStream out, Object value, IdentityHashMap<RealmObject, int[]> index) throws IOException {
        if (value == null) {
            out.writeByte(T_NULL);
        } else if (value instanceof String) {
            byte[] utf8 = ((String) value).getBytes(StandardCharsets.UTF_8);
            out.writeByte(T_STRING);
            out.writeInt(utf8.length);
            out.write(utf8);
        } else if (value instanceof Integer) {
            out.writeByte(T_INT);
            out.writeInt((Integer) value);
        } else if (value instanceof Long) {
            out.writeByte(T_LONG);
            out.writeLong((Long) value);
        } else if (value instanceof Float) {
            out.writeByte(T_FLOAT);
            out.writeFloat((Float) value);
        } else if (value instanceof Double) {
            out.writeByte(T_DOUBLE);
            out.writeDouble((Double) value);
        } else if (value instanceof Boolean) {
            out.writeByte(T_BOOLEAN);
            out.writeBoolean((Boolean) value);
        } else if (value instanceof Short) {
            out.writeByte(T_SHORT);
            out.writeShort((Short) value);
        } else if (value instanceof Byte) {
            out.writeByte(T_BYTE);
            out.writeByte((Byte) value);
        } else if (value instanceof Character) {
            out.writeByte(T_CHAR);
            out.writeChar((Character) value);
        } else if (value instanceof Date) {
            out.writeByte(T_DATE);
            out.writeLong(((Date) value).getTime());
        } else if (value instanceof byte[]) {
            out.writeByte(T_BYTES);
            out.writeInt(((byte[]) value).length);
            out.write((byte[]) value);
        } else if (value instanceof RealmObject) {
            int[] at = index.get(value);
            if (at == null) {
                out.writeByte(T_NULL);
            } else {
                out.writeByte(T_LINK);
                out.writeInt(at[0]);
                out.writeInt(at[1]);
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            out.writeByte(T_LIST);
            out.writeInt(list.size());
            for (Object element : list) {
                writeValue(out, element, index);
            }
        } else {
            throw new IllegalArgumentException("Field type not supported: " + value.getClass().getName());
        }
    }

    private static final class Link {
        final int table;
        final int row;

        Link(int table, int row) {
            this.table = table;
            this.row = row;
        }
    }

    private void decode(byte[] content) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(content));
        schemaVersion = in.readLong();
        int tableCount = in.readInt();
        List<List<RealmObject>> rowsByTable = new ArrayList<>();
        List<Object[]> pending = new ArrayList<>(); // {row, field names, values}
        for (int t = 0; t < tableCount; t++) {
            Class<?> clazz = modelClass(in.readUTF());
            int rowCount = in.readInt();
            List<RealmObject> rows = new ArrayList<>();
            for (int r = 0; r < rowCount; r++) {
                int fieldCount = in.readInt();
                String[] names = new String[fieldCount];
                Object[] values = new Object[fieldCount];
                for (int f = 0; f < fieldCount; f++) {
                    names[f] = in.readUTF();
                    values[f] = readValue(in);
                }
                // Rows of a stored class that no longer loads are dropped, and so are values of
                // fields the class no longer has. Realm would ask for a migration instead.
                RealmObject row = clazz != null ? newInstance(clazz) : null;
                rows.add(row);
                if (row != null) {
                    row.store = this;
                    pending.add(new Object[]{row, names, values});
                }
            }
            rowsByTable.add(rows);
            if (clazz != null) {
                table(clazz).addAll(rows);
            }
        }
        for (Object[] entry : pending) {
            RealmObject row = (RealmObject) entry[0];
            String[] names = (String[]) entry[1];
            Object[] values = (Object[]) entry[2];
            for (int f = 0; f < names.length; f++) {
                Field field = findField(row.getClass(), names[f]);
                if (field == null) {
                    continue;
                }
                Object value = resolve(values[f], rowsByTable);
                if (value instanceof List) {
                    List<Object> elements = new ArrayList<>();
                    for (Object element : (List<?>) value) {
                        if (element != null) {
                            elements.add(element);
                        }
                    }
                    value = intoList(get(field, row), elements);
                }
                try {
                    set(field, row, value);
                } catch (IllegalArgumentException e) {
                    // the field's type changed since the file was written: it keeps its default
                }
            }
        }
    }

    private static Object readValue(DataInputStream in) throws IOException {
        int type = in.readByte();
        switch (type) {
            case T_NULL: return null;
            case T_STRING: {
                byte[] utf8 = new byte[in.readInt()];
                in.readFully(utf8);
                return new String(utf8, StandardCharsets.UTF_8);
            }
            case T_INT: return in.readInt();
            case T_LONG: return in.readLong();
            case T_FLOAT: return in.readFloat();
            case T_DOUBLE: return in.readDouble();
            case T_BOOLEAN: return in.readBoolean();
            case T_SHORT: return in.readShort();
            case T_BYTE: return in.readByte();
            case T_CHAR: return in.readChar();
            case T_DATE: return new Date(in.readLong());
            case T_BYTES: {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                return bytes;
            }
            case T_LINK: return new Link(in.readInt(), in.readInt());
            case T_LIST: {
                int size = in.readInt();
                List<Object> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    list.add(readValue(in));
                }
                return list;
            }
            default: throw new IOException("Invalid format of Realm file: value type " + type);
        }
    }

    private static Object resolve(Object value, List<List<RealmObject>> rowsByTable) {
        if (value instanceof Link) {
            Link link = (Link) value;
            return rowsByTable.get(link.table).get(link.row);
        }
        if (value instanceof List) {
            List<Object> resolved = new ArrayList<>();
            for (Object element : (List<?>) value) {
                resolved.add(resolve(element, rowsByTable));
            }
            return resolved;
        }
        return value;
    }

    private static Field findField(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    /** The model class of a stored class name, or null when it no longer exists. */
    private static Class<?> modelClass(String name) {
        for (ClassLoader loader : new ClassLoader[]{RealmStore.class.getClassLoader(), Thread.currentThread().getContextClassLoader()}) {
            if (loader == null) {
                continue;
            }
            try {
                Class<?> clazz = Class.forName(name, false, loader);
                if (RealmObject.class.isAssignableFrom(clazz)) {
                    return clazz;
                }
            } catch (ClassNotFoundException ignored) {
                // try the next loader
            }
        }
        return null;
    }
}
