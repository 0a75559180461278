/*
 * Leaf TLV node that holds a raw value byte array under a tag. It is built either from tag bytes
 * already parsed by TlvObject.deserialize or from a class and tag number. serialize writes tag,
 * BER length and value, then caches that array in cacheSerialization.
 */
package io.mpos.specs.bertlv;

import io.mpos.specs.helper.ByteHelper;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class PrimitiveTlv extends TlvObject {

	protected byte[] value = null;

	/**
	 * Used during DESERIALIZATION. Tag data is already available.
	 */
	public PrimitiveTlv(byte[] tagBytes, byte[] value) {
		// Only null is rejected. An empty value is allowed and serializes with a single 0x00
		// length byte.
		if (value == null) {
			throw new IllegalArgumentException("The value must not be null.");
		}
		if (tagBytes == null) {
			throw new IllegalArgumentException("The tagBytes must not be null.");
		}
		if (tagBytes.length < 1) {
			throw new IllegalArgumentException("The tagBytes must have length >= 1.");
		}
		this.tagBytes = tagBytes;
		this.value = value;
	}

	/**
	 * Used for SERIALIZATION.
	 */
	public PrimitiveTlv(byte cla, int tagNumber, byte[] value) {
		if (value == null) {
			throw new IllegalArgumentException("The value must not be null.");
		}
		// The class fills only the top two bits of the first tag byte, so values above 3 are
		// refused.
		if (cla > CLASS_BITS_PRIVATE) {
			throw new IllegalArgumentException("CLA must be 0x00, 0x01, 0x02 or 0x03.");
		}
		// buildTagBytes asks isConstructed(), which is false here, so bit 0x20 stays clear.
		this.tagBytes = super.buildTagBytes(cla, tagNumber);
		this.value = value;
	}

	static TlvObject deserialize(byte[] tagBytes, int len, ByteBuffer buffer) {
		byte[] value = new byte[len];
		// This reads exactly len bytes and advances the buffer. The caller has already checked len
		// against the remaining bytes.
		buffer.get(value);
		PrimitiveTlv returnPT = new PrimitiveTlv(tagBytes, value);
		return returnPT;
	}

	@Override
	protected int getLen() {
		return value.length;
	}

	public byte[] getValue() {
		return value;
	}

	@Override
	public byte[] serialize() {
		// Once built, the cached array is returned unchanged, and nothing in this class clears it.
		if (cacheSerialization != null) {
			return cacheSerialization;
		}
		// For example, a 200-byte value gives length bytes 0x81 0xC8. With a one-byte tag that
		// makes 203 bytes in all.
		byte[] lenBytes = super.buildLenBytes(value.length);
		ByteBuffer bb = ByteBuffer.allocate(tagBytes.length + lenBytes.length + value.length);
		bb.put(tagBytes);
		bb.put(lenBytes);
		bb.put(value);
		cacheSerialization = bb.array();
		return cacheSerialization;
	}

	@Override
	public String toString() {
		// The value shows up only inside cacheSerialization, which is absent until serialize has
		// run.
		return "PrimitiveTlv" + "{tagBytes=" + ByteHelper.toHexString(getTagBytes()) + ", cacheSerialization=" + ByteHelper.toHexString(cacheSerialization) + "}";
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		PrimitiveTlv that = (PrimitiveTlv) o;

		// Arrays.equals compares contents rather than references.
		if (!Arrays.equals(value, that.value)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (value != null ? Arrays.hashCode(value) : 0);
		return result;
	}
}
