/*
 * Callbacks that FragmentStateObserver forwards when a fragment starts or stops.
 */
package tv.dalbenia.android.carousel;

public abstract interface FragmentStateListener {
    public void onFragmentStart();
    public void onFragmentStop();
}
