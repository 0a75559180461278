/*
 * Holds the device settings returned as JSON, with Gson mapping each key in the @SerializedName
 * annotations onto a public field. The object carries the registration id, payment options and
 * store address, and callers read the fields directly.
 */
package com.payment.fahrerapp;

import com.google.gson.annotations.SerializedName;

public class AppDeviceResult {
    @SerializedName("regId")
    public String regId;
    @SerializedName("ecEnabled")
    public boolean ecEnabled;
    @SerializedName("sumupAffiliateKey")
    public String sumupAffiliateKey;
    @SerializedName("payworksMerchantId")
    public String payworksMerchantId;
    @SerializedName("payworksMerchantSecret")
    public String payworksMerchantSecret;
    @SerializedName("payworksMode")
    public String payworksMode;
    /**
     * The JSON key "storeEmail" fills the field merchantEmail, so renaming either side alone would
     * break the mapping.
     */
    @SerializedName("storeEmail")
    public String merchantEmail;
    @SerializedName("storeStreet")
    public String storeStreet;
    @SerializedName("storeZipcity")
    public String storeZipcity;
    @SerializedName("isEmployeeAppDevice")
    public boolean isEmployeeAppDevice;

    /**
     * Copies each argument into the field of the same position without checks, so null strings
     * stay null.
     */
    public AppDeviceResult(String regId, boolean ecEnabled, String sumupAffiliateKey, String payworksMerchantId, String payworksMerchantSecret, String payworksMode, String merchantEmail, String storeStreet, String storeZipcity, boolean isEmployeeAppDevice) {
        this.regId = regId;
        this.ecEnabled = ecEnabled;
        this.sumupAffiliateKey = sumupAffiliateKey;
        this.payworksMerchantId = payworksMerchantId;
        this.payworksMerchantSecret = payworksMerchantSecret;
        this.payworksMode = payworksMode;
        this.merchantEmail = merchantEmail;
        this.storeStreet = storeStreet;
        this.storeZipcity = storeZipcity;
        this.isEmployeeAppDevice = isEmployeeAppDevice;
    }
}
