/*
 * Runs the login flow inside a frameless dialog holding a WebView. Creation reads an optional
 * pairing PIN from the arguments; the view first runs a migration-config check on a background
 * thread, then configures the WebView and loads the login URL built from that PIN, or shows an
 * offline message. shouldOverrideUrlLoading catches the app's OAuth redirect, hands the code to
 * the host activity and dismisses, while other links load in place or in another app.
 * handleMessage reloads when GlobalHandlerService reports connectivity and polls the page height
 * to grow the WebView; cancelling marks the user anonymous.
 */
package tv.dalbenia.android.fragments.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.acitivity.BaseActivity;
import eu.inmite.android.fw.services.GlobalHandlerService;

import tv.dalbenia.android.MainActivity;
import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ServerApiService;

public class LoginFragmentDialog extends DialogFragment implements Handler.Callback {

	/**
	 * Messages sent here are handled by handleMessage below, on the looper of the thread that
	 * constructs the fragment.
	 */
	private final Handler mHandler = new Handler(this);

	private static final String EXTRA_PAIRING_PIN = "pairing_pin";

	private ViewGroup vLayout;
	private WebView vWebView;
	private ProgressBar vProgress;
	private TextView vTextError;

	/**
	 * Content height last applied to the WebView, later converted from dip to pixels; resizing
	 * happens only when the page grows more than 10 beyond it.
	 */
	private int mLastContentHeight;
	
	private String mPairingPin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Remote WebView debugging is turned on only from KitKat up and only when the app is built
		// debuggable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && getActivity() != null
				&& (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			mPairingPin = bundle.getString(EXTRA_PAIRING_PIN);
		}
		// STYLE_NO_FRAME drops the dialog frame around the inflated layout.
		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Dialog);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Subscribes to connectivity-online messages while the fragment is attached; onDetach
		// removes the same listener.
		SL.get(getActivity(), GlobalHandlerService.class).addListener(R.id.message_connectivity_online, this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		SL.get(getActivity(), GlobalHandlerService.class).removeListener(R.id.message_connectivity_online, this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.DialogFragment#onCancel(android.content.DialogInterface)
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (getActivity() != null) {
			DebugLog.d("Login dialog canceled, setting anonymous.");
			SL.get(getActivity(), AppSettingsService.class).setAnonymUser(true);
			Intent intent = new Intent(getActivity(), MainActivity.class);
			getActivity().overridePendingTransition(0, 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// Finishes the host activity when the user is flagged anonymous, which is set just
			// above, and the anonym_enabled resource is false.
			if (SL.get(getActivity(), AppSettingsService.class).isAnonymUser() &&
					!getActivity().getResources().getBoolean(R.bool.anonym_enabled)) {
				getActivity().finish();
			}
		}
	}

	public static Fragment showDialog(FragmentManager fragmentManager, String pairingPin) {
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// A dialog already under "loginDialog" is returned as is, with no new show and without the
		// newly passed pairing PIN.
		DialogFragment fragment = (DialogFragment) fragmentManager.findFragmentByTag("loginDialog");
		if (fragment == null) {
			fragment = new LoginFragmentDialog();
			ft.setCustomAnimations(R.anim.fade_in_fast, R.anim.zoom_out, R.anim.zoom_in, R.anim.zoom_out);
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
			
			// Arguments are attached only for a non-empty PIN, so mPairingPin stays null
			// otherwise.
			if (!TextUtils.isEmpty(pairingPin)) {
				Bundle bundle = new Bundle();
				bundle.putString(EXTRA_PAIRING_PIN, pairingPin);
				fragment.setArguments(bundle);
			}

			fragment.show(ft, "loginDialog");
		}
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		vLayout = (ViewGroup) inflater.inflate(R.layout.dialog_login, container);
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		try {
			// Cookies are wiped so the login page starts without any earlier web session; any
			// Throwable is logged and setup goes on.
			CookieSyncManager.createInstance(getActivity());
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
		} catch (Throwable e) {
			// this call may fail on older versions of Android
			DebugLog.wtf("CookieManager.removeAllCookie - know bug on older version of Android", e);
		}

		vWebView = (WebView) vLayout.findViewById(R.id.loginWebView);
		vProgress = (ProgressBar) vLayout.findViewById(R.id.loginProgress);
		vTextError = (TextView) vLayout.findViewById(R.id.loginError);
		vTextError.setVisibility(View.GONE);

		// The migration-config check runs off the main thread; an ApiException is only printed,
		// and the page load in onPostExecute happens either way.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				if (getActivity() != null) {
					try {
						SL.get(getActivity(), ServerApiService.class).checkMigrationConfig();
					} catch (ApiException e) { e.printStackTrace(); }
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void aVoid) {
				// The fragment may have been detached while the check ran; then no view is
				// touched.
				if (getActivity() == null) {
					return;
				}
				setupWebView();
				ServerApiService api = SL.get(getActivity(), ServerApiService.class);
				// Casts the host to BaseActivity; the fragment is attached at this point.
				if (((BaseActivity) getActivity()).isConnectionAvailable()) {
					vWebView.loadUrl(api.getLoginFromUrl(mPairingPin));
				} else {
					// Offline: the error text replaces the spinner, and the page is loaded later
					// when the connectivity-online message reaches handleMessage.
					vProgress.setVisibility(View.GONE);
					vTextError.setVisibility(View.VISIBLE);
					vTextError.setText(R.string.error_network_offline);
				}
			}
		}.execute();

		getDialog().setCanceledOnTouchOutside(false);

		return vLayout;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	private void setupWebView() {
		vWebView.clearCache(true);
		vWebView.getSettings().setJavaScriptEnabled(true);
		vWebView.getSettings().setSavePassword(false);
		vWebView.getSettings().setSupportZoom(false);
		vWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		// Gives the WebView focus on touch down and up; returning false still lets the WebView
		// handle the touch.
		vWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
				}
				return false;
			}
		});
		vWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				view.setVisibility(View.VISIBLE);

				// quirky way to find the height of the card
				mHandler.removeMessages(R.id.message_login_refresh);
				// Removing first keeps a single pending refresh; polling starts 300 ms after each
				// finished page.
				mHandler.sendEmptyMessageDelayed(R.id.message_login_refresh, 300);
			}

			@SuppressLint("NewApi")
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Only the two error codes tested below replace the page with the server-down
				// text; other errors are only logged.
				DebugLog.e("LoginDialog.onReceiveError() - " + errorCode + " - " + description);
				// check for ERROR_CONNECT or ERROR_TIMEOUT
				if (errorCode == -8 || errorCode == -6) {
					view.stopLoading();
					view.setVisibility(View.INVISIBLE);
					vProgress.setVisibility(View.GONE);
					vTextError.setVisibility(View.VISIBLE);
					vTextError.setText(R.string.error_server_down);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// True tells the WebView not to load the URL itself; the branches below load it
				// explicitly, hand it off, or reset this to false.
				boolean returnValue = true;
				DebugLog.d("LoginFragmentDialog WebView load url: " + url);
				Uri uri = Uri.parse(url);
				// For the app's OAuth redirect, e.g. one whose query holds code=abc, "abc" goes to
				// processLogin on the host activity and the dialog closes; without a code the
				// WebView is left to load the URL.
				if (url.startsWith("nangutv://oauth")) {
					// OAuth redirect back to the app, handle the code here
					String code = uri.getQueryParameter("code");
					if (code != null) {
						ProjectBaseActivity activity = (ProjectBaseActivity) getActivity();
						if (activity != null) {
							// reset load after start
							ProjectBaseActivity.sLoadedAfterStart = false;
							activity.processLogin(code);
							dismiss();
						}
					} else {
						returnValue = false;
					}
				} else if (uri.getQueryParameter("state") != null
						|| uri.getQueryParameter("platform_id") != null) {
					// Pages carrying a state or platform_id query parameter, or any URL containing
					// "oauth", stay inside the WebView.
					view.loadUrl(url);
				} else if (url.contains("oauth")) {
					view.loadUrl(url);
				} else {
					// Anything else opens through ACTION_VIEW in another app, and the WebView
					// stays on the current page.
					DebugLog.d("LoginFragmentDialog WebView load url: opening in external browser");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
				return returnValue;
			}
		});
		vWebView.clearCache(true);
		vWebView.clearFormData();
		vWebView.clearHistory();
	}

	@Override
	public void onStop() {
		// Stops the height polling so no refresh runs on a stopped fragment; onDismiss does the
		// same.
		mHandler.removeMessages(R.id.message_login_refresh);
		super.onStop();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		mHandler.removeMessages(R.id.message_login_refresh);
		super.onDismiss(dialog);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Messages arriving when the fragment is not added are ignored and reported as unhandled.
		if (!isAdded()) {
			return false;
		}

		if (msg.what == R.id.message_connectivity_online) {
			FragmentActivity activity = getActivity();
			if (activity != null) {
				ServerApiService api = SL.get(activity, ServerApiService.class);
				// Retry after reconnection: spinner back, error hidden, login URL reloaded with
				// the same PIN.
				vProgress.setVisibility(View.VISIBLE);
				vTextError.setVisibility(View.GONE);
				vWebView.loadUrl(api.getLoginFromUrl(mPairingPin));
			}
		} else if (msg.what == R.id.message_login_refresh) {
			int contentHeight = vWebView.getContentHeight();
			// A zero height means the page has no measured content yet, so the check retries after
			// 50 ms without hiding the spinner.
			if (contentHeight == 0) {
				mHandler.sendEmptyMessageDelayed(R.id.message_login_refresh, 50);
				return true;
			}
			vProgress.setVisibility(View.GONE);

			// Once content exists the poll repeats every 200 ms until onStop or onDismiss removes
			// it.
			mHandler.sendEmptyMessageDelayed(R.id.message_login_refresh, 200);
			// Only growth of more than 10 resizes, never shrinking. Example: 400 at density 2
			// gives 800 px, capped at screen height minus 30, so on a 1280 px screen the WebView
			// becomes 800 px tall; a later 405 is ignored.
			if (contentHeight - mLastContentHeight > 10) {
				mLastContentHeight = contentHeight;
				DisplayMetrics dm = getResources().getDisplayMetrics();
				ViewGroup.LayoutParams lp = vWebView.getLayoutParams();
				lp.height = Math.min(dm.heightPixels - 30,
						(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mLastContentHeight, dm));
				vWebView.setLayoutParams(lp);
			}
		}
		return true;
	}
}
