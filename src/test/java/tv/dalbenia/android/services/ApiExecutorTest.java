/*
 * Checks how ServerApiService handles tokens that a local BackendServer refuses. Before each test,
 * signIn trades the backend's auth code for a token pair and stores it as a logged-in,
 * non-anonymous user. Each test then calls expireTokens so the backend refuses those tokens. With
 * a valid refresh token, loadIdentities must still succeed with a new access token and no logout.
 * With a refresh token the backend refuses, it must throw NotLoggedInException, post one logout
 * message and clear both tokens. Logout messages are collected by a listener registered with the
 * GlobalHandlerService.
 */
package tv.dalbenia.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.services.GlobalHandlerService;
import stub.backend.BackendServer;
import tv.dalbenia.android.R;
import tv.dalbenia.android.api.exception.NotLoggedInException;
import tv.dalbenia.android.api.model.OAuthTokenResponse;

/**
 * ServerApiService's calls on refused tokens: a refused access token is refreshed and the call
 * repeated; a refused refresh token ends in a forced logout.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiExecutorTest {

	private BackendServer mBackend;
	private ServerApiService mApi;
	private AppSettingsService mSettings;
	private final List<Message> mLogouts = new ArrayList<Message>();
	/**
	 * Copies each message with Message.obtain because the looper may recycle the original once it
	 * has been dispatched. Returning false leaves the message unhandled for any other callback.
	 */
	private final Handler.Callback mLogoutListener = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			mLogouts.add(Message.obtain(msg));
			return false;
		}
	};

	@Before
	public void signIn() throws Exception {
		mBackend = BackendServer.start();
		Application app = RuntimeEnvironment.getApplication();
		mApi = SL.get(app, ServerApiService.class);
		mSettings = SL.get(app, AppSettingsService.class);
		SL.get(app, GlobalHandlerService.class).addListener(R.id.message_logout, mLogoutListener);
		OAuthTokenResponse tokens = mApi.getAccessToken(mBackend.authCode());
		mSettings.setAccessToken(tokens.access_token);
		mSettings.setRefreshToken(tokens.refresh_token);
		mSettings.setAnonymUser(false);
		mApi.updateCookie();
	}

	@After
	public void tearDown() {
		mBackend.stop();
	}

	@Test
	public void refusedAccessTokenIsRefreshedAndTheCallRepeated() throws Exception {
		String refused = mSettings.getAccessToken();
		mBackend.expireTokens();
		mApi.loadIdentities();
		// Robolectric's main looper holds posted work until it is idled, so this runs whatever the
		// call posted before the assertions read settings and logouts.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("demo", mSettings.getUserName());
		// The stored access token must have been replaced, not merely kept, for the repeated call
		// to count as a refresh.
		assertNotEquals(refused, mSettings.getAccessToken());
		assertTrue(mLogouts.isEmpty());
	}

	@Test
	public void refusedRefreshTokenForcesLogout() throws Exception {
		mBackend.expireTokens();
		// Any refresh token the backend never issued will do here.
		mSettings.setRefreshToken("revoked");
		try {
			mApi.loadIdentities();
			fail("no NotLoggedInException");
		} catch (NotLoggedInException expected) {
		}
		// The logout message is posted to the main looper, so it only reaches mLogouts after this
		// idle, even though the exception was already thrown.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, mLogouts.size());
		assertEquals(0, mLogouts.get(0).arg1);
		assertTrue(TextUtils.isEmpty(mSettings.getAccessToken()) && TextUtils.isEmpty(mSettings.getRefreshToken()));
	}
}
