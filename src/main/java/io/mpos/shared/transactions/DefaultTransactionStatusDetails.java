/*
 * Holds a transaction's status code together with a user-facing and a developer-facing
 * description, and lets later updates overwrite them. The no-argument constructor starts from code
 * NONE with empty texts. mergeWithStatusDetails copies in only the non-null parts of another
 * details object, while each setter replaces its field unconditionally, even with null.
 */
package io.mpos.shared.transactions;

import io.mpos.transactions.TransactionStatusDetails;
import io.mpos.transactions.TransactionStatusDetailsCodes;

public class DefaultTransactionStatusDetails implements TransactionStatusDetails {

    private TransactionStatusDetailsCodes mCode;
    private String mDescription;
    private String mDeveloperDescription;


    public DefaultTransactionStatusDetails() {
        this(TransactionStatusDetailsCodes.NONE, "", "");
    }

    public DefaultTransactionStatusDetails(
            TransactionStatusDetailsCodes code,
            String info,
            String devinfo) {

        mCode = code;
        mDescription = info;
        mDeveloperDescription = devinfo;
    }

    @Override
    public TransactionStatusDetailsCodes getCode() {
        return mCode;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public String getDeveloperDescription() {
        return mDeveloperDescription;
    }

    /**
     * A null part in the incoming object means "keep the current value": merging a code with null
     * descriptions changes only the code and leaves both texts as they were. The argument itself
     * must not be null, or the first getCode call throws NullPointerException.
     */
    public void mergeWithStatusDetails(TransactionStatusDetails newStatusDetails) {
        if (newStatusDetails.getCode() != null) {
            mCode = newStatusDetails.getCode();
        }
        if (newStatusDetails.getDescription() != null) {
            mDescription = newStatusDetails.getDescription();
        }
        if (newStatusDetails.getDeveloperDescription() != null) {
            mDeveloperDescription = newStatusDetails.getDeveloperDescription();
        }
    }

    public void setCode(TransactionStatusDetailsCodes code) {
        mCode = code;
    }

    public void setDescription(String info) {
        mDescription = info;
    }

    public void setDeveloperDescription(String developerDescription) {
        mDeveloperDescription = developerDescription;
    }

    @Override
    public String toString() {
        // The debug string labels the two descriptions mInfo and mDeveloperInfo, so log output
        // uses those names rather than the getter names.
        return "DefaultTransactionStatusDetails{" +
                "mCode=" + mCode +
                ", mInfo='" + mDescription + '\'' +
                ", mDeveloperInfo='" + mDeveloperDescription + '\'' +
                '}';
    }
}
