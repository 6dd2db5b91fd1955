/*
 * Opens a sub-screen in its own activity. createIntent puts the fragment's class name into the
 * same extras as the caller's arguments. onCreatePane reads the name back and instantiates the
 * fragment. finish hands the fragment's return intent back with RESULT_OK.
 */
package tv.dalbenia.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Hosts one sub-screen on phones, full screen in its own activity; the screen's fragment class and
 * arguments come with the intent. When it finishes, a screen that implements
 * ReturnIntentInterface gives the result intent.
 */
public class PhoneActivity extends ProjectBaseActivity {

	/**
	 * Implemented by screens that hand a result back to the activity that opened them.
	 */
	public interface ReturnIntentInterface {
		Intent getReturnIntent();
	}

	/**
	 * This key is shared by createIntent and onCreatePane. It is written after the arguments, so
	 * an argument under the same key would be overwritten by the class name.
	 */
	private static final String EXTRA_FRAGMENT_CLASS = "phone_fragment_class";

	public static Intent createIntent(Context context, Class<? extends Fragment> fragmentClass, Bundle args) {
		Intent intent = new Intent(context, PhoneActivity.class);
		if (args != null) {
			intent.putExtras(args);
		}
		intent.putExtra(EXTRA_FRAGMENT_CLASS, fragmentClass.getName());
		return intent;
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.shell_content;
	}

	@Override
	protected Fragment onCreatePane() {
		String fragmentClass = getIntent().getStringExtra(EXTRA_FRAGMENT_CLASS);
		// Without the class extra no pane is created.
		return fragmentClass != null ? Fragment.instantiate(this, fragmentClass) : null;
	}

	@Override
	public void finish() {
		// The fragment is read before super.finish so the result is set first. A screen without
		// the interface sets no result here.
		Fragment fragment = getCurrentFragmentByTag();
		if (fragment instanceof ReturnIntentInterface) {
			setResult(RESULT_OK, ((ReturnIntentInterface) fragment).getReturnIntent());
		}
		super.finish();
	}
}
