/*
 * Abstract base for activities that host support fragments. Subclasses call these helpers while
 * building fragments, so fragment arguments, back-stack titles and connectivity checks all follow
 * one convention.
 */
package eu.inmite.android.fw.acitivity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import eu.inmite.android.fw.interfaces.ITitleProvider;

/**
 * Support FragmentActivity with the helpers the single-pane activities use: intent extras as
 * fragment arguments, fragment titles and a plain network check.
 */
public abstract class BaseActivity extends FragmentActivity {

	/**
	 * Key under which the intent's data URI is passed to the fragment.
	 */
	private static final String EXTRA_INTENT_URI = "_uri";

	/**
	 * The intent's extras (and data URI) as fragment arguments; never null.
	 */
	protected Bundle intentToFragmentArguments(Intent intent) {
		Bundle arguments = new Bundle();
		// With no intent the fragment still gets an empty Bundle, so it can read its arguments
		// without null checks.
		if (intent == null) {
			return arguments;
		}
		if (intent.getData() != null) {
			arguments.putParcelable(EXTRA_INTENT_URI, intent.getData());
		}
		if (intent.getExtras() != null) {
			// putAll copies the extras after the URI, so an extra that is also named "_uri"
			// replaces the intent's data.
			arguments.putAll(intent.getExtras());
		}
		return arguments;
	}

	/**
	 * Title from an ITitleProvider fragment, else from the title resource id in the arguments;
	 * null when neither gives one.
	 */
	protected CharSequence getFragmentBreadCrumbTitle(Fragment fragment, Bundle arguments) {
		int titleId = 0;
		// A fragment that provides its own title wins over the argument, even when it returns 0;
		// that 0 then gives a null title.
		if (fragment instanceof ITitleProvider) {
			titleId = ((ITitleProvider) fragment).getTitle();
		} else if (arguments != null) {
			titleId = arguments.getInt(ITitleProvider.TITLE_EXTRA_BUNDLE_KEY, 0);
		}
		// 0 marks "no title" both as the provider's answer and as the getInt default.
		return titleId != 0 ? getString(titleId) : null;
	}

	/**
	 * True while the system reports a connected (or suspended) active network.
	 */
	public boolean isConnectionAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and the lack of an active network both count as offline.
		NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
		return ni != null && (ni.getState() == NetworkInfo.State.CONNECTED || ni.getState() == NetworkInfo.State.SUSPENDED);
	}
}
