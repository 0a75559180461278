/*
 * Exposes processing data as getters: extra information map, identifier, session identifier,
 * timestamp.
 */
package io.mpos.transactions;

import java.util.Map;

public interface ProcessingDetails {
    Map<String, Object> getAdditionalInformation();

    String getIdentifier();

    String getSessionIdentifier();

    String getTimestamp();
}
