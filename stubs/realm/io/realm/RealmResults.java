// Stand-in for Realm's RealmResults: the rows a RealmQuery found, in its order (see Realm.java).
// They are the stored rows themselves; Realm.copyFromRealm makes copies of them.
package io.realm;

import java.util.AbstractList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public class RealmResults<E extends RealmModel> extends AbstractList<E> {
    private final Realm realm;
    private final List<E> rows;

    RealmResults(Realm realm, List<E> rows) {
        this.realm = realm;
        this.rows = rows;
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }

    /** Removes these rows from the database; false when there were none. */
    public boolean deleteAllFromRealm() {
        synchronized (Realm.TABLES) {
            realm.checkInTransaction();
            if (rows.isEmpty()) {
                return false;
            }
            Set<E> deleted = Collections.newSetFromMap(new IdentityHashMap<E, Boolean>());
            deleted.addAll(rows);
            Realm.table(rows.get(0).getClass()).removeIf(deleted::contains);
            rows.clear();
            return true;
        }
    }
}
