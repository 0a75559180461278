/*
 * Carries the card reader's serial number, type and configuration strings. The NON_NULL rule makes
 * Jackson leave out any of the three that is unset when writing JSON, so an object with only
 * serialNumber serialises to a single key. equals, hashCode and toString use the fields in the
 * same order.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendExecuteTransactionReaderDataDTO {

    private String serialNumber;
    private String type;
    private String configuration;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass check means only exact instances of this class can be equal, and null
        // returns false.
        if (o == null || getClass() != o.getClass()) return false;

        BackendExecuteTransactionReaderDataDTO that = (BackendExecuteTransactionReaderDataDTO) o;

        if (serialNumber != null ? !serialNumber.equals(that.serialNumber) : that.serialNumber != null) return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        return configuration != null ? configuration.equals(that.configuration) : that.configuration == null;
    }

    public String getConfiguration() {
        return configuration;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getType() {
        return type;
    }

    /**
     * Example: serialNumber "A" with the others null gives 65, then 31 * 65 = 2015, then 31 * 2015
     * = 62465.
     */
    @Override
    public int hashCode() {
        int result = serialNumber != null ? serialNumber.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (configuration != null ? configuration.hashCode() : 0);
        return result;
    }

    public void setConfiguration(String configuration) {
        this.configuration = configuration;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * All three values print in single quotes, so an unset field appears as 'null'.
     */
    @Override
    public String toString() {
        return "BackendExecuteTransactionReaderDataDTO{" +
                "serialNumber='" + serialNumber + '\'' +
                ", type='" + type + '\'' +
                ", configuration='" + configuration + '\'' +
                '}';
    }
}
