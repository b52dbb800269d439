/*
 * Checked exception that carries an HTTP status code and response body along with the message and
 * cause; EventStore wraps server error responses in it.
 */
package com.brivelor.cloud.analytics;

public class AnalyticsException extends Exception {
	private Integer statusCode = null;
	private String responseBody = null;

	public AnalyticsException(String message, Throwable e, int statusCode,
			String responseBody) {
		super(message, e);
		this.statusCode = statusCode;
		this.responseBody = responseBody;
	}

	@Override
	public Throwable getCause() {
		return super.getCause();
	}

}
