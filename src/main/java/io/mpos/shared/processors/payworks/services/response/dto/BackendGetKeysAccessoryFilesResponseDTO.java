/*
 * Holds the accessory files as a map from a string key to BackendAccessoryFileDTO; the map
 * reference passed to setFiles is stored and returned as is.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import java.util.Map;

public class BackendGetKeysAccessoryFilesResponseDTO {

    private Map<String, BackendAccessoryFileDTO> files;

    public Map<String, BackendAccessoryFileDTO> getFiles() {
        return files;
    }

    public void setFiles(Map<String, BackendAccessoryFileDTO> files) {
        this.files = files;
    }
}
