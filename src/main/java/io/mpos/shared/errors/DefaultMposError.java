/*
 * SDK-side MposError built from an ErrorType: the constructor takes the error source from the type
 * and looks up a localized message under the type's key, keeping the first line as info. The other
 * constructors add developer info, and the exception-only constructor maps to
 * INTERNAL_INCONSISTENCY with the exception's localized message as developer info. toString joins
 * type, source and whichever optional parts are non-null.
 */
package io.mpos.shared.errors;

import io.mpos.errors.ErrorSource;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPromptParameters;
import io.mpos.shared.localization.LocalizationServer;

public final class DefaultMposError implements MposError {

    private final ErrorType mErrorType;
    /**
     * Each constructor chains to the first one, which overwrites this with the type's source, so
     * UNKNOWN is only the field default.
     */
    private ErrorSource mErrorSource = ErrorSource.UNKNOWN;
    private Exception mException;
    private String mInfo = null;
    private String mDeveloperInfo = null;

    public DefaultMposError(final ErrorType errorType) {
        mErrorType = errorType;
        mErrorSource = mErrorType.getErrorSource();
        try {
            LocalizationServer localizationServer = LocalizationServer.getInstance();
            LocalizationPromptParameters promptParameters = new LocalizationPromptParameters.Builder(mErrorType.getKey()).build();
            // Any exception in this lookup is caught below and leaves mInfo null, and a null or
            // empty result leaves it null as well.
            String[] localizations = localizationServer.getCenteredLocalizationError(promptParameters);
            if (localizations != null && localizations.length > 0) {
                // When several lines come back, only the first is kept, trimmed of surrounding
                // whitespace.
                mInfo = localizations[0].trim();
            }
        } catch (Exception e) {
            Log.w("MposError", "No suitable localization found for key: " + mErrorType.getKey());
        }
    }

    public DefaultMposError(ErrorType errorType, String developerInfo) {
        this(errorType);
        mDeveloperInfo = developerInfo;
    }

    public DefaultMposError(final Exception exception) {
        // getLocalizedMessage is called on the argument, so a null exception throws
        // NullPointerException.
        this(ErrorType.INTERNAL_INCONSISTENCY, exception.getLocalizedMessage());
        mException = exception;
    }

    /**
     * Replaces any earlier exception and returns this error, so the call can be chained after
     * construction.
     */
    public DefaultMposError add(final Exception exception) {
        mException = exception;

        return this;
    }

    @Override
    public String getDeveloperInfo() {
        return mDeveloperInfo;
    }

    @Override
    public ErrorSource getErrorSource() {
        return mErrorSource;
    }

    @Override
    public ErrorType getErrorType() {
        return mErrorType;
    }


    @Override
    public Exception getException() {
        return mException;
    }

    @Override
    public String getInfo() {
        return mInfo;
    }

    @Override
    public boolean isSdkError() {
        return true;
    }

    /**
     * Non-null text is trimmed, and null clears the info.
     */
    public void setInfo(final String info) {
        if (info != null) {
            mInfo = info.trim();
        } else {
            mInfo = null;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(mErrorType);
        sb.append("(");
        sb.append(mErrorSource);
        sb.append(")");
        if (mInfo != null) {
            sb.append(", info=");
            sb.append("'");
            sb.append(mInfo);
            sb.append('\'');
        }
        if (mDeveloperInfo != null) {
            sb.append(", developerInfo=");
            sb.append("'");
            sb.append(mDeveloperInfo);
            sb.append('\'');
        }
        if (mException != null) {
            sb.append(", exception=");
            sb.append("'");
            sb.append(mException.getLocalizedMessage());
            sb.append('\'');
        }

        return sb.toString();
    }
}
