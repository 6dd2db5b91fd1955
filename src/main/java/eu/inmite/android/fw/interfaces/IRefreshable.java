package eu.inmite.android.fw.interfaces;

/**
 * Implemented by views that can be told to reload their content or to stop refreshing when
 * offline.
 */
public interface IRefreshable
{

	/**
	 * called to force any refresh of your view
	 */
	void refresh();

	/**
	 * called when network state become offline and the refreshing should be stopped
	 */
	void onOffline();
}
