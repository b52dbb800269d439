// Stand-in for Realm's RealmQuery: filters and sorts the rows of one model class of the in-memory
// database (see Realm.java). Conditions are joined with AND.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Gathers conditions and one sort order, then scans the class's rows under the database lock each
 * time findAll, findFirst or max runs. Found objects are the stored rows, so setting their fields
 * changes the data even outside a transaction, where Realm would throw.
 */
public class RealmQuery<E extends RealmModel> {
    private interface Condition {
        boolean matches(Object value);
    }

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<Condition> conditions = new ArrayList<>();
    private Comparator<E> order;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    private RealmQuery<E> where(String fieldName, Class<?> type, Condition condition) {
        Field field = Realm.field(clazz, fieldName);
        Class<?> fieldType = field.getType() == boolean.class ? Boolean.class : field.getType() == int.class ? Integer.class : field.getType();
        if (fieldType != type) {
            throw new IllegalArgumentException("Field '" + fieldName + "' is not of type " + type.getSimpleName());
        }
        fields.add(field);
        conditions.add(condition);
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, final String value) {
        return where(fieldName, String.class, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, final Date value) {
        return where(fieldName, Date.class, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, final Boolean value) {
        return where(fieldName, Boolean.class, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, final Integer value) {
        return where(fieldName, Integer.class, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> greaterThan(String fieldName, final Date value) {
        return where(fieldName, Date.class, v -> v != null && ((Date) v).after(value));
    }

    /** Both ends included. */
    public RealmQuery<E> between(String fieldName, final Date from, final Date to) {
        return where(fieldName, Date.class, v -> v != null && !((Date) v).before(from) && !((Date) v).after(to));
    }

    /** Nulls come first in ascending order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        final Field field = Realm.field(clazz, fieldName);
        Comparator<E> ascending = (a, b) -> {
            Comparable x = (Comparable) Realm.read(field, a);
            Comparable y = (Comparable) Realm.read(field, b);
            return x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compareTo(y);
        };
        order = sortOrder == Sort.ASCENDING ? ascending : ascending.reversed();
        return this;
    }

    public RealmResults<E> findAll() {
        // The list is taken now; unlike Realm's results, later writes do not update it.
        return new RealmResults<>(realm, matches());
    }

    /** Null when nothing matches. */
    public E findFirst() {
        List<E> matches = matches();
        return matches.isEmpty() ? null : matches.get(0);
    }

    /** Long for whole-number fields, Double for the others; null when nothing matches. */
    public Number max(String fieldName) {
        Field field = Realm.field(clazz, fieldName);
        Number max = null;
        for (E row : matches()) {
            Number value = (Number) Realm.read(field, row);
            if (value != null && (max == null || value.doubleValue() > max.doubleValue())) {
                max = value;
            }
        }
        if (max == null) {
            return null;
        }
        return max instanceof Double || max instanceof Float ? (Number) max.doubleValue() : (Number) max.longValue();
    }

    @SuppressWarnings("unchecked")
    private List<E> matches() {
        List<E> matches = new ArrayList<>();
        synchronized (Realm.TABLES) {
            rows:
            for (RealmModel row : Realm.table(clazz)) {
                for (int i = 0; i < conditions.size(); i++) {
                    if (!conditions.get(i).matches(Realm.read(fields.get(i), row))) {
                        continue rows;
                    }
                }
                matches.add((E) row);
            }
        }
        if (order != null) {
            Collections.sort(matches, order);
        }
        return matches;
    }
}
