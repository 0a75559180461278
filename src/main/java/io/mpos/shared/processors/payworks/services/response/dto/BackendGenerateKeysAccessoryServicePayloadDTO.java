/*
 * Holds a key-generation payload: an iksn string plus a nested Certificate holding productSigning,
 * temporaryKeyLoading and terminal strings. Both classes override only toString, and the
 * Certificate version shortens each certificate so log lines stay bounded.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

public class BackendGenerateKeysAccessoryServicePayloadDTO {
    Certificate certificates;
    String iksn;

    public Certificate getCertificates() {
        return certificates;
    }

    public String getIksn() {
        return iksn;
    }

    public void setCertificates(Certificate certificates) {
        this.certificates = certificates;
    }

    public void setIksn(String iksn) {
        this.iksn = iksn;
    }

    @Override
    public String toString() {
        return "BackendGenerateKeysAccessoryServicePayloadDTO{" +
                "certificates=" + certificates +
                ", iksn='" + iksn + '\'' +
                '}';
    }

    public static class Certificate {
        String productSigning;
        String temporaryKeyLoading;
        String terminal;

        public String getProductSigning() {
            return productSigning;
        }

        public String getTemporaryKeyLoading() {
            return temporaryKeyLoading;
        }

        public String getTerminal() {
            return terminal;
        }

        public void setProductSigning(String productSigning) {
            this.productSigning = productSigning;
        }

        public void setTemporaryKeyLoading(String temporaryKeyLoading) {
            this.temporaryKeyLoading = temporaryKeyLoading;
        }

        public void setTerminal(String terminal) {
            this.terminal = terminal;
        }

        @Override
        public String toString() {
            // Each certificate is cut to its first 100 characters and followed by its full length
            // as [#n]; a null or empty value gives an empty string. A 250-character value prints
            // 100 characters and then [#250]. A 40-character value prints all 40 and then [#40],
            // because Math.min keeps substring within bounds.
            String temporaryKeyLoading2 = (temporaryKeyLoading == null || temporaryKeyLoading.length() == 0) ? "" : temporaryKeyLoading.substring(0,Math.min(temporaryKeyLoading.length(), 100)) + "[#"+temporaryKeyLoading.length()+"]";
            String productSigning2 = (productSigning == null || productSigning.length() == 0) ? "" : productSigning.substring(0,Math.min(productSigning.length(), 100)) + "[#"+productSigning.length()+"]";
            String terminal2 = (terminal == null || terminal.length() == 0) ? "" : terminal.substring(0,Math.min(terminal.length(), 100)) + "[#"+terminal.length()+"]";

            // The output order is productSigning, terminal, temporaryKeyLoading, which differs
            // from the order in which the shortened strings are built.
            return "Certificate{" +
                    "productSigning='" + productSigning2 + '\'' +
                    ", terminal='" + terminal2 + '\'' +
                    ", temporaryKeyLoading='" + temporaryKeyLoading2 + '\'' +
                    '}';
        }
    }
}
