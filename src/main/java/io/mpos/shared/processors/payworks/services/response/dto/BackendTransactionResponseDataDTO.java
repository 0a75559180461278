/*
 * Holds the data part of a transaction service response as a plain bean with a getter and setter
 * per part, so a JSON mapper can fill it property by property. It has no inclusion rule and no
 * checks, so any part missing from the response stays null and callers must test each getter
 * before use.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import java.util.List;

/**
 * Data of a transaction service answer: the session identifier, the transaction, DCC options
 * and the merchant configuration (whitelisted readers, processing options).
 */
public class BackendTransactionResponseDataDTO {

    String identifier;
    BackendTransactionDTO transaction;
    BackendDccOptionsDTO dccOptions;
    /**
     * Stays null when the response has no list, which is not the same as an empty list; code
     * reading it has to handle both cases.
     */
    List<BackendWhiteListReaderDTO> whiteListReaders;
    BackendProcessingOptionsDTO processingOptions;

    public BackendDccOptionsDTO getDccOptions() {
        return dccOptions;
    }

    public String getIdentifier() {
        return identifier;
    }

    public BackendProcessingOptionsDTO getProcessingOptions() {
        return processingOptions;
    }

    public BackendTransactionDTO getTransaction() {
        return transaction;
    }

    public List<BackendWhiteListReaderDTO> getWhiteListReaders() {
        return whiteListReaders;
    }

    public void setDccOptions(BackendDccOptionsDTO dccOptions) {
        this.dccOptions = dccOptions;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setProcessingOptions(BackendProcessingOptionsDTO processingOptions) {
        this.processingOptions = processingOptions;
    }

    public void setTransaction(BackendTransactionDTO transaction) {
        this.transaction = transaction;
    }

    public void setWhiteListReaders(List<BackendWhiteListReaderDTO> whiteListReaders) {
        this.whiteListReaders = whiteListReaders;
    }
}
