package com.brivelor.cloud.core.exception.app;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiException extends CloudException {
    public ApiException(String message, Throwable cause, String body) {
        super(message, cause, body);
    }

    /**
     * The "errorCode" of the JSON body, or null when there is none.
     */
    public String getErrorCode() {
        if (getBody() == null) {
            return null;
        }
        try {
            return new JSONObject(getBody()).optString("errorCode", null);
        } catch (JSONException e) {
            return null;
        }
    }
}
