package com.calbevel.dtcp;

import com.calbevel.utils.Logging;

/**
 * MoveContentUsable keeps the move commit status reported through IsContentUsable,
 * e.g. COMMIT_STATUS_SUCCESS or COMMIT_STATUS_FAILED.
 */
public class MoveContentUsable {
	public static final int COMMIT_STATUS_FAILED = 0;
	public static final int COMMIT_STATUS_SUCCESS = 1;
	public static final int COMMIT_STATUS_UNKNOWN = -1;

	/**
	 * Static, so every instance shares one status; volatile makes a status written on one thread
	 * visible to readers on another.
	 */
	private static volatile int mMoveCommitStatus;

	private static final String TAG = MoveContentUsable.class.getSimpleName();

	/**
	 * Constructor. Set the default status to COMMIT_STATUS_UNKNOWN.
	 */
	public MoveContentUsable() {
		Logging.v(TAG, "  Constructor is called");
		// Creating any instance resets the shared status, overwriting a result already reported.
		mMoveCommitStatus = COMMIT_STATUS_UNKNOWN;
	}

	/**
	 * Stores the reported usable status.
	 */
	public void IsContentUsable(int usable) {
		// The value is stored as given and never checked against the three COMMIT_STATUS
		// constants.
		mMoveCommitStatus = usable;
		Logging.v(TAG, " IsContentUsable() Usable status = " + usable);
	}

	/**
	 * Reset COMMIT_STATUS_UNKNOWN.
	 */
	public static void resetMoveCommitStatus() {
		// Call this before a new move so a result from an earlier move is not read as current.
		mMoveCommitStatus = COMMIT_STATUS_UNKNOWN;
	}

	/** 
	 * Get returned COMMIT_STATUS_SUCCESS or COMMIT_STATUS_FAILED or COMMIT_STATUS_UNKNOWN. 
	 */
	public static int getMoveCommitStatus() {
		// Before any instance is created or reset is called, this returns 0, which equals
		// COMMIT_STATUS_FAILED, not UNKNOWN.
		return mMoveCommitStatus;
	}
}
