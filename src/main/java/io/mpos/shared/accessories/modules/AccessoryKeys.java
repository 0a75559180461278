/*
 * Plain mutable holder of key material: a list of key files, an HSM public key, and for each of
 * SRED and PIN an IKSN string, a key, a terminal management key and its signature. Every field
 * starts null and is set only through its setter, and no getter or setter checks or copies its
 * argument.
 */
package io.mpos.shared.accessories.modules;

import java.util.List;

/**
 * Wireformat object to send and retrieve accessory keys.
 */

public class AccessoryKeys {
	/**
	 * Null until setKeyFiles is called; getKeyFiles returns the same list that was set.
	 */
	private List<AccessoryFile> mKeyFiles;
	private String mHsmPublicKey;
	private String mSredIksn;
	/**
	 * Setters store the caller's array and getters return that same array, so a caller that
	 * changes or clears it afterwards changes what this object holds; the same holds for every
	 * byte[] field here.
	 */
	private byte[] mSredKey;
	private String mPinIksn;
	private byte[] mPinKey;
    private byte[] mSredTerminalManagementKey;
    private byte[] mSredTerminalManagementSignature;
    private byte[] mPinTerminalManagementKey;
    private byte[] mPinTerminalManagementSignature;
	
	public String getHsmPublicKey() {
		return mHsmPublicKey;
	}
	
	public List<AccessoryFile> getKeyFiles() {
		return mKeyFiles;
	}
	
	public String getPinIksn() {
		return mPinIksn;
	}
	
	public byte[] getPinKey() {
		return mPinKey;
	}

	public byte[] getPinTerminalManagementKey() {
		return mPinTerminalManagementKey;
	}

	public byte[] getPinTerminalManagementSignature() {
		return mPinTerminalManagementSignature;
	}

	public String getSredIksn() {
		return mSredIksn;
	}
	
	public byte[] getSredKey() {
		return mSredKey;
	}

	public byte[] getSredTerminalManagementKey() {
		return mSredTerminalManagementKey;
	}

	public byte[] getSredTerminalManagementSignature() {
		return mSredTerminalManagementSignature;
	}

	public void setHsmPublicKey(String hsmPublicKey) {
		this.mHsmPublicKey = hsmPublicKey;
	}

	public void setKeyFiles(List<AccessoryFile> keyFiles) {
		this.mKeyFiles = keyFiles;
	}

	public void setPinIksn(String pinIksn) {
		this.mPinIksn = pinIksn;
	}

	public void setPinKey(byte[] pinKey) {
		this.mPinKey = pinKey;
	}

	public void setPinTerminalManagementKey(byte[] pinTerminalManagementKey) {
		this.mPinTerminalManagementKey = pinTerminalManagementKey;
	}

	public void setPinTerminalManagementSignature(byte[] pinTerminalManagementSignature) {
		this.mPinTerminalManagementSignature = pinTerminalManagementSignature;
	}

	public void setSredIksn(String sredIksn) {
		this.mSredIksn = sredIksn;
	}

	public void setSredKey(byte[] sredKey) {
		this.mSredKey = sredKey;
	}

	public void setSredTerminalManagementKey(byte[] sredTerminalManagementKey) {
		this.mSredTerminalManagementKey = sredTerminalManagementKey;
	}

	public void setSredTerminalManagementSignature(byte[] sredTerminalManagementSignature) {
		this.mSredTerminalManagementSignature = sredTerminalManagementSignature;
	}
}
