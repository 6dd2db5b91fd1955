/*
 * Activity base that hosts one root fragment in R.id.root_container, tagged ROOT_FRAGMENT_TAG, and
 * swaps it through replaceFragment. On first creation the subclass's onCreatePane() fragment is
 * added with the launching intent's extras merged into its arguments; on recreation the fragment
 * manager's restored fragments are kept instead. The replaceFragment overloads narrow down to the
 * layoutId variant, which builds, configures and commits a transaction, while the
 * FragmentTransaction variant only stages the replace for the caller to commit. Both call
 * onBeforeCommitReplaceFragment as the last step before commit.
 */
package eu.inmite.android.fw.acitivity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import eu.inmite.android.fw.DebugLog;

import tv.dalbenia.android.R;

public abstract class BaseSinglePaneActivity extends BaseActivity {

    /**
     * Lookup tags: every add and replace here applies ROOT_FRAGMENT_TAG, and the getters below
     * look up REMOTE_FRAGMENT_TAG and FACET_DASHBOARD_FRAGMENT_TAG, so fragments must be added
     * under these tags to be found.
     */
    public static String ROOT_FRAGMENT_TAG = "eu.inmite.ROOT";
    public static String REMOTE_FRAGMENT_TAG = "remote_fragment";
    public static String DASHBOARD_FRAGMENT_TAG = "dashboard_fragment";
    public static String DETAIL_FRAGMENT_TAG = "detail_fragment";
    public static String FACET_DASHBOARD_FRAGMENT_TAG = "facet_dashboard_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain R.id.root_container before the root fragment is added to it.
        setContentView(getContentViewResourceId());
        // Skipped on recreation, because adding again would put a second root fragment over the
        // restored one.
        if (savedInstanceState == null) {
            Fragment fragment = onCreatePane();
            if (fragment != null) {
                Bundle b = fragment.getArguments();
                if (b == null) {
                    b = new Bundle();
                }

                // Intent extras are merged on top of any arguments the pane set itself, so an
                // extra with the same key overwrites the pane's value.
                b.putAll(intentToFragmentArguments(getIntent()));
                fragment.setArguments(b);

                getSupportFragmentManager().beginTransaction().add(R.id.root_container, fragment, ROOT_FRAGMENT_TAG)
                        .commit();
            }
        }
    }

    protected abstract Fragment onCreatePane();

    public Fragment getCurrentFragmentByTag() {
        return getSupportFragmentManager().findFragmentByTag(ROOT_FRAGMENT_TAG);
    }

    /**
     * Unlike the tag lookup, this finds whatever fragment sits in root_container, even one added
     * without ROOT_FRAGMENT_TAG.
     */
    public Fragment getCurrentFragmentById() { return getSupportFragmentManager().findFragmentById(R.id.root_container); }

    public boolean isRemoteFragmentOpened() {
        Fragment fragment = getRemoteFragment();
        // Returns false while a removal of the fragment is in progress, even though the fragment
        // is still found by tag.
        return fragment != null && fragment.isAdded() && !fragment.isRemoving();
    }

    /**
     * Is fragment on top of back stack.
     *
     * @param backsStackTag - fragment tag
     * @return true if fragment is on top of back stack, false otherwise
     */
    public boolean isFragmentOnTopOfBackStack(String backsStackTag){

        final FragmentManager fragmentManager = getSupportFragmentManager();

        if (backsStackTag != null){
            int backStackCount = fragmentManager.getBackStackEntryCount();

            if (backStackCount > 0){
                // Checks only the newest entry, e.g. index 2 when there are 3 entries; entries
                // added by replaceFragment have a null name and never match.
                String fragmentTag = fragmentManager.getBackStackEntryAt(backStackCount - 1).getName();
                return backsStackTag.equals(fragmentTag);
            }
        }

        return false;

    }
    
    public Fragment getRemoteFragment() {
        return getSupportFragmentManager().findFragmentByTag(REMOTE_FRAGMENT_TAG);
    }

    public Fragment getFacetDashboardFragment() {
        return getSupportFragmentManager().findFragmentByTag(FACET_DASHBOARD_FRAGMENT_TAG);
    }

    public <T extends Fragment> T replaceFragment(Class<T> fragmentClass, Bundle bundle) {
        // Defaults: add to the back stack, use the fade transition, and commit without allowing
        // state loss.
        return replaceFragment(fragmentClass, bundle, true, false, false);
    }

    public <T extends Fragment> T replaceFragment(Class<T> fragmentClass, Bundle bundle, boolean addToBackStack,
            boolean noAnimation) {
        return replaceFragment(fragmentClass, bundle, addToBackStack, noAnimation, false);
    }

    /**
     * Replace BaseSinglePaneActivity.ROOT_FRAGMENT_TAG with new fragment
     *
     * @param fragmentClass new fragment class
     * @param noAnimation - true => no transition animation
     * @param <T> New fragment class
     * @return new fragment, or null if the replace failed
     */
    public <T extends Fragment> T replaceFragment(Class<T> fragmentClass, Bundle bundle, boolean addToBackStack,
            boolean noAnimation, boolean allowStateLoss) {
        return replaceFragment(R.id.root_container, fragmentClass, bundle, addToBackStack, noAnimation, allowStateLoss);
    }

    /**
     * Replace layoutId with new fragment
     * 
     * @param fragmentClass new fragment class
     * @param noAnimation - true => no transition animation
     * @param <T> New fragment class
     * @return new fragment, or null if the replace failed
     */
    public <T extends Fragment> T replaceFragment(int layoutId, Class<T> fragmentClass, Bundle bundle,
        boolean addToBackStack,
        boolean noAnimation, boolean allowStateLoss) {
        final FragmentManager fm = getSupportFragmentManager();
        Fragment fragment;

        try {
            // Needs a public no-argument constructor; reflection and commit failures are logged
            // and yield null instead of throwing.
            fragment = fragmentClass.newInstance();
            if (bundle != null) {
                fragment.setArguments(bundle);
            }

            final FragmentTransaction ft = fm.beginTransaction();
            // Replaces every fragment in the container, and the new fragment always gets
            // ROOT_FRAGMENT_TAG, even when layoutId is not root_container.
            ft.replace(layoutId, fragment, ROOT_FRAGMENT_TAG);

            if (!noAnimation) {
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            }

            if (addToBackStack) {
                ft.addToBackStack(null);
            }

            // The title is set before the hook, so subclasses see the finished transaction and can
            // still add operations to it.
            ft.setBreadCrumbTitle(getFragmentBreadCrumbTitle(fragment, bundle));
            onBeforeCommitReplaceFragment(fm, ft, fragment);
            
            if (allowStateLoss) {
                // Allows the commit after the activity has saved its state, at the cost that the
                // change may be lost if the activity is restored.
                ft.commitAllowingStateLoss();
            } else {
                ft.commit();
            }
        } catch (Exception e) {
            DebugLog.e("replaceFragment failed", e);
            fragment = null;
        }

        return (T)fragment;
    }


    /**
     * Add fragment to FragmentTransaction without commit
     *
     * @param fragmentClass new fragment class
     * @param noAnimation - true => no transition animation
     * @param <T> New fragment class
     * @return new fragment, or null if the replace failed
     */
    public <T extends Fragment> T replaceFragment(FragmentTransaction ft, Class<T> fragmentClass, Bundle bundle,
        boolean noAnimation) {

        // The manager is only passed to the hook; nothing is committed or put on the back stack
        // here, so the caller must commit ft.
        final FragmentManager fm = getSupportFragmentManager();
        Fragment fragment;

        try {
            fragment = fragmentClass.newInstance();
            if (bundle != null) {
                fragment.setArguments(bundle);
            }

            ft.replace(R.id.root_container, fragment, ROOT_FRAGMENT_TAG);

            if (!noAnimation) {
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            }

            ft.setBreadCrumbTitle(getFragmentBreadCrumbTitle(fragment, bundle));
            onBeforeCommitReplaceFragment(fm, ft, fragment);
        } catch (Exception e) {
            DebugLog.e("replaceFragment failed", e);
            fragment = null;
        }

        return (T)fragment;
    }

    protected void onBeforeCommitReplaceFragment(FragmentManager fm, FragmentTransaction ft, Fragment fragment) {
    }

    /**
     * Subclasses may supply another layout, which must still contain root_container.
     */
    protected int getContentViewResourceId() {
        return R.layout.activity_singlepane_empty;
    }

    boolean scrollStateDown = false;

}
