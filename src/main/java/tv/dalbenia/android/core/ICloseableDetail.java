package tv.dalbenia.android.core;

/**
 * Implemented by the activity if it hosts a detail of some sort and the detail can be closed.
 */
public interface ICloseableDetail {

	/**
	 * Close the activity detail if it exists.
	 * 
	 * @return true if was closed or false if currently no detail is visible.
	 */
	public boolean closeActivateDetail();
}
