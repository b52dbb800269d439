package com.brivelor.auth;

/**
 * Thrown to indicate that a method has an illegal or
 * inappropriate arguments.
 */
public class ArgumentException extends IllegalArgumentException {

    /** Error code.
     */
    public enum ErrorCode {
        /** Indicates some null or empty value is assigned to variable. */
        NULL_ASSIGNED,
        /** Indicates some invalid value is assigned to variable. */
        OUT_OF_RANGE
    }

    /** An error code of this exception */
    private ErrorCode errorCode;

    /**
     * Constructs an IllegalArgumentException with the specified detail message.
     *
     * @param errorCode assigned error code
     * @param msg the detail message.
     */
    ArgumentException(ErrorCode errorCode, String msg) {
        // This is unchecked, so callers need not declare it. The error code tells a null value
        // from an out-of-range value.
        super(msg);
        this.errorCode = errorCode;
    }

    /** Generates a {@code ArgumentException} with {@link ErrorCode#NULL_ASSIGNED} */
    static ArgumentException nullAssigned(String msg) {
        // This is for null or empty values. Use outOfRange for invalid ones.
        return new ArgumentException(ErrorCode.NULL_ASSIGNED, msg);
    }

    /** Generates a {@code ArgumentException} with {@link ErrorCode#OUT_OF_RANGE} */
    static ArgumentException outOfRange(String msg) {
        return new ArgumentException(ErrorCode.OUT_OF_RANGE, msg);
    }
}
