// Stand-in for ExoPlayer r1's engine behind ExoPlayer.Factory. It decodes and renders nothing: prepare() and seekTo()
// pass through BUFFERING to READY, the position is a clock (SystemClock.elapsedRealtime) that runs while the player is
// READY with playWhenReady set, and with a known duration (the longest renderer's) it ends at that duration. State
// changes reach the listeners on the looper of the thread that created the player; renderer messages run on a
// playback thread.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

final class ExoPlayerImpl implements ExoPlayer {

	private final Handler mEventHandler;
	private final HandlerThread mPlaybackThread;
	private final Handler mPlaybackHandler;
	private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
	private final int[] mSelectedTracks;

	private int mState = STATE_IDLE;
	private boolean mPlayWhenReady;
	private long mDurationMs = UNKNOWN_TIME;
	/** Position when the clock last stopped or started. */
	private long mPositionMs;
	/** elapsedRealtime at which the clock started, or -1 while it stands. */
	private long mClockStartMs = -1;

	private final Runnable mBuffered = new Runnable() {
		@Override
		public void run() {
			synchronized (ExoPlayerImpl.this) {
				if (mState == STATE_BUFFERING) {
					setState(STATE_READY);
				}
			}
		}
	};

	private final Runnable mEnded = new Runnable() {
		@Override
		public void run() {
			synchronized (ExoPlayerImpl.this) {
				// The player reaches ENDED only by this clock check, not because a renderer
				// finished its media as in ExoPlayer.
				if (mState == STATE_READY && mDurationMs != UNKNOWN_TIME && getCurrentPosition() >= mDurationMs) {
					setState(STATE_ENDED);
				}
			}
		}
	};

	ExoPlayerImpl(int rendererCount) {
		Looper looper = Looper.myLooper();
		mEventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
		mPlaybackThread = new HandlerThread("ExoPlayerImpl:Playback");
		mPlaybackThread.start();
		mPlaybackHandler = new Handler(mPlaybackThread.getLooper());
		mSelectedTracks = new int[rendererCount];
	}

	@Override
	public void addListener(Listener listener) {
		mListeners.add(listener);
	}

	@Override
	public synchronized void prepare(TrackRenderer... renderers) {
		mDurationMs = UNKNOWN_TIME;
		for (TrackRenderer renderer : renderers) {
			long durationUs = renderer.getDurationUs();
			if (durationUs >= 0 && durationUs / 1000 > mDurationMs) {
				mDurationMs = durationUs / 1000;
			}
		}
		// Nothing is loaded or decoded here. The player goes through PREPARING and BUFFERING and
		// reaches READY on a later turn of the event looper, while ExoPlayer readies its renderers
		// on its playback thread.
		setState(STATE_PREPARING);
		startBuffering();
	}

	@Override
	public synchronized void setPlayWhenReady(boolean playWhenReady) {
		if (mPlayWhenReady != playWhenReady) {
			mPlayWhenReady = playWhenReady;
			setState(mState);
			mEventHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Listener listener : mListeners) {
						listener.onPlayWhenReadyCommitted();
					}
				}
			});
		}
	}

	@Override
	public synchronized void seekTo(long positionMs) {
		mPositionMs = Math.max(0, mDurationMs == UNKNOWN_TIME ? positionMs : Math.min(positionMs, mDurationMs));
		if (mClockStartMs >= 0) {
			mClockStartMs = SystemClock.elapsedRealtime();
		}
		if (mState == STATE_READY || mState == STATE_ENDED || mState == STATE_BUFFERING) {
			startBuffering();
		}
	}

	@Override
	public synchronized void stop() {
		mEventHandler.removeCallbacks(mBuffered);
		if (mState != STATE_IDLE) {
			setState(STATE_IDLE);
		}
	}

	@Override
	public synchronized void release() {
		stop();
		mEventHandler.removeCallbacksAndMessages(null);
		mListeners.clear();
		mPlaybackThread.quit();
	}

	@Override
	public synchronized long getCurrentPosition() {
		// The position is read from the elapsed-realtime clock here, not from the media rendered,
		// as in ExoPlayer.
		long position = mClockStartMs < 0 ? mPositionMs : mPositionMs + SystemClock.elapsedRealtime() - mClockStartMs;
		return mDurationMs == UNKNOWN_TIME ? position : Math.min(position, mDurationMs);
	}

	@Override
	public synchronized long getDuration() {
		return mDurationMs;
	}

	/** The stand-in renderers decode nothing, so they offer no tracks. */
	@Override
	public int getTrackCount(int rendererIndex) {
		return 0;
	}

	@Override
	public MediaFormat getTrackFormat(int rendererIndex, int trackIndex) {
		// Always throws here, since no renderer offers a track; ExoPlayer returns the format of
		// that track.
		throw new IndexOutOfBoundsException("no track " + trackIndex + " in renderer " + rendererIndex);
	}

	@Override
	public synchronized int getSelectedTrack(int rendererIndex) {
		return mSelectedTracks[rendererIndex];
	}

	@Override
	public synchronized void setSelectedTrack(int rendererIndex, int trackIndex) {
		// The index is only stored here; ExoPlayer switches the renderer to that track.
		mSelectedTracks[rendererIndex] = trackIndex;
	}

	@Override
	public void sendMessage(final ExoPlayerComponent target, final int messageType, final Object message) {
		mPlaybackHandler.post(new Runnable() {
			@Override
			public void run() {
				deliver(target, messageType, message);
			}
		});
	}

	@Override
	public void blockingSendMessage(final ExoPlayerComponent target, final int messageType, final Object message) {
		if (Looper.myLooper() == mPlaybackThread.getLooper()) {
			deliver(target, messageType, message);
			return;
		}
		final CountDownLatch done = new CountDownLatch(1);
		boolean posted = mPlaybackHandler.post(new Runnable() {
			@Override
			public void run() {
				deliver(target, messageType, message);
				done.countDown();
			}
		});
		try {
			if (posted) {
				done.await();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public Looper getPlaybackLooper() {
		return mPlaybackThread.getLooper();
	}

	private void deliver(ExoPlayerComponent target, int messageType, Object message) {
		try {
			target.handleMessage(messageType, message);
		} catch (final ExoPlaybackException e) {
			synchronized (this) {
				stop();
			}
			mEventHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Listener listener : mListeners) {
						listener.onPlayerError(e);
					}
				}
			});
		}
	}

	private void startBuffering() {
		setState(STATE_BUFFERING);
		mEventHandler.removeCallbacks(mBuffered);
		mEventHandler.post(mBuffered);
	}

	/** Sets the state, starts or stops the clock to match and reports the state to the listeners. */
	private void setState(int state) {
		boolean running = state == STATE_READY && mPlayWhenReady;
		if (!running && mClockStartMs >= 0) {
			mPositionMs = getCurrentPosition();
			mClockStartMs = -1;
		} else if (running && mClockStartMs < 0) {
			mClockStartMs = SystemClock.elapsedRealtime();
		}
		mState = state;
		mEventHandler.removeCallbacks(mEnded);
		if (running && mDurationMs != UNKNOWN_TIME) {
			mEventHandler.postDelayed(mEnded, Math.max(0, mDurationMs - getCurrentPosition()));
		}
		final boolean playWhenReady = mPlayWhenReady;
		mEventHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : mListeners) {
					listener.onPlayerStateChanged(playWhenReady, state);
				}
			}
		});
	}
}
