// Stand-in for the Google IMA SDK v3's com.google.ads.interactivemedia.v3.api.AdError (why ads failed).
package com.google.ads.interactivemedia.v3.api;

public class AdError extends Exception {

	public enum AdErrorType {
		LOAD, PLAY
	}

	public enum AdErrorCode {
		/**
		 * The SDK's AdErrorCode has many more values than this one.
		 */
		INTERNAL_ERROR
	}

	private final AdErrorType mType;
	private final AdErrorCode mCode;

	public AdError(AdErrorType type, AdErrorCode code, String message) {
		super(message);
		mType = type;
		mCode = code;
	}

	public AdErrorType getErrorType() {
		return mType;
	}

	public AdErrorCode getErrorCode() {
		return mCode;
	}
}
