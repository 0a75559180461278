package io.mpos.net.tls;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;

/**
 * Sorts errors by what they say about the outcome of a backend call: whether the backend was
 * reached at all, whether the result is unknown, and whether trying again can help.
 */
public final class ErrorClassifier {

    private ErrorClassifier() {
    }

    /**
     * The backend could not be reached, so the request never got an answer.
     */
    public static boolean isOfflineError(MposError error) {
        return is(error, ErrorType.SERVER_UNAVAILABLE, ErrorType.SERVER_TIMEOUT);
    }

    /**
     * The request may or may not have been processed: no answer, or an answer that could not be
     * read.
     */
    public static boolean isServerFailure(MposError error) {
        // Every offline error is also a server failure.
        return isOfflineError(error) || is(error, ErrorType.SERVER_INVALID_RESPONSE, ErrorType.SERVER_ERROR);
    }

    /**
     * A transaction failing with such an error has an unknown outcome.
     */
    public static boolean isInconclusiveError(MposError error) {
        // The same set as isServerFailure: if the backend may have acted, the transaction's result
        // is open.
        return isServerFailure(error);
    }

    /**
     * Transient conditions: the backend was unreachable or the accessory or transaction was busy.
     */
    public static boolean isRetryable(MposError error) {
        // Server errors and unreadable answers are excluded, since the request may already have
        // been processed.
        return isOfflineError(error) || is(error, ErrorType.ACCESSORY_BUSY, ErrorType.TRANSACTION_BUSY);
    }

    private static boolean is(MposError error, ErrorType... types) {
        // A null error matches no type, so every check returns false for null.
        if (error == null) {
            return false;
        }
        for (ErrorType type : types) {
            if (error.getErrorType() == type) {
                return true;
            }
        }
        return false;
    }
}
