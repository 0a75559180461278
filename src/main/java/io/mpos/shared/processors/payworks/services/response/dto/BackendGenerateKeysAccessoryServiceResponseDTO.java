/*
 * Models the key-generation reply as nested mutable beans: a status string and a Data object
 * holding an hsmPublicKey string and two KeyIksn entries, pin and sred. Each KeyIksn carries its
 * own iksn, a key string and a terminalManagement KeySignature, which pairs a key with a
 * signature. None of the classes overrides equals, hashCode or toString, so instances compare by
 * identity.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

public class BackendGenerateKeysAccessoryServiceResponseDTO {

    Data data;
    String status;

    public Data getData() {
        return data;
    }

    public String getStatus() {
        return status;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public static class Data {
        KeyIksn pin;
        KeyIksn sred;
        String hsmPublicKey;

        public String getHsmPublicKey() {
            return hsmPublicKey;
        }

        public KeyIksn getPin() {
            return pin;
        }

        public KeyIksn getSred() {
            return sred;
        }

        public void setHsmPublicKey(String hsmPublicKey) {
            this.hsmPublicKey = hsmPublicKey;
        }

        public void setPin(KeyIksn pin) {
            this.pin = pin;
        }

        public void setSred(KeyIksn sred) {
            this.sred = sred;
        }
    }

    /**
     * In the classes shown, this type appears only as the terminalManagement value of KeyIksn.
     */
    public static class KeySignature {
        String key;
        String signature;

        public String getKey() {
            return key;
        }

        public String getSignature() {
            return signature;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }
    }

    /**
     * The setters take final parameters, which only stops reassignment inside each method and
     * changes nothing for callers.
     */
    public static class KeyIksn {
        String iksn;
        KeySignature terminalManagement;
        String key;

        public String getIksn() {
            return iksn;
        }

        public String getKey() {
            return key;
        }

        public KeySignature getTerminalManagement() {
            return terminalManagement;
        }

        public void setIksn(final String iksn) {
            this.iksn = iksn;
        }

        public void setKey(final String key) {
            this.key = key;
        }

        public void setTerminalManagement(final KeySignature terminalManagement) {
            this.terminalManagement = terminalManagement;
        }
    }
}
