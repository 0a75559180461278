/*
 * Holds one mutable set of processing options: a primary and a secondary permission, an integer
 * limit, a customer verification method and an amount. It also declares the nested enums that name
 * features, accessory behaviors, permissions and verification methods. ProcessingOptionsContainer
 * stores instances per source, or per scheme and source, and reads their status and verification
 * method to answer queries.
 */
package io.mpos.processing;

import java.math.BigDecimal;

public final class ProcessingOptions {

    /**
     * Features that can be enabled.
     */
    public static enum Feature {
        TIPPING, READ_LOYALTY_CARD, OFFLINE_TRANSACTION_PROCESSING
    }

    /**
     * Accessory-specific behaviors.
     */
    public static enum AccessoryBehavior {
        NFC_ENABLE_REQUIRES_INTERACTION, NFC_DISABLE_USE_OF_INTERFACE_SWITCH_INSTEAD_OF_TRY_OTHER_CARD, QUICK_CHIP, US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_MERCHANT, US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_SHOPPER
    }

    /**
     * Allowed or Blocked status of a given context.
     */
    public static enum Permission {
        /**
         * Only ALLOWED passes the container's isSupported and isSourceAllowed checks; every other
         * value counts as refused.
         */
        ALLOWED, BLOCKED
    }

    /**
     * Customer verification methods.
     */
    public static enum CvmType {
        /**
         * DEFAULT is the value that ProcessingOptionsContainer.usesDefaultCvm tests for.
         */
        NONE, SIGNATURE, PIN, DEFAULT
    }

    /**
     * The container's checks read only status; secondaryStatus, limit and amount are only stored
     * and returned here.
     */
    protected Permission status;
    protected Permission secondaryStatus;
    protected int limit;
    protected CvmType cvm;
    protected BigDecimal amount;


    /**
     * Starts with both statuses ALLOWED, limit 0, DEFAULT verification and a zero amount.
     */
    public ProcessingOptions() {
        status = Permission.ALLOWED;
        secondaryStatus = Permission.ALLOWED;
        limit = 0;
        cvm = CvmType.DEFAULT;
        amount = BigDecimal.ZERO;
    }

    public ProcessingOptions.Permission getStatus() {
        return status;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setCvm(CvmType cvm) {
        this.cvm = cvm;
    }

    public void setStatus(Permission status) {
        this.status = status;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Permission getSecondaryStatus() {
        return secondaryStatus;
    }

    public void setSecondaryStatus(Permission status) {
        this.secondaryStatus = status;
    }

    public int getLimit() {
        return limit;
    }

    public CvmType getCvm() {
        return cvm;
    }

    public BigDecimal getAmount() {
        return amount;
    }
}
