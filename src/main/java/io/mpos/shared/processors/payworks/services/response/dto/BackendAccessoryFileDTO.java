/*
 * Plain mutable holder for five string values, each with a getter and setter pair. It computes,
 * checks or links nothing, so whatever a caller or a deserializer sets is returned unchanged.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

public class BackendAccessoryFileDTO {

    /**
     * The fields are package-private, so code in this package can read or write them without going
     * through the accessors.
     */
    String data;
    String md5;
    String sha256;
    String signature;
    String version;

    public String getData() {
        return data;
    }

    public String getMd5() {
        return md5;
    }

    public String getSha256() {
        return sha256;
    }

    public String getSignature() {
        return signature;
    }

    public String getVersion() {
        return version;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
