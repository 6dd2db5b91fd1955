package tv.dalbenia.android.api.exception;

import tv.dalbenia.android.api.ApiException;

/**
 * Has only the default constructor, so no message or cause can be attached.
 */
public class NotConfiguredExpcetion extends ApiException
{
	/**
	 * determines the identity of a class using the Serial Version Unique Identifier (SVUID).
	 * 
	 * @see java.io.Serializable
	 * */
    private static final long serialVersionUID = -4802017482280606957L;

}
