/*
 * Checked exception for storage failures that carries an ErrorCode, letting callers tell bad
 * input, missing records and failed reads or writes apart.
 */
package io.mpos.storage;

public class StorageException extends Exception {
    private final ErrorCode errorCode;

    public enum ErrorCode {
        INVALID_PARAMETER,
        NOT_FOUND,
        INSERT_FAILED,
        READ_FAILED,
        UPDATE_FAILED,
        DELETE_FAILED
    }

    public StorageException(ErrorCode errorCode, String detailedMessage) {
        super(detailedMessage);
        this.errorCode = errorCode;
    }

    public ErrorCode getCode() {
        return errorCode;
    }
}
