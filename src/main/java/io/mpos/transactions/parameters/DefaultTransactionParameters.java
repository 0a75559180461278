/*
 * Concrete TransactionParameters, filled by one package-private constructor per builder kind; each
 * sets mParametersType and copies only the fields that kind uses, while the others keep null or
 * false. A public copy constructor reads any TransactionParameters through its getters and copies
 * its metadata map. Some fields can be changed afterwards through setters, and equals and hashCode
 * cover all fourteen fields, so changing a value also changes equality and hash.
 */
package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class DefaultTransactionParameters implements TransactionParameters {

    protected BigDecimal mAmount;
    protected String mCustomIdentifier;
    protected boolean mAutoCapture;
    protected Currency mCurrency;
    protected BigDecimal mApplicationFee;
    protected BigDecimal mIncludedTipAmount;
    protected String mStatementDescriptor;
    protected String mSubject;
    protected TransactionType mType;
    protected TransactionWorkflowType mWorkflow;
    /**
     * Which builder kind produced this object, kept separate from the transaction type in mType.
     */
    protected Type mParametersType;
    /**
     * Identifier of an earlier transaction this one acts on; set for capture, linked refund and
     * tip adjust, null for charge and standalone refund.
     */
    protected String mReferencedTransactionIdentifier;
    /**
     * Builder constructors store the caller's map itself, while the copy constructor makes a new
     * HashMap.
     */
    protected Map<String, String> mMetadata;
    protected boolean mTipAdjustable;

    /**
     * Leaves every reference field null and both flags false; subclasses fill fields themselves or
     * through setters.
     */
    protected DefaultTransactionParameters() {

    }

    /**
     * Copies all charge settings, including the builder defaults of type CHARGE, auto-capture on
     * and workflow POS when these were not overridden.
     */
    DefaultTransactionParameters(ChargeBuilder builder) {
        this.mParametersType = Type.CHARGE;
        this.mType = builder.type;
        this.mAutoCapture = builder.autoCapture;
        this.mAmount = builder.amount;
        this.mCurrency = builder.currency;
        this.mSubject = builder.subject;
        this.mCustomIdentifier = builder.customIdentifier;
        this.mStatementDescriptor = builder.statementDescriptor;
        this.mApplicationFee = builder.applicationFee;
        this.mIncludedTipAmount = builder.includedTipAmount;
        this.mMetadata = builder.metadata;
        this.mTipAdjustable = builder.tipAdjustable;
        this.mWorkflow = builder.workflow;
        // A charge acts on no earlier transaction, so the reference is set to null.
        this.mReferencedTransactionIdentifier = null;
    }

    /**
     * Standalone refund: no referenced transaction, the included tip stays null, auto-capture and
     * tip adjustment stay false, and the workflow is fixed to POS.
     */
    DefaultTransactionParameters(StandaloneRefundBuilder builder) {
        this.mParametersType = Type.REFUND;
        this.mType = builder.type;
        this.mAmount = builder.amount;
        this.mCurrency = builder.currency;
        this.mSubject = builder.subject;
        this.mCustomIdentifier = builder.customIdentifier;
        this.mStatementDescriptor = builder.statementDescriptor;
        this.mApplicationFee = builder.applicationFee;
        this.mMetadata = builder.metadata;
        this.mWorkflow = TransactionWorkflowType.POS;
    }

    /**
     * Capture keeps only the referenced identifier, amount and currency; auto-capture is forced
     * true, the workflow is fixed to POS, and mType, subject and the other optional fields stay
     * null.
     */
    DefaultTransactionParameters(CaptureBuilder builder) {
        this.mParametersType = Type.CAPTURE;
        this.mAutoCapture = true;
        this.mReferencedTransactionIdentifier = builder.transactionIdentifier;
        this.mAmount = builder.amount;
        this.mCurrency = builder.currency;
        this.mWorkflow = TransactionWorkflowType.POS;
    }

    /**
     * Linked refund copies type, amount, currency, subject, custom identifier, workflow and
     * referenced identifier; statement descriptor, application fee, included tip and metadata stay
     * null, and auto-capture stays false.
     */
    DefaultTransactionParameters(RefundBuilder builder) {
        this.mParametersType = Type.REFUND;
        this.mType = builder.type;
        this.mAmount = builder.amount;
        this.mCurrency = builder.currency;
        this.mSubject = builder.subject;
        this.mCustomIdentifier = builder.customIdentifier;
        this.mWorkflow = builder.workflow;
        this.mReferencedTransactionIdentifier = builder.transactionIdentifier;
    }

    /**
     * Tip adjust keeps the referenced identifier, amount and currency, with workflow POS; mType
     * stays null, so getType() returns null for these parameters.
     */
    DefaultTransactionParameters(TipAdjustBuilder builder) {
        this.mParametersType = Type.TIP_ADJUST;
        this.mReferencedTransactionIdentifier = builder.transactionIdentifier;
        this.mAmount = builder.amount;
        this.mCurrency = builder.currency;
        this.mWorkflow = TransactionWorkflowType.POS;
    }

    /**
     * Reads each value through the interface getters, so any TransactionParameters implementation
     * can be copied; a null argument throws NullPointerException at the first getter call.
     */
    public DefaultTransactionParameters(TransactionParameters transactionParameters) {
        this.mType = transactionParameters.getType();
        this.mParametersType = transactionParameters.getParametersType();
        this.mAutoCapture = transactionParameters.isAutoCapture();
        this.mAmount = transactionParameters.getAmount();
        this.mCurrency = transactionParameters.getCurrency();
        this.mSubject = transactionParameters.getSubject();
        this.mCustomIdentifier = transactionParameters.getCustomIdentifier();
        this.mReferencedTransactionIdentifier = transactionParameters.getReferencedTransactionIdentifier();
        this.mStatementDescriptor = transactionParameters.getStatementDescriptor();
        this.mApplicationFee = transactionParameters.getApplicationFee();
        this.mIncludedTipAmount = transactionParameters.getIncludedTipAmount();
        this.mTipAdjustable = transactionParameters.isTipAdjustable();
        this.mWorkflow = transactionParameters.getWorkflow();
        // Metadata is copied into a new HashMap so this object holds its own map; a null map stays
        // null.
        if(transactionParameters.getMetadata() != null) {
            this.mMetadata = new HashMap<>(transactionParameters.getMetadata());
        }
    }

    @Override
    public boolean equals(Object o) {
        // An exact class match is required through getClass(), so a subclass instance never equals
        // a DefaultTransactionParameters, even with identical fields.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DefaultTransactionParameters that = (DefaultTransactionParameters) o;

        if (mAutoCapture != that.mAutoCapture) return false;
        // mParametersType, mCurrency and mType are compared with !=, that is by reference
        // identity.
        if (mParametersType != that.mParametersType) return false;
        // BigDecimal.equals also compares scale, so amounts 10.0 and 10.00 count as different
        // here, and the same holds for the fee and tip fields.
        if (mAmount != null ? !mAmount.equals(that.mAmount) : that.mAmount != null) return false;
        if (mCurrency != that.mCurrency) return false;
        if (mType != that.mType) return false;
        if (mSubject != null ? !mSubject.equals(that.mSubject) : that.mSubject != null)
            return false;
        if (mCustomIdentifier != null ? !mCustomIdentifier.equals(that.mCustomIdentifier) : that.mCustomIdentifier != null)
            return false;
        if (mReferencedTransactionIdentifier != null ? !mReferencedTransactionIdentifier.equals(that.mReferencedTransactionIdentifier) : that.mReferencedTransactionIdentifier != null)
            return false;
        if (mStatementDescriptor != null ? !mStatementDescriptor.equals(that.mStatementDescriptor) : that.mStatementDescriptor != null)
            return false;
        if (mApplicationFee != null ? !mApplicationFee.equals(that.mApplicationFee) : that.mApplicationFee != null)
            return false;
        if (mIncludedTipAmount != null ? !mIncludedTipAmount.equals(that.mIncludedTipAmount) : that.mIncludedTipAmount != null)
            return false;
        if (mWorkflow != null ? !mWorkflow.equals(that.mWorkflow) : that.mWorkflow != null)
            return false;
        if (mTipAdjustable != that.mTipAdjustable) return false;
        // Metadata is compared last; two null maps are equal, but a null map and an empty map are
        // not.
        return mMetadata != null ? mMetadata.equals(that.mMetadata) : that.mMetadata == null;

    }

    @Override
    public BigDecimal getAmount() {
        return mAmount;
    }

    @Override
    public BigDecimal getApplicationFee() {
        return mApplicationFee;
    }

    @Override
    public Currency getCurrency() {
        return mCurrency;
    }

    @Override
    public String getCustomIdentifier() {
        return mCustomIdentifier;
    }

    @Override
    public BigDecimal getIncludedTipAmount() {
        return mIncludedTipAmount;
    }

    /**
     * Get custom key-value-pair metadata.
     *
     * @return custom metadata
     */
    @Override public Map<String, String> getMetadata() {
        return mMetadata;
    }

    @Override
    public Type getParametersType() {
        return mParametersType;
    }

    @Override
    public String getReferencedTransactionIdentifier() {
        return mReferencedTransactionIdentifier;
    }

    @Override
    public String getStatementDescriptor() {
        return mStatementDescriptor;
    }

    @Override
    public String getSubject() {
        return mSubject;
    }

    @Override
    public TransactionType getType() {
        return mType;
    }

    @Override
    public TransactionWorkflowType getWorkflow() {
        return mWorkflow;
    }

    /**
     * Combines the same fourteen fields as equals with the 31-multiplier pattern, where null
     * contributes 0 and true contributes 1; int arithmetic wraps on overflow without error. For
     * example, with every reference field null and only mTipAdjustable true the result is 1, while
     * with only mAutoCapture true it is 31 to the ninth power wrapped to int, since nine more
     * fields follow it.
     */
    @Override
    public int hashCode() {
        int result = mParametersType != null ? mParametersType.hashCode() : 0;
        result = 31 * result + (mAmount != null ? mAmount.hashCode() : 0);
        result = 31 * result + (mCurrency != null ? mCurrency.hashCode() : 0);
        result = 31 * result + (mType != null ? mType.hashCode() : 0);
        result = 31 * result + (mAutoCapture ? 1 : 0);
        result = 31 * result + (mSubject != null ? mSubject.hashCode() : 0);
        result = 31 * result + (mCustomIdentifier != null ? mCustomIdentifier.hashCode() : 0);
        result = 31 * result + (mReferencedTransactionIdentifier != null ? mReferencedTransactionIdentifier.hashCode() : 0);
        result = 31 * result + (mStatementDescriptor != null ? mStatementDescriptor.hashCode() : 0);
        result = 31 * result + (mApplicationFee != null ? mApplicationFee.hashCode() : 0);
        result = 31 * result + (mIncludedTipAmount != null ? mIncludedTipAmount.hashCode() : 0);
        result = 31 * result + (mMetadata != null ? mMetadata.hashCode() : 0);
        result = 31 * result + (mWorkflow != null ? mWorkflow.hashCode() : 0);
        result = 31 * result + (mTipAdjustable ? 1 : 0);
        return result;
    }

    @Override
    public boolean isAutoCapture() {
        return mAutoCapture;
    }

    @Override
    public boolean isTipAdjustable() {
        return mTipAdjustable;
    }

    /**
     * mParametersType, mWorkflow, mAutoCapture and mTipAdjustable have no setter; no setter checks
     * its argument.
     */
    public void setAmount(BigDecimal amount) {
        this.mAmount = amount;
    }

    public void setApplicationFee(BigDecimal applicationFee) {
        this.mApplicationFee = applicationFee;
    }

    public void setCurrency(Currency currency) {
        this.mCurrency = currency;
    }

    public void setCustomIdentifier(String customIdentifier) {
        this.mCustomIdentifier = customIdentifier;
    }

    public void setIncludedTipAmount(BigDecimal includedTipAmount) {
        this.mIncludedTipAmount = includedTipAmount;
    }

    /**
     * Set custom key-value-pair metadata.
     *
     * @param mMetadata custom metadata
     */
    public void setMetadata(Map<String, String> mMetadata) {
        // Stores the given map without copying, so later changes to it show up in this object and
        // in equals and hashCode.
        this.mMetadata = mMetadata;
    }

    public void setReferencedTransactionIdentifier(String referencedTransactionIdentifier) {
        this.mReferencedTransactionIdentifier = referencedTransactionIdentifier;
    }

    public void setStatementDescriptor(String statementDescriptor) {
        this.mStatementDescriptor = statementDescriptor;
    }

    public void setSubject(String subject) {
        this.mSubject = subject;
    }

    /**
     * Changes only the transaction type; mParametersType keeps the value its constructor set.
     */
    public void setType(TransactionType type) {
        this.mType = type;
    }


}
