// Stand-in for Realm's RealmObjectProxy: the type of the generated proxies. The in-memory
// stand-in (see io/realm/Realm.java) makes no proxies, so no model is ever one.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
