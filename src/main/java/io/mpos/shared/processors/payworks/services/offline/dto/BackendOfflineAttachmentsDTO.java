/*
 * Holds the optional signature attachment of an offline transaction; it stays null until set.
 */
package io.mpos.shared.processors.payworks.services.offline.dto;

/**
 * Attachments of an offline transaction.
 */
public class BackendOfflineAttachmentsDTO {

    BackendOfflineSignatureDTO signature;

    public BackendOfflineSignatureDTO getSignature() {
        return signature;
    }

    public void setSignature(BackendOfflineSignatureDTO signature) {
        this.signature = signature;
    }
}
