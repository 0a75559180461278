/*
 * Pairs a required version string with a map of accessory files keyed by string; the reader
 * details use it for firmware, software and configuration requirements.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import java.util.Map;

public class BackendWhiteListReaderRequiredEntitiesDTO {

    Map<String, BackendAccessoryFileDTO> files;
    String version;

    public Map<String, BackendAccessoryFileDTO> getFiles() {
        return files;
    }

    public String getVersion() {
        return version;
    }

    public void setFiles(Map<String, BackendAccessoryFileDTO> files) {
        this.files = files;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
