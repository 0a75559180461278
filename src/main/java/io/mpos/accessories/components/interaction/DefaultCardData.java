package io.mpos.accessories.components.interaction;

/**
 * Card data as the accessory returns it: encrypted, with the key serial number to decrypt it, and the masked card number.
 */
public class DefaultCardData implements CardData {

    /**
     * All three are fixed at construction and returned as they are.
     */
    private final String sred;
    private final String ksn;
    private final String maskedPan;

    /**
     * @param sred      the encrypted card data
     * @param ksn       the key serial number the data was encrypted with
     * @param maskedPan the card number with all but a few digits masked
     */
    public DefaultCardData(String sred, String ksn, String maskedPan) {
        this.sred = sred;
        this.ksn = ksn;
        this.maskedPan = maskedPan;
    }

    /**
     * Pass together with getKsn, which names the key for this data.
     */
    public String getSred() {
        return sred;
    }

    public String getKsn() {
        return ksn;
    }

    public String getMaskedPan() {
        return maskedPan;
    }

}
