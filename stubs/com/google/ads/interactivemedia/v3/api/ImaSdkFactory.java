// Stand-in for the Google IMA SDK v3's com.google.ads.interactivemedia.v3.api.ImaSdkFactory. There is no ad service here: every
// ad request fails, reported to the loader's error listeners (on the main looper) as an AdError of type LOAD, so
// the caller goes on with its content.
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ImaSdkFactory {

	private static final ImaSdkFactory INSTANCE = new ImaSdkFactory();

	private ImaSdkFactory() {
	}

	public static ImaSdkFactory getInstance() {
		return INSTANCE;
	}

	public AdsLoader createAdsLoader(Context context, ImaSdkSettings settings) {
		// The loader made here fails every request; the SDK's loader asks the ad server and can
		// deliver a loaded AdsManager.
		return new NoAdsLoader();
	}

	public AdDisplayContainer createAdDisplayContainer() {
		return new AdDisplayContainer() {
			@Override
			public void setPlayer(VideoAdPlayer player) {
			}

			@Override
			public void setAdContainer(ViewGroup container) {
			}
		};
	}

	public AdsRequest createAdsRequest() {
		return new AdsRequest() {
			@Override
			public void setAdTagUrl(String adTagUrl) {
			}

			@Override
			public void setAdDisplayContainer(AdDisplayContainer container) {
			}

			@Override
			public void setContentProgressProvider(ContentProgressProvider provider) {
			}
		};
	}

	public AdsRenderingSettings createAdsRenderingSettings() {
		return new AdsRenderingSettings() {
			@Override
			public void setUiElements(Set<UiElement> uiElements) {
			}

			@Override
			public void setMimeTypes(List<String> mimeTypes) {
			}
		};
	}

	private static final class NoAdsLoader implements AdsLoader {

		private final Handler mHandler = new Handler(Looper.getMainLooper());
		private final List<AdErrorEvent.AdErrorListener> mErrorListeners = new CopyOnWriteArrayList<>();

		@Override
		public void requestAds(AdsRequest request) {
			final AdError error = new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.INTERNAL_ERROR,
					"no ad service available");
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					for (AdErrorEvent.AdErrorListener listener : mErrorListeners) {
						listener.onAdError(new AdErrorEvent() {
							@Override
							public AdError getError() {
								return error;
							}
						});
					}
				}
			});
		}

		@Override
		public void contentComplete() {
		}

		@Override
		public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
			mErrorListeners.add(listener);
		}

		@Override
		public void addAdsLoadedListener(AdsLoadedListener listener) {
		}
	}
}
