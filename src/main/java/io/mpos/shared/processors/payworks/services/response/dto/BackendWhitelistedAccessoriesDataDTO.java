/*
 * Data part of the whitelisted-accessories response: processing options plus the list of
 * whitelisted readers, each carrying its own details.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import java.util.List;

public class BackendWhitelistedAccessoriesDataDTO {
    private BackendProcessingOptionsDTO processingOptions;
    private List<BackendWhiteListReaderDTO> whitelistReaders;

    public BackendProcessingOptionsDTO getProcessingOptions() {
        return processingOptions;
    }

    /**
     * Returns the stored list itself, not a copy, and it stays null until setWhitelistReaders is
     * called.
     */
    public List<BackendWhiteListReaderDTO> getWhitelistReaders() {
        return whitelistReaders;
    }

    public void setProcessingOptions(BackendProcessingOptionsDTO processingOptions) {
        this.processingOptions = processingOptions;
    }

    public void setWhitelistReaders(List<BackendWhiteListReaderDTO> whitelistReaders) {
        this.whitelistReaders = whitelistReaders;
    }
}
