/*
 * Identifies an accessory to provision by model and serial number, with value equality over both.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

public class BackendProvisionAccessoryPayloadDTO {
    private String model;
    private String serialNo;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackendProvisionAccessoryPayloadDTO that = (BackendProvisionAccessoryPayloadDTO) o;

        if (model != null ? !model.equals(that.model) : that.model != null) return false;
        // The double negation returns true only when serialNo also matches, with two nulls
        // counting as equal.
        return !(serialNo != null ? !serialNo.equals(that.serialNo) : that.serialNo != null);

    }

    public String getModel() {
        return model;
    }

    public String getSerialNo() {
        return serialNo;
    }

    @Override
    public int hashCode() {
        // Example: a model hashing to m and a serialNo hashing to s give 31 m + s; both null give
        // 0.
        int result = model != null ? model.hashCode() : 0;
        result = 31 * result + (serialNo != null ? serialNo.hashCode() : 0);
        return result;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
}
