/*
 * Holds one scanned barcode as a string. createEmpty gives a non-null placeholder instance.
 */
package io.mpos.accessories.components.barcode;

public class BarcodeDetails {

    private String barcode;

    public BarcodeDetails(String barcode) {
        this.barcode = barcode;
    }

    public String getBarcode() {
        return this.barcode;
    }

    public static BarcodeDetails createEmpty() {
        return new BarcodeDetails("");
    }
}
