/*
 * Read-only holder of three login error strings; nothing in the class sets them, so they stay null
 * unless filled by reflection.
 */
package com.ixmeria.temppal.model.exception;

public class LoginError {
    private String errorCode;

    private String error_description;

    private String error;

    public String getErrorCode() {
        return errorCode;
    }


    public String getError_description() {
        return error_description;
    }


    public String getError() {
        return error;
    }

}
