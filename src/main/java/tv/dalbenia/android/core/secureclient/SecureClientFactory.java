/*
 * Supplies PlayerSupport with an ISecureClient, always the SecureMediaClient defined here. Its
 * play reads the stream url from the PlayerSupport, registers the device first when asked to, and
 * then hands the url and the SecureMedia id to whatever receives the local "SMVIDEOINFO"
 * broadcast. AppSettingsService holds the shared registration state: the id last registered is
 * stored there, so later plays skip registering. Registration and broadcast failures come out of
 * play as FailureException or FormatException.
 */
package tv.dalbenia.android.core.secureclient;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.calbevel.utils.Utils;
import com.qualelia.android.Client;
import com.qualelia.client.OTTSecurityApi;
import com.qualelia.client.exceptions.CommunicationFailureMSCException;
import com.qualelia.client.exceptions.FailureMSCException;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;

import java.net.MalformedURLException;

import tv.dalbenia.android.core.PlayerSupport;
import tv.dalbenia.android.services.AppSettingsService;

/**
 * Creates the secure client PlayerSupport plays through.
 */
public class SecureClientFactory {

    private static final String TAG = "SecureClientFactory";

    public static ISecureClient newSecureClient(PlayerSupport playerSupport) {
        return new SecureMediaClient(playerSupport);
    }

    /**
     * The SecureMedia client wrapper over the vendor's OTT security API. Encrypted content needs
     * the device registered with the SecureMedia id from the user's settings; the stream url of the
     * PlayerSupport then goes out in the "SMVIDEOINFO" broadcast.
     */
    private static class SecureMediaClient extends OTTSecurityApi implements ISecureClient {

        private static final int VERSION = 4;

        private final PlayerSupport mPlayerSupport;

        SecureMediaClient(PlayerSupport playerSupport) {
            // Only registration is used; the rights agent for local files is not needed.
            super(new Client(), null, playerSupport.getActivity().getFilesDir().getAbsolutePath());
            mPlayerSupport = playerSupport;
        }

        @Override
        public void play(boolean killPlayback, boolean showErrorsToUser) throws SecureClientException {
            final Activity activity = mPlayerSupport.getActivity();
            final String url = mPlayerSupport.getVideoURL();
            // Checked before anything else, so an empty url never triggers a registration.
            if (TextUtils.isEmpty(url)) {
                throw new FailureException("No video url to play", null);
            }
            final AppSettingsService settings = SL.get(activity, AppSettingsService.class);
            // PlayerSupport sets killPlayback for encrypted content.
            if (killPlayback) {
                // Registration failures throw out of play before the broadcast, so nothing is sent
                // for a device that failed to register.
                register(settings);
            }
            final Intent intent = new Intent("SMVIDEOINFO");
            intent.putExtra("fileName", url);
            intent.putExtra("deviceId", settings.getSecureMediaId());
            DebugLog.d(TAG, "play " + url);
            // sendBroadcast returns false when no receiver matches the action, and that is
            // reported as a failure instead of being dropped quietly.
            if (!LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)) {
                throw new FailureException("Nobody receives the video info", null);
            }
        }

        /**
         * Registers the device unless it is registered already with the current SecureMedia id.
         */
        private void register(AppSettingsService settings) throws SecureClientException {
            final String id = settings.getSecureMediaId();
            // Skipped only when the id is set, equals the id stored after the last successful
            // registration, and the API still reports the device registered; changing the id in
            // the settings forces a new registration.
            if (id != null && id.equals(settings.getSecureMediaIdUsedForRegistration()) && OTT_CheckRegistration()) {
                return;
            }
            try {
                OTT_Register(settings.getSecueMediaURL(), id, settings.getSecureMediaPassword());
            } catch (MalformedURLException e) {
                throw new FormatException("Bad registration url: " + settings.getSecueMediaURL(), e);
            } catch (CommunicationFailureMSCException e) {
                throw new FailureException(e.getMessage(), e);
            } catch (FailureMSCException e) {
                throw new FailureException(e.getMessage(), e);
            }
            // Stored only after OTT_Register returned, so a failed attempt is tried again at the
            // next play.
            settings.setSecureMediaIdUsedForRegistration(id);
        }

        @Override
        public int getVersion() {
            return VERSION;
        }

        @Override
        public boolean isPhoneRooted() {
            return Utils.isDeviceRooted();
        }
    }
}
