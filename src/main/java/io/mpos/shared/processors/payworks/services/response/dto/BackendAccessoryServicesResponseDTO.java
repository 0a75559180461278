package io.mpos.shared.processors.payworks.services.response.dto;

import java.util.Map;

/**
 * Top-level response for accessory services: a status string plus a holder with the files and an
 * overall version.
 */
public class BackendAccessoryServicesResponseDTO {

    DataHolder data;
    String status;

    /**
     * @return the data
     */
    public DataHolder getData() {
        return data;
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @param data the data to set
     */
    public void setData(DataHolder data) {
        this.data = data;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public static class DataHolder {

        /**
         * Files are keyed by name in a map. The map may be null when the response carries no
         * files, so callers must check before iterating.
         */
        Map<String, BackendAccessoryFileDTO> files;
        String version;

        /**
         * @return the files
         */
        public Map<String, BackendAccessoryFileDTO> getFiles() {
            return files;
        }

        /**
         * @return the version
         */
        public String getVersion() {
            return version;
        }

        /**
         * @param files the files to set
         */
        public void setFiles(Map<String, BackendAccessoryFileDTO> files) {
            this.files = files;
        }

        /**
         * @param version the version to set
         */
        public void setVersion(String version) {
            this.version = version;
        }
    }
}
