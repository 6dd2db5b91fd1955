/*
 * Weak reference whose equality and hash follow the referent while it is still reachable, so
 * references to equal objects match each other in sets and maps.
 */
package eu.inmite.android.fw.helper;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public class BetterWeakReference<T> extends WeakReference<T> {

    public BetterWeakReference(T referent) {
        super(referent);
    }

    public BetterWeakReference(T referent, ReferenceQueue<? super T> q) {
        super(referent, q);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WeakReference && get() != null ? get().equals(((WeakReference) o).get()) : false;
    }

    @Override
    public int hashCode() {
        // Once the referent has been collected, this falls back to the reference object's own
        // hash.
        return get() != null ? get().hashCode() : super.hashCode();
    }
}
