package io.mpos.shared.processors.payworks.services.response.dto;

/**
 * Body of a request that sends a transaction's customer receipt to the given recipient.
 */
public class BackendSendReceiptServicePayloadDTO {

    String recipient;

    /**
     * No setter, so the recipient is fixed once built and sent as given.
     */
    public BackendSendReceiptServicePayloadDTO(String recipient) {
        this.recipient = recipient;
    }

    public String getRecipient() {
        return recipient;
    }
}
