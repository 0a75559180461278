/*
 * Holds four strings (name, version, hash and signature) that are set once by the constructor and
 * read back through getters. Equality and hashing both use all four fields and treat null as its
 * own value, so the two stay consistent.
 */
package io.mpos.shared.workflows.accessory;

public class ConfigurationItem {

	private final String mName;
	private final String mVersion;
	private final String mHash;
	private final String mSignature;
	
	public ConfigurationItem(String name, String version, String hash, String signature) {
		super();
		this.mName = name;
		this.mVersion = version;
		this.mHash = hash;
		this.mSignature = signature;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null) {
			return false;
		}
		if (!(o instanceof ConfigurationItem)) {
			return false;
		}
		// Each field is compared null-safely: two nulls match, a null never matches a non-null value.
		if (mName == null ? ((ConfigurationItem) o).mName != null : !mName.equals(((ConfigurationItem) o).mName)) {
			return false;
		}
		if (mVersion == null ? ((ConfigurationItem) o).mVersion != null : !mVersion.equals(((ConfigurationItem) o).mVersion)) {
			return false;
		}
		if (mHash == null ? ((ConfigurationItem) o).mHash != null : !mHash.equals(((ConfigurationItem) o).mHash)) {
			return false;
		}
		if (mSignature == null ? ((ConfigurationItem) o).mSignature != null : !mSignature.equals(((ConfigurationItem) o).mSignature)) {
			return false;
		}
		return true;
	}
	
	public String getHash() {
		return mHash;
	}

	public String getName() {
		return mName;
	}

	public String getSignature() {
		return mSignature;
	}

	public String getVersion() {
		return mVersion;
	}

	@Override
	public int hashCode() {
		// The hash starts at 5 and multiplies by 89 before adding each field. For example, with
		// all fields null the result is 5·89⁴ = 313711205. Hashing the signature before the hash
		// field is harmless, because equals checks the same four fields.
		int hash = 5;
		hash = 89 * hash + (this.mName != null ? this.mName.hashCode() : 0);
		hash = 89 * hash + (this.mVersion != null ? this.mVersion.hashCode() : 0);
		hash = 89 * hash + (this.mSignature != null ? this.mSignature.hashCode() : 0);
		hash = 89 * hash + (this.mHash != null ? this.mHash.hashCode() : 0);
		return hash;
	}

	@Override
	public String toString() {
		// Null fields are printed as the text "null" by string concatenation.
		return "ConfigurationItem{" + "mName=" + mName + ", mVersion=" + mVersion + ", mHash=" + mHash + ", mSignature=" + mSignature + '}';
	}
}
