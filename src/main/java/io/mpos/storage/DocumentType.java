/*
 * Maps each supported DTO class to the name of the database its documents live in; lookups go from
 * class to type through fromDtoClass.
 */
package io.mpos.storage;

import io.mpos.shared.offline.dto.LocalConfigurationDto;
import io.mpos.shared.offline.dto.LocalOfflineTransactionDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendMetricsDTO;

public enum DocumentType {
    TRANSACTION("transaction", LocalOfflineTransactionDTO.class),
    CONFIGURATION("configuration", LocalConfigurationDto.class),
    METRICS("metrics", BackendMetricsDTO.class);

    private String name;
    private Class dtoClass;

    DocumentType(String name, Class dtoClass) {
        this.name = name;
        this.dtoClass = dtoClass;
    }

    /**
     * Used as the database name for documents of this type.
     */
    public String getName() {
        return name;
    }

    public Class getDtoClass() {
        return dtoClass;
    }

    /**
     * Linear scan with equals, so only the exact class matches, not a subclass; an unlisted class
     * returns null.
     */
    public static DocumentType fromDtoClass(Class dtoClass) {
        for (DocumentType type: DocumentType.values()) {
            if (type.getDtoClass().equals(dtoClass)) {
                return type;
            }
        }

        return null;
    }
}
