/*
 * Wraps one DccStatusDetails value. Equals, hashCode and toString all delegate to it and treat
 * null as a valid state.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import io.mpos.transactions.DccStatusDetails;

public class BackendDccStatusDTO {

    private DccStatusDetails statusDetails;

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final BackendDccStatusDTO that = (BackendDccStatusDTO) o;

        return statusDetails != null ? statusDetails.equals(that.statusDetails) : that.statusDetails == null;
    }

    public DccStatusDetails getStatusDetails() {
        return statusDetails;
    }

    /**
     * Returns the hash of the wrapped value, or 0 when it is null. Equal wrappers therefore hash
     * alike as long as DccStatusDetails keeps its own equals and hashCode consistent.
     */
    @Override
    public int hashCode() {
        return statusDetails != null ? statusDetails.hashCode() : 0;
    }

    public void setStatusDetails(DccStatusDetails statusDetails) {
        this.statusDetails = statusDetails;
    }

    @Override
    public String toString() {
        return "BackendDccStatusDTO{" +
                "statusDetails='" + statusDetails + '\'' +
                '}';
    }
}
