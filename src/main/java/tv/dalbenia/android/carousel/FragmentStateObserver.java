/*
 * Keeps a set of listeners and forwards fragment start and stop events to each of them. A listener
 * added twice is stored and called only once.
 */
package tv.dalbenia.android.carousel;

import java.util.HashSet;
import java.util.Set;

public class FragmentStateObserver {
    // Register Events storage
    protected Set<FragmentStateListener> fragmentStateListeners = new HashSet<FragmentStateListener>();

    public void addListener(FragmentStateListener fragmentStateListener) {
        fragmentStateListeners.add(fragmentStateListener);
    }

    public void deleteListener(FragmentStateListener fragmentStateListener) {
        fragmentStateListeners.remove(fragmentStateListener);
    }

    public void deleteAllListeners() {
        fragmentStateListeners.clear();
    }

    /**
     * Listeners are called in HashSet iteration order, which need not match the order in which
     * they were added.
     */
    public void onFragmentStart() {
        for (FragmentStateListener fragmentStateListener : fragmentStateListeners) {
            fragmentStateListener.onFragmentStart();
        }
    }

    public void onFragmentStop() {
        for (FragmentStateListener fragmentStateListener : fragmentStateListeners) {
            fragmentStateListener.onFragmentStop();
        }
    }
}
