/*
 * Holds four strings, aac, arpc, arqc and tc, with value equality over all four. Null fields are
 * omitted when the object is written as JSON.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendPaymentDetailsIccDataDTO {

    String aac;

    String arpc;

    String arqc;

    String tc;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackendPaymentDetailsIccDataDTO that = (BackendPaymentDetailsIccDataDTO) o;

        // Checks run field by field and stop at the first mismatch; two nulls match, but a null
        // against a value does not.
        if (aac != null ? !aac.equals(that.aac) : that.aac != null) return false;
        if (arpc != null ? !arpc.equals(that.arpc) : that.arpc != null) return false;
        if (arqc != null ? !arqc.equals(that.arqc) : that.arqc != null) return false;
        if (tc != null ? !tc.equals(that.tc) : that.tc != null) return false;

        return true;
    }

    public String getAac() {
        return aac;
    }

    public String getArpc() {
        return arpc;
    }

    public String getArqc() {
        return arqc;
    }

    public String getTc() {
        return tc;
    }

    @Override
    public int hashCode() {
        // Folds arqc, arpc, aac and tc in that order, multiplying by 31 at each step. Example:
        // with only tc set, hashing to h, the result is h. With only arqc set, the result is h
        // times 29791, because it passes through three multiplications.
        int result = arqc != null ? arqc.hashCode() : 0;
        result = 31 * result + (arpc != null ? arpc.hashCode() : 0);
        result = 31 * result + (aac != null ? aac.hashCode() : 0);
        result = 31 * result + (tc != null ? tc.hashCode() : 0);
        return result;
    }

    public void setAac(String aac) {
        this.aac = aac;
    }

    public void setArpc(String arpc) {
        this.arpc = arpc;
    }

    public void setArqc(String arqc) {
        this.arqc = arqc;
    }

    public void setTc(String tc) {
        this.tc = tc;
    }

    @Override
    public String toString() {
        return "BackendPaymentDetailsIccDataDTO{" +
                "arqc='" + arqc + '\'' +
                ", arpc='" + arpc + '\'' +
                ", aac='" + aac + '\'' +
                ", tc='" + tc + '\'' +
                '}';
    }
}
