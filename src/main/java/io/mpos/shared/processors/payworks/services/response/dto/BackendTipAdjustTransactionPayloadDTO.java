/*
 * Holds the new tip amount and its currency for a tip adjustment request. NON_NULL inclusion omits
 * an unset amount or currency from the written JSON instead of sending null.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import java.math.BigDecimal;

/**
 * Body of a tip adjustment: the new tip amount and its currency.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendTipAdjustTransactionPayloadDTO {

    BigDecimal amount;
    String currency;

    public BigDecimal getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
