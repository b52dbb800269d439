/*
 * Read-only holder of a network error's code, message, value and field; no member assigns them, so
 * they remain null unless filled reflectively.
 */
package com.ixmeria.temppal.model.exception;

public class NetworkError {
    private String errorCode;

    private String message;

    private String value;

    private String field;

    public String getErrorCode(){
        return errorCode;
    }

    public String getMessage(){
        return message;
    }

    public String getValue(){
        return value;
    }

    public String getField(){
        return field;
    }
}
