/*
 * Both package-private helpers delegate to one split at the first SEPARATOR, so the rights
 * response and the error message follow the same rules for a missing separator and for null input.
 */
package com.qualelia.client;

/**
 * Splits the two-part texts of the IPRM agent: the rights data file response ("session id|application info") and
 * the error message of an IPRMException ("error|application response").
 * The separator is this package's choice: the native agent that writes these texts is not part of the tree.
 */
class MyUtils {

	/**
	 * indexOf takes this as a literal string, not a pattern, so the pipe needs no escaping.
	 */
	static final String SEPARATOR = "|";

	/**
	 * @return {session id, application info}; a response without the separator is all session id with an empty info,
	 * and a null response gives {null, null}
	 */
	static String[] splitResponse(String response) {
		return split(response);
	}

	/**
	 * @return {error, application response}; a message without the separator is all error with an empty response
	 */
	static String[] splitError(String message) {
		return split(message);
	}

	/** Splits at the first separator, so the second part may itself contain it. */
	private static String[] split(String text) {
		if (text == null) {
			return new String[] {null, null};
		}
		// Example: "s1|app|x" gives {"s1", "app|x"}, "s1" gives {"s1", ""} and "|app" gives {"",
		// "app"}.
		int index = text.indexOf(SEPARATOR);
		if (index < 0) {
			return new String[] {text, ""};
		}
		return new String[] {text.substring(0, index), text.substring(index + SEPARATOR.length())};
	}
}
