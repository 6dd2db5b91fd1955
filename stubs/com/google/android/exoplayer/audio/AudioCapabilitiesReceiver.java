// Stand-in for ExoPlayer r1's com.google.android.exoplayer.audio.AudioCapabilitiesReceiver: listens for HDMI audio
// plug broadcasts and hands the reported capabilities to its listener.
package com.google.android.exoplayer.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

public final class AudioCapabilitiesReceiver {

	public interface Listener {
		void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities);
	}

	private final Context mContext;
	private final Listener mListener;
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isInitialStickyBroadcast()) {
				mListener.onAudioCapabilitiesChanged(fromIntent(intent));
			}
		}
	};

	public AudioCapabilitiesReceiver(Context context, Listener listener) {
		mContext = context;
		mListener = listener;
	}

	/** Starts listening; returns the current capabilities (the last plug broadcast, else none). */
	public AudioCapabilities register() {
		Intent sticky = mContext.registerReceiver(mReceiver, new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));
		return fromIntent(sticky);
	}

	/** Stops listening; throws IllegalArgumentException if not registered. */
	public void unregister() {
		mContext.unregisterReceiver(mReceiver);
	}

	private static AudioCapabilities fromIntent(Intent intent) {
		// With no broadcast or nothing plugged this gives no encodings and zero channels;
		// ExoPlayer's default is 16-bit PCM stereo.
		if (intent == null || intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 0) {
			return new AudioCapabilities(null, 0);
		}
		return new AudioCapabilities(intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS),
				intent.getIntExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, 0));
	}
}
