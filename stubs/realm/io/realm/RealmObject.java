// Stand-in for Realm's RealmObject: the base class of the models. The in-memory stand-in
// (see Realm.java) reads and writes the models' own fields. toString() gives the text Realm's
// stored objects give, "<Class> = proxy[{field:value},{field:value}]", which the app parses.
package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public abstract class RealmObject implements RealmModel {
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(getClass().getSimpleName()).append(" = proxy[");
        String separator = "";
        for (Field field : getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            try {
                text.append(separator).append('{').append(field.getName()).append(':').append(field.get(this)).append('}');
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            separator = ",";
        }
        return text.append(']').toString();
    }
}
