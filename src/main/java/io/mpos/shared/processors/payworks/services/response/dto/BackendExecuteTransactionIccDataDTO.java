/*
 * Holds the three chip cryptogram strings arqc, tc and aac, and any of them may be null. equals
 * and hashCode cover all three in the order arqc, tc, aac, so equal objects always hash alike. The
 * class overrides no toString, so it prints in Object's default class-name-and-hash form when a
 * parent DTO is logged.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

public class BackendExecuteTransactionIccDataDTO {

    private String arqc;
    private String tc;
    private String aac;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackendExecuteTransactionIccDataDTO that = (BackendExecuteTransactionIccDataDTO) o;

        if (arqc != null ? !arqc.equals(that.arqc) : that.arqc != null) return false;
        if (tc != null ? !tc.equals(that.tc) : that.tc != null) return false;
        return aac != null ? aac.equals(that.aac) : that.aac == null;
    }

    public String getAac() {
        return aac;
    }

    public String getArqc() {
        return arqc;
    }

    public String getTc() {
        return tc;
    }

    /**
     * Example: only tc set to "A" gives 0, then 31 * 0 + 65 = 65, then 31 * 65 + 0 = 2015.
     */
    @Override
    public int hashCode() {
        int result = arqc != null ? arqc.hashCode() : 0;
        result = 31 * result + (tc != null ? tc.hashCode() : 0);
        result = 31 * result + (aac != null ? aac.hashCode() : 0);
        return result;
    }

    public void setAac(String aac) {
        this.aac = aac;
    }

    public void setArqc(String arqc) {
        this.arqc = arqc;
    }

    public void setTc(String tc) {
        this.tc = tc;
    }
}
