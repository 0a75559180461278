/*
 * Gives typed accessors over a string-keyed map under four fixed key names. The map passed in is
 * used directly, so setters write into it and getWrappedData returns it.
 */
package io.mpos.shared.accessories.modules;

import java.util.Map;

/**
 * Map-based wraper to keep key names out of key exchange swap classes. This is
 * a prerequisite for generic map keys in the SDK configuration exchange.
 */

public class AccessoryKeysWrapper {
	private static final String KEY_IKSN = "key_iksn";
	private static final String KEY_PRODUCT_SIGNING = "key_product_signing";
	private static final String KEY_TEMPORARY_KEY_LOADING = "key_temporary_key_loading";
	private static final String KEY_TERMINAL = "key_terminal";
	
	/**
	 * Must be non-null before any getter or setter runs; the constructor does not check, so a null
	 * map throws NullPointerException at first use.
	 */
	Map<String, Object> mData = null;
	
	public AccessoryKeysWrapper(Map<String, Object> data) {
		mData = data;
	}

	public String getIksn() {
		// String.valueOf turns a missing entry into the text "null" rather than a null reference.
		return String.valueOf(mData.get(KEY_IKSN));
	}
	
	public String getProductSigning() {
		return String.valueOf(mData.get(KEY_PRODUCT_SIGNING));
	}
	
	public String getTemporaryKeyLoading() {
		return String.valueOf(mData.get(KEY_TEMPORARY_KEY_LOADING));
	}
	
	public String getTerminal() {
		return String.valueOf(mData.get(KEY_TERMINAL));
	}

	public Map<String, Object> getWrappedData() {
		return mData;
	}

	public void setIksn(String value) {
		mData.put(KEY_IKSN, value);
	}
	
	public void setProductSigning(String value) {
		mData.put(KEY_PRODUCT_SIGNING, value);
	}
	
	public void setTemporaryKeyLoading(String value) {
		mData.put(KEY_TEMPORARY_KEY_LOADING, value);
	}
	
	public void setTerminal(String value) {
		mData.put(KEY_TERMINAL, value);
	}
}
