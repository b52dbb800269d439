package com.brivelor.auth;

import org.json.JSONException;
import org.json.JSONObject;

/** Thrown when a problem is occurred in HTTP transaction. */
public class HttpException extends AuthException {
    /** the HTTP Statue Code(e.g.200, 404) */
    private final int statusCode;
    /** the HTTP Reason Phrase(e.g. "OK", "Not Found") */
    private final String reasonPhrase;
    /** the HTTP Response body */
    private final String responseBody;

    HttpException(int statusCode, String reasonPhrase, String responseBody) {
        // The message holds the status, the phrase and the body as JSON.
        super(buildBody(statusCode, reasonPhrase, responseBody));
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
        this.responseBody = responseBody;
    }

    /**
     * Static because the message is needed in the super call. Returns indented JSON, or null on
     * JSONException.
     */
    private static String buildBody(int statusCode, String reasonPhrase, String responseBody) {
        final int INDENT_FACTOR = 4;
        JSONObject json = new JSONObject();
        try {
            json.put("className", "HttpException");
            json.put("statusCode", statusCode);
            json.put("reasonPhase", reasonPhrase);
            json.put("responseBody", responseBody);
            return json.toString(INDENT_FACTOR);
        } catch (JSONException e) {
            return null;
        }
    }

}
