/*
 * Holds the extra amounts and metadata of a transaction: application fee, included tip, a string
 * map of metadata and the tip adjustment status and flag. NON_NULL inclusion leaves unset fields
 * out of the written JSON.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import java.math.BigDecimal;
import java.util.Map;

/**
 * Additional amounts and metadata of a transaction.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendTransactionDetailsDTO {

    BigDecimal applicationFee;
    BigDecimal includedTipAmount;
    /**
     * Keys and values are both strings, so numeric or nested metadata must arrive as text to fit
     * this type.
     */
    Map<String, String> metadata;
    String tipAdjustStatus;
    /**
     * A Boolean wrapper rather than a primitive, so it has three states. Null means not set and is
     * omitted from the written JSON, while true and false are written as given.
     */
    Boolean tipAdjustable;

    public BigDecimal getApplicationFee() {
        return applicationFee;
    }

    public BigDecimal getIncludedTipAmount() {
        return includedTipAmount;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public String getTipAdjustStatus() {
        return tipAdjustStatus;
    }

    public Boolean getTipAdjustable() {
        return tipAdjustable;
    }

    public void setApplicationFee(BigDecimal applicationFee) {
        this.applicationFee = applicationFee;
    }

    public void setIncludedTipAmount(BigDecimal includedTipAmount) {
        this.includedTipAmount = includedTipAmount;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    public void setTipAdjustStatus(String tipAdjustStatus) {
        this.tipAdjustStatus = tipAdjustStatus;
    }

    public void setTipAdjustable(Boolean tipAdjustable) {
        this.tipAdjustable = tipAdjustable;
    }
}
