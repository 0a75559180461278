/*
 * Holds the full state of one payment transaction: amount, currency, type, status, identifiers,
 * nested detail objects, receipts and the workflow callbacks that drive it. The constructor fills
 * every nested detail with an empty default, so callers can read or merge into them without null
 * checks. Updates arrive in two ways: through the setters one field at a time, or through
 * mergeWithTransaction, which overlays the non-null values of another transaction and merges
 * nested details in place. State changes made through propagateStateChange are also posted on the
 * shared event bus. Equality and hashing depend only on the identifier.
 */
package io.mpos.shared.transactions;

import io.mpos.accessories.AccessoryDetails;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.receipts.impl.ClearingDetailsImpl;
import io.mpos.receipts.impl.EmvTransactionData;
import io.mpos.workflow.WorkflowAbort;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.provider.Provider;
import io.mpos.shared.accessories.DefaultAccessoryDetails;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.providercomponent.TransactionStateChangedBusEvent;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.DefaultPaymentDetailsFactory;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.workflows.WorkflowInteraction;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagAuthorisationResponseCode;
import io.mpos.specs.helper.EnDecodeHelper;
import io.mpos.transactions.CardDetails;
import io.mpos.transactions.Currency;
import io.mpos.transactions.DccDetails;
import io.mpos.transactions.DefaultTransactionDetails;
import io.mpos.transactions.ProcessingDetails;
import io.mpos.transactions.RefundDetails;
import io.mpos.transactions.ShopperDetails;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionDetails;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionVerificationResult;
import io.mpos.transactions.TransactionVerificationResults;
import io.mpos.transactions.receipts.ClearingDetails;
import io.mpos.transactions.receipts.Receipt;

import java.math.BigDecimal;

public class DefaultTransaction implements Transaction {

    /**
     * Log tag passed to Log.t by the identification check below.
     */
    private static final String TAG = "Transaction";

    // authorisation response code meaning "honor with identification"
    private static final byte[] HONOR_WITH_IDENTIFICATION_CODE = EnDecodeHelper.toHex("30:38");

    // transaction callbacks
    private WorkflowInteraction mWorkflowInteraction;
    /**
     * Abort handle for the running workflow; while it is null, canBeAborted reports false, and so
     * does every state-change event posted in the meantime.
     */
    private WorkflowAbort mWorkflowAbort;

    // sdk
    private String mSdkUniqueIdentifier;
    /**
     * Flags object created once per instance in the constructor; no setter replaces it and the
     * merge never touches it.
     */
    private TransactionFlags mFlags;

    // mpos specific
    private AbstractPaymentAccessory mAccessory;
    /**
     * Earlier transaction linked to this one; the merge takes it over only when the other side has
     * one, and toString prints it in full.
     */
    private DefaultTransaction mPreviousTransaction;
    /**
     * Stays false until setUnableToGoOnline is called; the merge never copies it.
     */
    private boolean mUnableToGoOnline = false;

    private BigDecimal mAmount;
    private Currency mCurrency;
    private String mSubject;
    private String mStatementDescriptor;
    private TransactionType mType;
    /**
     * Starts as UNKNOWN and is kept apart from mType; neither the merge nor any other method here
     * changes it apart from its setter.
     */
    private TransactionType mInternalTypeOverride;
    private TransactionMode mMode;
    private boolean mAutoCapture;
    private TransactionState mState;
    private TransactionStatus mStatus;
    private DefaultTransactionStatusDetails mStatusDetails;
    private MposError mError;
    private String mSessionIdentifier;
    private String mIdentifier;
    private String mGroupIdentifier;
    private String mReferencedTransactionIdentifier;
    private String mCustomIdentifier;
    /**
     * Zero means not yet set; the merge only takes timestamps greater than zero, so a zero never
     * overwrites a known value.
     */
    private long mCreatedTimestamp;
    private boolean mCaptured;
    private TransactionDetails mDetails;
    private PaymentDetails mPaymentDetails;
    private EmvTransactionData mReceiptDetails;
    private ProcessingDetails mProcessingDetails;
    private RefundDetails mRefundDetails;
    private ClearingDetails mClearingDetails;
    private CardDetails mCardDetails;
    private ShopperDetails mShopperDetails;
    private DccDetails mDccDetails;
    private TransactionVerificationResults mTransactionVerificationResults;
    private Receipt mMerchantReceipt;
    private Receipt mCustomerReceipt;

    private TransactionExecuteRoute mExecuteRoute;
    private Provider mProvider;
    private AccessoryDetails mAccessoryDetails;
    private String mConfigurationToken;

    /**
     * Sets defaults rather than nulls: status INITIALIZED, mode ONLINE, auto-capture on, execute
     * route INTERNAL, and an empty default object for each nested detail. mState,
     * mSessionIdentifier, mGroupIdentifier and the receipts stay null until set or merged. A new
     * random UUID is drawn for mSdkUniqueIdentifier on every instance, and equals never looks at
     * it.
     */
    public DefaultTransaction(BigDecimal amount, Currency currency, TransactionType type) {
        mAmount = amount;
        mCurrency = currency;
        mStatus = TransactionStatus.INITIALIZED;
        mMode = TransactionMode.ONLINE;
        mStatusDetails = new DefaultTransactionStatusDetails();

        mType = type;
        mInternalTypeOverride = TransactionType.UNKNOWN;
        mAutoCapture = true;
        mIdentifier = null;
        mCustomIdentifier = null;
        mStatementDescriptor = null;
        mCreatedTimestamp = 0;

        mDetails = new DefaultTransactionDetails();
        mReceiptDetails = new DefaultReceiptDetails();
        mProcessingDetails = new DefaultProcessingDetails();
        // Payment details start with the UNKNOWN scheme, so isCustomerIdentificationRequired
        // returns false until merged details supply an ICC source and a MASTERCARD scheme.
        mPaymentDetails = new DefaultPaymentDetailsFactory().createPaymentDetails(PaymentDetailsScheme.UNKNOWN);
        mRefundDetails = new DefaultRefundDetails();
        mClearingDetails = new ClearingDetailsImpl();
        mCardDetails = new DefaultCardDetails();
        mShopperDetails = new DefaultShopperDetails();
        mExecuteRoute = TransactionExecuteRoute.INTERNAL;

        mDccDetails = new DefaultDccDetails();
        mAccessoryDetails = new DefaultAccessoryDetails(null, null, null, null);
        mTransactionVerificationResults = new DefaultTransactionVerificationResults(TransactionVerificationResult.UNKNOWN, TransactionVerificationResult.UNKNOWN, TransactionVerificationResult.UNKNOWN);
        mError = null;
        mSdkUniqueIdentifier = Helper.createRandomUUID();
        mFlags = new TransactionFlags();
    }

    /**
     * This method checks if the transaction currently in-progress can be aborted, or not enough
     * information is currently available.
     *
     * @return {@code true} if the transaction can be aborted.
     */
    @Override
    public boolean canBeAborted() {
        // Both calls read the same field, so the null check guards the second call; with no abort
        // handle set the result is false and no workflow is asked.
        return getWorkflowAbort() != null && getWorkflowAbort().canBeAborted();
    }

    /**
     * Compares the identifier only, so every other field, amounts and status included, is ignored.
     * Two transactions that both lack an identifier count as equal, because the null branch only
     * fails when exactly one side has an identifier. The instanceof test also accepts subclasses.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DefaultTransaction)) {
            return false;
        }
        DefaultTransaction that = (DefaultTransaction) o;
        if (mIdentifier != null) {
            if (!mIdentifier.equals(that.mIdentifier)) {
                return false;
            }
        } else if (that.mIdentifier != null) {
            return false;
        }
        return true;
    }

    /**
     * Returns the accessory instance used to execute the transaction.
     *
     * @return The accessory instance.
     */
    public AbstractPaymentAccessory getAccessory() {
        return mAccessory;
    }

    @Override
    public AccessoryDetails getAccessoryDetails() {
        return mAccessoryDetails;
    }

    /**
     * Returns the information about the transaction amount.
     *
     * @return The transaction amount.
     */
    @Override
    public BigDecimal getAmount() {
        return mAmount;
    }

    @Override
    public CardDetails getCardDetails() {
        return mCardDetails;
    }

    @Override
    public ClearingDetails getClearingDetails() {
        return mClearingDetails;
    }

    public String getConfigurationToken() {
        return mConfigurationToken;
    }

    @Override
    public long getCreatedTimestamp() {
        return mCreatedTimestamp;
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
    public Receipt getCustomerReceipt() {
        return mCustomerReceipt;
    }

    @Override
    public DccDetails getDccDetails() {
        return mDccDetails;
    }

    @Override
    public TransactionDetails getDetails() {
        return mDetails;
    }

    /**
     * Builds an error on first read when none has been set, using the developer description of the
     * status details, and stores it in mError. From then on that stored error is returned even if
     * the status details change, unless setError replaces it. It returns null only when both
     * mError and mStatusDetails are null.
     */
    @Override
    public MposError getError() {
        if (mError == null && mStatusDetails != null) {
            mError = new DefaultMposError(ErrorType.TRANSACTION_ERROR, mStatusDetails.getDeveloperDescription());
        }
        return mError;
    }

    public TransactionExecuteRoute getExecuteRoute() {
        return mExecuteRoute;
    }

    public TransactionFlags getFlags() {
        return mFlags;
    }

    @Override
    public String getGroupIdentifier() {
        return mGroupIdentifier;
    }

    /**
     * Returns a unique identifier of the transaction.
     *
     * @return The transaction identifier, {@code null} if none set.
     */
    @Override
    public String getIdentifier() {
        return mIdentifier;
    }

    public TransactionType getInternalTypeOverride() {
        return mInternalTypeOverride;
    }

    @Override
    public Receipt getMerchantReceipt() {
        return mMerchantReceipt;
    }

    @Override
    public TransactionMode getMode() {
        return mMode;
    }

    @Override
    public PaymentDetails getPaymentDetails() {
        return mPaymentDetails;
    }

    public DefaultTransaction getPreviousTransaction() {
        return mPreviousTransaction;
    }

    /**
     * Returns the processing details of the transaction.
     *
     * @return The processing details of the transaction.
     */
    @Override
    public ProcessingDetails getProcessingDetails() {
        return mProcessingDetails;
    }

    public Provider getProvider() {
        return mProvider;
    }

    public EmvTransactionData getReceiptDetails() {
        return mReceiptDetails;
    }

    @Override
    public String getReferencedTransactionIdentifier() {
        return mReferencedTransactionIdentifier;
    }

    /**
     * Returns the refund details of the transaction.
     *
     * @return The refund details of the transaction.
     */
    @Override
    public RefundDetails getRefundDetails() {
        return mRefundDetails;
    }

    @Override
    public String getSessionIdentifier() {
        return mSessionIdentifier;
    }

    @Override
    public ShopperDetails getShopperDetails() {
        return mShopperDetails;
    }

    @Override
    public TransactionState getState() {
        return mState;
    }

    @Override
    public String getStatementDescriptor() {
        return mStatementDescriptor;
    }

    @Override
    public TransactionStatus getStatus() {
        return mStatus;
    }

    @Override
    public DefaultTransactionStatusDetails getStatusDetails() {
        return mStatusDetails;
    }

    @Override
    public String getSubject() {
        return mSubject;
    }

    /**
     * Returns the transaction type.
     *
     * @return The transaction type.
     */
    @Override
    public TransactionType getType() {
        return mType;
    }

    @Override
    public TransactionVerificationResults getVerificationResults() {
        return mTransactionVerificationResults;
    }

    public WorkflowAbort getWorkflowAbort() {
        return mWorkflowAbort;
    }

    /**
     * Returns the workflow interaction object set for this transaction.
     *
     * @return The workflow interaction object.
     */
    public WorkflowInteraction getWorkflowInteraction() {
        return mWorkflowInteraction;
    }

    /**
     * Kept in line with equals: the identifier's hash, or 0 when the identifier is null, so all
     * transactions without an identifier share a bucket.
     */
    @Override
    public int hashCode() {
        if (mIdentifier != null) {
            return mIdentifier.hashCode();
        } else {
            return 0;
        }
    }

    public boolean isAutoCapture() {
        return mAutoCapture;
    }

    @Override
    public boolean isCaptured() {
        return mCaptured;
    }

    /**
     * Returns if customer identification is required for the transaction.
     *
     * @return if customer identification is required or not.
     */
    public boolean isCustomerIdentificationRequired() {
        // Only ICC-read cards are checked; swiped, contactless or unknown sources return false
        // before the card data is parsed.
        if (!(getPaymentDetails().getSource() == PaymentDetailsSource.ICC)) {
            Log.t(TAG, "no identification required, not a ICC transaction");
            return false;
        }
        if (getPaymentDetails().getScheme() != PaymentDetailsScheme.MASTERCARD) {
            Log.t(TAG, "no identification required, not mastercard");
            return false;
        }

        // Assumes the payment details are a DefaultPaymentDetails, the type created in the
        // constructor; any other implementation set through setPaymentDetails fails this cast.
        PaymentDetailsIccWrapper pdiw = new PaymentDetailsIccWrapper((DefaultPaymentDetails) getPaymentDetails());
        // Walks the top-level TLV objects of the ARPC data. Constructed objects are skipped
        // without being searched, so only a primitive authorisation response code tag at this
        // level is seen.
        for (TlvObject tlvObject : pdiw.getDataArpc()) {
            if (tlvObject instanceof PrimitiveTlv) {
                final PrimitiveTlv tlv = (PrimitiveTlv) tlvObject;
                if (tlv.hasThisTag(TagAuthorisationResponseCode.TAG_BYTES)) {
                    byte[] actualArc = TagAuthorisationResponseCode.wrap(tlv).getValue();
                    Log.t(TAG, "comparing: actualArc=" + EnDecodeHelper.fromHex(actualArc)
                            +
                            " with honorArc=" + EnDecodeHelper.fromHex(HONOR_WITH_IDENTIFICATION_CODE));

                    // Compares the string forms from EnDecodeHelper.fromHex, so matching byte
                    // content counts as equal even though the arrays are different objects. The
                    // first matching tag settles the answer either way, and later tags are not
                    // read.
                    if (EnDecodeHelper.fromHex(actualArc)
                            .equals(EnDecodeHelper.fromHex(HONOR_WITH_IDENTIFICATION_CODE))) {
                        Log.t(TAG, "identification required");
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
        // Reached when the ARPC data holds no top-level authorisation response code, for example
        // before an online response has been received.
        return false;
    }

    /**
     * Returns if device could not go online.
     *
     * @return if online processing was not performed.
     */
    public boolean isUnableToGoOnline() {
        return mUnableToGoOnline;
    }

    /**
     * Overlays another transaction onto this one. The argument is cast to DefaultTransaction, so
     * any other Transaction implementation throws ClassCastException. Scalars and references are
     * copied only when the other side has a value, so a sparse update never erases what is already
     * known. Captured and auto-capture are the exceptions and are always copied. State, error,
     * workflow callbacks, accessory, provider, flags, execute route and verification results are
     * left as they are.
     */
    public void mergeWithTransaction(Transaction transaction) {
        DefaultTransaction defaultTransaction = (DefaultTransaction) transaction;
        if (defaultTransaction.getConfigurationToken() != null) {
            mConfigurationToken = defaultTransaction.getConfigurationToken();
        }
        if (transaction.getMode() != null) {
            mMode = transaction.getMode();
        }
        if (transaction.getSessionIdentifier() != null) {
            mSessionIdentifier = transaction.getSessionIdentifier();
        }

        if (transaction.getIdentifier() != null) {
            mIdentifier = transaction.getIdentifier();
        }
        // BigDecimal.equals compares scale as well as value, so a zero written as 0.0 is skipped
        // while a zero such as new BigDecimal("0") or 0.00 differs in scale and still replaces the
        // amount.
        if (transaction.getAmount() != null && !transaction.getAmount().equals(new BigDecimal("0.0"))) {
            mAmount = transaction.getAmount();
        }
        if (transaction.getGroupIdentifier() != null) {
            mGroupIdentifier = transaction.getGroupIdentifier();
        }
        if (transaction.getReferencedTransactionIdentifier() != null) {
            mReferencedTransactionIdentifier = transaction.getReferencedTransactionIdentifier();
        }
        if (transaction.getCurrency() != null) {
            mCurrency = transaction.getCurrency();
        }
        if (transaction.getCreatedTimestamp() > 0) {
            mCreatedTimestamp = transaction.getCreatedTimestamp();
        }

        // Copied without a guard because a boolean has no unset value; a merge with false clears a
        // capture flag set earlier.
        mCaptured = transaction.isCaptured();

        if (transaction.getStatus() != null) {
            mStatus = transaction.getStatus();
        }
        if (transaction.getType() != null) {
            mType = transaction.getType();
        }
        mAutoCapture = defaultTransaction.isAutoCapture();
        if (transaction.getCustomIdentifier() != null) {
            mCustomIdentifier = transaction.getCustomIdentifier();
        }
        if (transaction.getSubject() != null) {
            mSubject = transaction.getSubject();
        }
        if (transaction.getStatementDescriptor() != null) {
            mStatementDescriptor = transaction.getStatementDescriptor();
        }

        // The nested details are merged into the objects already held instead of being replaced,
        // so references that other code holds to them stay valid. Each merge casts the held object
        // to its default implementation, which the constructor provides but the interface-typed
        // setters do not enforce.
        if (transaction.getPaymentDetails() != null) {
            ((DefaultPaymentDetails) mPaymentDetails).mergeWithPaymentDetails(transaction.getPaymentDetails());
        }

        // Runs after the session identifier has been merged above, so the flag passed here already
        // reflects a session identifier that came with this update.
        if (transaction.getProcessingDetails() != null) {
            ((DefaultProcessingDetails) mProcessingDetails)
                    .mergeWithProcessingDetails(transaction.getProcessingDetails(), mSessionIdentifier != null);
        }

        if (transaction.getClearingDetails() != null) {
            ((ClearingDetailsImpl) mClearingDetails).copyFrom(transaction.getClearingDetails());
        }

        if (transaction.getCardDetails() != null) {
            ((DefaultCardDetails) mCardDetails).mergeWithCardDetails(transaction.getCardDetails());
        }

        if (transaction.getShopperDetails() != null) {
            ((DefaultShopperDetails) mShopperDetails).mergeWithShopperDetails(transaction.getShopperDetails());
        }

        if (transaction.getDccDetails() != null) {
            ((DefaultDccDetails) mDccDetails).mergeWithDccDetails(transaction.getDccDetails());
        }

        if (defaultTransaction.getReceiptDetails() != null) {
            ((DefaultReceiptDetails) mReceiptDetails).mergeWithReceiptDetails(defaultTransaction.getReceiptDetails());
        }

        // Called on mStatusDetails without a null check, so it relies on the constructor's default
        // or a non-null value from setStatusDetails.
        if (transaction.getStatusDetails() != null) {
            mStatusDetails.mergeWithStatusDetails(transaction.getStatusDetails());
        }

        if (transaction.getRefundDetails() != null) {
            ((DefaultRefundDetails) mRefundDetails).mergeWithRefundDetails(transaction.getRefundDetails());
        }

        if (defaultTransaction.getPreviousTransaction() != null) {
            mPreviousTransaction = defaultTransaction.getPreviousTransaction();
        }
        if (transaction.getMerchantReceipt() != null) {
            mMerchantReceipt = transaction.getMerchantReceipt();
        }

        if (transaction.getCustomerReceipt() != null) {
            mCustomerReceipt = transaction.getCustomerReceipt();
        }

        if (transaction.getDetails() != null) {
            ((DefaultTransactionDetails) mDetails).mergeWithTransactionDetails(transaction.getDetails());
        }

        // The incoming accessory details are cast to DefaultAccessoryDetails, the same type the
        // constructor and setAccessory store locally.
        if (transaction.getAccessoryDetails() != null) {
            ((DefaultAccessoryDetails) mAccessoryDetails)
                    .mergeWithAccessoryDetails((DefaultAccessoryDetails) transaction.getAccessoryDetails());
        }
    }

    /**
     * Sets the state before posting, so bus subscribers that read getState on the posted
     * transaction see the new value. The abort flag in the event is evaluated at this moment and
     * is not updated if the workflow abort handle changes later.
     */
    public void propagateStateChange(TransactionState transactionState) {
        setState(transactionState);
        BusProvider.getInstance().post(new TransactionStateChangedBusEvent(this, transactionState, canBeAborted()));
    }

    /**
     * Sets the accessory used to execute the transaction and takes over its accessory details.
     * @param accessory The accessory used to execute the transaction.
     */
    public void setAccessory(AbstractPaymentAccessory accessory) {
        // Passing null clears the accessory but keeps the accessory details taken earlier, so the
        // last known device data stays readable.
        mAccessory = accessory;
        if (accessory != null) {
            // Copies the accessory's details into a new object, so later changes to the
            // accessory's own details are not seen through this transaction.
            mAccessoryDetails = new DefaultAccessoryDetails(accessory.getAccessoryDetails());
        }
    }

    public void setAccessoryDetails(AccessoryDetails accessoryDetails) {
        mAccessoryDetails = accessoryDetails;
    }

    public void setAmount(BigDecimal amount) {
        mAmount = amount;
    }

    public void setAutoCapture(boolean autoCapture) {
        mAutoCapture = autoCapture;
    }

    public void setCaptured(boolean captured) {
        mCaptured = captured;
    }

    public void setCardDetails(CardDetails cardDetails) {
        mCardDetails = cardDetails;
    }

    public void setClearingDetails(ClearingDetails clearingDetails) {
        mClearingDetails = clearingDetails;
    }

    public void setConfigurationToken(String configurationToken) {
        mConfigurationToken = configurationToken;
    }

    public void setCreatedTimestamp(long createdTimestamp) {
        mCreatedTimestamp = createdTimestamp;
    }

    public void setCustomIdentifier(String customIdentifier) {
        mCustomIdentifier = customIdentifier;
    }

    public void setCustomerReceipt(Receipt customerReceipt) {
        mCustomerReceipt = customerReceipt;
    }

    public void setDccDetails(DccDetails dccDetails) {
        mDccDetails = dccDetails;
    }

    public void setDetails(TransactionDetails details) {
        mDetails = details;
    }

    /**
     * Setting an error here takes precedence over the one that getError would otherwise derive
     * from the status details; setting null lets getError derive a new one on its next call.
     */
    public void setError(MposError error) {
        mError = error;
    }

    public void setExecuteRoute(TransactionExecuteRoute executeRoute) {
        mExecuteRoute = executeRoute;
    }

    public void setGroupIdentifier(String groupIdentifier) {
        mGroupIdentifier = groupIdentifier;
    }

    /**
     * Sets a string identifier for the transaction.
     * @param identifier The identifier string.
     */
    public void setIdentifier(String identifier) {
        // Changing the identifier changes equals and hashCode, so a transaction stored in a
        // hash-based collection has to be removed before this call and added again afterwards.
        mIdentifier = identifier;
    }

    public void setInternalTypeOverride(TransactionType internalTypeOverride) {
        mInternalTypeOverride = internalTypeOverride;
    }

    public void setMerchantReceipt(Receipt merchantReceipt) {
        mMerchantReceipt = merchantReceipt;
    }

    public void setMode(TransactionMode mode) {
        mMode = mode;
    }

    public void setPaymentDetails(PaymentDetails paymentDetails) {
        mPaymentDetails = paymentDetails;
    }

    public void setPreviousTransaction(DefaultTransaction previousTransaction) {
        mPreviousTransaction = previousTransaction;
    }

    /**
     * Sets the processing details of the transaction.
     * @param processingDetails The processing details of the transaction.
     */
    public void setProcessingDetails(ProcessingDetails processingDetails) {
        mProcessingDetails = processingDetails;
    }

    public void setProvider(Provider provider) {
        mProvider = provider;
    }

    public void setReceiptDetails(EmvTransactionData receiptDetails) {
        mReceiptDetails = receiptDetails;
    }

    public void setReferencedTransactionIdentifier(String referencedTransactionIdentifier) {
        mReferencedTransactionIdentifier = referencedTransactionIdentifier;
    }

    /**
     * Sets the refund details of the transaction.
     * @param refundDetails The refund details.
     */
    public void setRefundDetails(RefundDetails refundDetails) {
        mRefundDetails = refundDetails;
    }

    public void setSessionIdentifier(String sessionIdentifier) {
        mSessionIdentifier = sessionIdentifier;
    }

    public void setShopperDetails(ShopperDetails shopperDetails) {
        mShopperDetails = shopperDetails;
    }

    public void setState(TransactionState transactionState) {
        mState = transactionState;
    }

    /**
     * Internal method to set the statement descriptor.
     * @param statementDescriptor The statement descriptor.
     */
    public void setStatementDescriptor(String statementDescriptor) {
        mStatementDescriptor = statementDescriptor;
    }

    public void setStatus(TransactionStatus transactionStatus) {
        mStatus = transactionStatus;
    }

    /**
     * Replaces the object that mergeWithTransaction merges into and getError reads; null makes
     * getError return only an error set explicitly and makes a later merge with status details
     * throw.
     */
    public void setStatusDetails(DefaultTransactionStatusDetails statusDetails) {
        mStatusDetails = statusDetails;
    }

    /**
     * Sets the subject information about the transaction.
     * @param subject The transaction subject information.
     */
    public void setSubject(String subject) {
        mSubject = subject;
    }

    public void setUnableToGoOnline(boolean unableToGoOnline) {
        mUnableToGoOnline = unableToGoOnline;
    }

    public void setVerificationResults(TransactionVerificationResults transactionVerificationResults) {
        mTransactionVerificationResults = transactionVerificationResults;
    }

    public void setWorkflowAbort(WorkflowAbort workflowAbort) {
        mWorkflowAbort = workflowAbort;
    }

    public void setWorkflowInteraction(WorkflowInteraction workflowInteraction) {
        mWorkflowInteraction = workflowInteraction;
    }

    /**
     * Lists every field, callbacks and flags included. The previous transaction is printed through
     * its own toString, so a chain of linked transactions is printed in full, one inside the next.
     */
    @Override
    public String toString() {
        return "DefaultTransaction{" +
                "mAmount=" + mAmount +
                ", mCurrency=" + mCurrency +
                ", mSubject='" + mSubject + '\'' +
                ", mStatementDescriptor='" + mStatementDescriptor + '\'' +
                ", mType=" + mType +
                ", mMode=" + mMode +
                ", mInternalTypeOverride=" + mInternalTypeOverride +
                ", mAutoCapture=" + mAutoCapture +
                ", mState=" + mState +
                ", mStatus=" + mStatus +
                ", mStatusDetails=" + mStatusDetails +
                ", mError=" + mError +
                ", mSessionIdentifier='" + mSessionIdentifier + '\'' +
                ", mIdentifier='" + mIdentifier + '\'' +
                ", mGroupIdentifier='" + mGroupIdentifier + '\'' +
                ", mReferencedTransactionIdentifier='" + mReferencedTransactionIdentifier + '\'' +
                ", mCustomIdentifier='" + mCustomIdentifier + '\'' +
                ", mCreatedTimestamp=" + mCreatedTimestamp +
                ", mCaptured=" + mCaptured +
                ", mDetails=" + mDetails +
                ", mPaymentDetails=" + mPaymentDetails +
                ", mReceiptDetails=" + mReceiptDetails +
                ", mProcessingDetails=" + mProcessingDetails +
                ", mRefundDetails=" + mRefundDetails +
                ", mClearingDetails=" + mClearingDetails +
                ", mCardDetails=" + mCardDetails +
                ", mShopperDetails=" + mShopperDetails +
                ", mDccDetails=" + mDccDetails +
                ", mVerificationResultDetails=" + mTransactionVerificationResults +
                ", mMerchantReceipt=" + mMerchantReceipt +
                ", mCustomerReceipt=" + mCustomerReceipt +
                ", mExecuteRoute=" + mExecuteRoute +
                ", mProvider=" + mProvider +
                ", mAccessoryDetails=" + mAccessoryDetails +
                ", mConfigurationToken='" + mConfigurationToken + '\'' +
                ", mWorkflowInteraction=" + mWorkflowInteraction +
                ", mWorkflowAbort=" + mWorkflowAbort +
                ", mSdkUniqueIdentifier='" + mSdkUniqueIdentifier + '\'' +
                ", mFlags=" + mFlags +
                ", mAccessory=" + mAccessory +
                ", mPreviousTransaction=" + mPreviousTransaction +
                ", mUnableToGoOnline=" + mUnableToGoOnline +
                '}';
    }
}
