package eu.inmite.android.fw.interfaces;

/**
 * Allows Fragment to set specific arguments AFTER instance is reconstructed after orientation change.
 */
public interface IGetInstanceInit
{
	/**
	 * Called when Fragment was reconstructed after orientation change. You need to set arguments like
	 * fragment.setArguments(args) AFTER this is called, otherwise nothing is needed.
	 */
	void getInstanceInit();
}
