/*
 * Serializes a BackendTransactionDTO without its null fields and wraps the parent's toString in
 * its own label.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A BackendTransactionDTO that is serialized without null fields.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendPreviousTransactionDTO extends BackendTransactionDTO {

    @Override
    public String toString() {
        return "BackendPreviousTransactionDTO: { " + super.toString() + " }";
    }

}
