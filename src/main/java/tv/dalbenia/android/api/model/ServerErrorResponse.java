/*
 * Carries an error reply from the server as bound by Jackson, with unknown properties ignored. It
 * holds a message, a status code, status text and two error arrays in public fields.
 */
package tv.dalbenia.android.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Arrays;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerErrorResponse {

	public String errorMessage;

	public int statusCode;
	public String statusMessage;
	public String[] errors;
	public String[] localizedErrors;

	public ServerErrorResponse() {
		this.statusCode = 0;
	}

	@Override
	public String toString() {
		// The arrays are wrapped with Arrays.asList so that their elements print instead of an
		// array identity; a null array prints as null.
		return "ServerErrorResponse{" +
			   "errorMessage='" + errorMessage + '\'' +
			   ", statusCode=" + statusCode +
			   ", statusMessage='" + statusMessage + '\'' +
			   ", errors=" + (errors == null ? null : Arrays.asList(errors)) +
			   ", localizedErrors=" + (localizedErrors == null ? null : Arrays.asList(localizedErrors)) +
			   '}';
	}
}
