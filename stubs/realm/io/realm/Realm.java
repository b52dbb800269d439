// Stand-in for Realm (io.realm.Realm), the database the app keeps its users, readings, notes,
// medicines and BBT data in. The real library needs its native core, which a JVM/Robolectric
// can't load. This one keeps the rows in memory, one list per model class, and reads and writes
// the models' own fields by reflection. Rows are copies of the objects handed in, a row whose
// @PrimaryKey field matches is updated in place, and copyFromRealm hands out copies again.
// The data lives as long as the default configuration: setDefaultConfiguration starts an empty
// database, as a fresh install does (so each Robolectric test's Application starts clean).
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Realm {
    static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;
    /** The rows of every model class; also the lock every read and write holds. */
    static final Map<Class<?>, List<RealmModel>> TABLES = new HashMap<>();
    private static boolean inTransaction;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm() {
    }

    public static void init(Context context) {
        if (applicationContext == null) {
            applicationContext = context.getApplicationContext();
            setDefaultConfiguration(new RealmConfiguration.Builder().build());
        }
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        synchronized (TABLES) {
            defaultConfiguration = configuration;
            TABLES.clear();
        }
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm();
    }

    /** Runs the transaction as one write; if it throws, every change it made is undone. */
    public void executeTransaction(Transaction transaction) {
        synchronized (TABLES) {
            if (inTransaction) {
                throw new IllegalStateException("The Realm is already in a write transaction");
            }
            Map<Class<?>, List<RealmModel>> tables = new HashMap<>();
            Map<RealmModel, RealmModel> rows = new IdentityHashMap<>();
            for (Map.Entry<Class<?>, List<RealmModel>> table : TABLES.entrySet()) {
                tables.put(table.getKey(), new ArrayList<>(table.getValue()));
                for (RealmModel row : table.getValue()) {
                    rows.put(row, copy(row));
                }
            }
            inTransaction = true;
            try {
                transaction.execute(this);
            } catch (RuntimeException | Error e) {
                TABLES.clear();
                TABLES.putAll(tables);
                for (Map.Entry<RealmModel, RealmModel> row : rows.entrySet()) {
                    copyFields(row.getValue(), row.getKey());
                }
                throw e;
            } finally {
                inTransaction = false;
            }
        }
    }

    /** Adds a copy of the object, or, when a row has the same primary key, updates that row. */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        synchronized (TABLES) {
            checkInTransaction();
            Field key = primaryKey(object.getClass());
            List<RealmModel> rows = table(object.getClass());
            for (RealmModel row : rows) {
                if (Objects.equals(read(key, row), read(key, object))) {
                    copyFields(object, row);
                    return (E) row;
                }
            }
            E row = copy(object);
            rows.add(row);
            return row;
        }
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> rows = new ArrayList<>();
        for (E object : objects) {
            rows.add(copyToRealmOrUpdate(object));
        }
        return rows;
    }

    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        synchronized (TABLES) {
            return copy(realmObject);
        }
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        synchronized (TABLES) {
            List<E> copies = new ArrayList<>();
            for (E realmObject : realmObjects) {
                copies.add(copy(realmObject));
            }
            return copies;
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    static List<RealmModel> table(Class<?> clazz) {
        List<RealmModel> rows = TABLES.get(clazz);
        if (rows == null) {
            rows = new ArrayList<>();
            TABLES.put(clazz, rows);
        }
        return rows;
    }

    /** The stored fields of a model: its own and its superclasses' up to RealmObject. */
    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static Field field(Class<?> clazz, String fieldName) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(fieldName)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in " + clazz.getSimpleName());
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + clazz.getSimpleName());
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E> E copy(E object) {
        try {
            Constructor<?> constructor = object.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            E copy = (E) constructor.newInstance();
            copyFields(object, copy);
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Dates are mutable, so each side gets its own. */
    private static void copyFields(Object from, Object to) {
        try {
            for (Field field : fields(from.getClass())) {
                Object value = field.get(from);
                field.set(to, value instanceof Date ? new Date(((Date) value).getTime()) : value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
