/*
 * Checked exception for failed service calls that carries an int code: a positive HTTP status from
 * a rejected request, or one of the negative client-side constants below, which cannot collide
 * with HTTP statuses.
 */
package com.dordarix.app;

public class VivServiceException extends Exception {
    public static final int INVALID_ARGUMENT = -1;
    public static final int NOT_FOUND = -2;
    public static final int LOGIN_FAILED = -3;
    private int code;
    
    public VivServiceException(int code) {
        this.code = code;
    }
    
    public VivServiceException(String detailMessage, int code) {
        super(detailMessage);
        this.code = code;
    }

    public VivServiceException(String detailMessage, Throwable throwable, int code) {
        super(detailMessage, throwable);
        this.code = code;
    }

    public VivServiceException(Throwable throwable, int code) {
        super(throwable);
        this.code = code;
    }
    
    public int getCode() {
        return code;
    }
}
