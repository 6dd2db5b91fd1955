// Stand-in for ExoPlayer r1's com.google.android.exoplayer.MediaCodecVideoTrackRenderer: keeps the surface sent with
// MSG_SET_SURFACE and reports the first frame drawn to it (it decodes nothing).
package com.google.android.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.view.Surface;

public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

	public interface EventListener extends MediaCodecTrackRenderer.EventListener {
		void onDroppedFrames(int count, long elapsed);

		void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

		void onDrawnToSurface(Surface surface);
	}

	public static final int MSG_SET_SURFACE = 1;

	private final EventListener mEventListener;
	private Surface mSurface;

	public MediaCodecVideoTrackRenderer(Context context, long durationUs, Handler eventHandler,
			EventListener eventListener) {
		super(durationUs, eventHandler);
		mEventListener = eventListener;
	}

	@Override
	public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
		if (messageType != MSG_SET_SURFACE || message == mSurface) {
			return;
		}
		final Surface surface = (Surface) message;
		mSurface = surface;
		// Reports drawing to a new non-null surface at once, with no frame decoded; ExoPlayer
		// waits for the first rendered frame.
		if (surface != null && eventHandler != null && mEventListener != null) {
			eventHandler.post(new Runnable() {
				@Override
				public void run() {
					mEventListener.onDrawnToSurface(surface);
				}
			});
		}
	}
}
