package io.mpos.specs.bertlv;

import io.mpos.specs.helper.ByteHelper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Used for GROUPING TLV objects.
 * <p/>
 * This object is COMPOSITE. May have several sons, which may also be composite. (Or may be primitive.)
 * <p/>
 * To create a new Constructed TLV object, it needs a 'Tag'. This should not be one of the tag numbers that has a specific
 * solution. Best is if this is for a tag number that is in one of the ranges that is dedicated as
 * "to be used for internal purposes".
 * <p/>
 * - make all 'grouping' tags be from the class CLASS_BITS_APPLICATION or CLASS_BITS_PRIVATE
 * - make all 'grouping' tags have a tag number higher than 15.
 */
public class ConstructedTlv extends TlvObject {
	
	/**
	 * Children in insertion order; serialize and equals both depend on this order. The list
	 * returned by getItems is this same list, so changes made through it bypass cache
	 * invalidation.
	 */
	protected ArrayList<TlvObject> items = new ArrayList<>();

	/**
	 * Used during DESERIALIZATION. Tag data is already available.
	 */
	public ConstructedTlv(byte[] tagBytes) {
		if (tagBytes == null) {
			throw new IllegalArgumentException("The tagBytes must not be null.");
		}
		if (tagBytes.length < 1) {
			throw new IllegalArgumentException("The tagBytes must have length >= 1.");
		}
		this.tagBytes = tagBytes;
	}

	/**
	 * Used for SERIALIZATION.
	 */
	public ConstructedTlv(byte cla, int tagNumber) {
		// Only the upper bound is checked; a negative cla passes and buildTagBytes keeps just its
		// low two bits.
		if (cla > CLASS_BITS_PRIVATE) {
			throw new IllegalArgumentException("CLA must be 0x00, 0x01, 0x02 or 0x03.");
		}
		// Called after the field initializers, so isConstructed inside buildTagBytes already sees
		// this subclass and sets the constructed bit.
		this.tagBytes = super.buildTagBytes(cla, tagNumber);
	}

	public ConstructedTlv() {
		super();
	}

	/**
	 * Reads children until exactly len content bytes are consumed. A child that runs past the end
	 * leaves the position beyond the limit and ends the loop without error. A child result of null
	 * (trailing zero padding) adds nothing.
	 */
	static TlvObject deserialize(byte[] tagBytes, int len, ByteBuffer buffer) {
		// make this for the items that are part of this constructed tlv.
		ConstructedTlv returnCT = new ConstructedTlv(tagBytes);
		int posAtBeginningOfContent = buffer.position();
		// as long as there are still bytes available that were indicated by the length
		while (buffer.position() < posAtBeginningOfContent + len) {
			TlvObject so = TlvObject.deserialize(buffer);
			if (so != null) {
				returnCT.addItem(so);
			}
		}
		return returnCT;
	}

	/**
	 * Add a child node to this.
	 * <p/>
	 * ! Invalidates the last created serialization.
	 */
	public void addItem(TlvObject item) {
		// The cache covers this object only; adding items to a child that was already serialized
		// does not clear this parent's cache.
		if (cacheSerialization != null) {
			// have a cache, but our content is about to be changed.
			// we invalidate the cache, because we do not recalc the cache in eager fashion. (But in part lazy.)
			cacheSerialization = null;
		}
		if (item != null) {
			items.add(item);
		}
	}

	/**
	 * FUNCTION: Add an array of child nodes to this.
	 * <p/>
	 * ! Invalidates the last created serialization.
	 */
	public void addItems(TlvObject... items) {
		if (cacheSerialization != null) {
			// have a cache, but our content is about to be changed.
			// we invalidate the cache, because we do not recalc the cache in eager fashion. (But in part lazy.)
			cacheSerialization = null;
		}
		for (TlvObject tlvObject : items) {
			if (tlvObject != null) {
				this.items.add(tlvObject);
			}
		}
	}
	
	/**
	 * Unlike the other add methods, null entries are copied into the list as they are, and
	 * serialize would then fail on them.
	 */
	public void addItems(Collection<TlvObject> items) {
		if (cacheSerialization != null) {
			// have a cache, but our content is about to be changed.
			// we invalidate the cache, because we do not recalc the cache in eager fashion. (But in part lazy.)
			cacheSerialization = null;
		}
		this.items.addAll(items);
	}

	/**
	 * Serializes every child to measure it, which also fills each child's own cache.
	 */
	protected int getLen() {
		int len_of_items = 0;
		for (TlvObject so : this.items) {
			len_of_items += so.serialize().length;
		}
		return len_of_items;
	}

	@Override
	public byte[] serialize() {
		// The cache is returned as the same array, not a copy, so callers must not modify it.
		if (cacheSerialization != null) {
			return cacheSerialization;
		}

		// first let the items (= content of this constructed tlv) be handled.
		ByteBuffer bbContent = ByteBuffer.allocate(getLen());
		for (TlvObject so : this.items) {
			bbContent.put(so.serialize());
		}
		byte[] bytesContent = bbContent.array();

		// calc & build the bytes for the length.
		byte[] lenBytes = super.buildLenBytes(bytesContent.length);
		// all tag and len bytes
		ByteBuffer bbTagAndLenAndContent = ByteBuffer.allocate(tagBytes.length + lenBytes.length + bytesContent.length);
		bbTagAndLenAndContent.put(tagBytes);
		bbTagAndLenAndContent.put(lenBytes);
		bbTagAndLenAndContent.put(bytesContent);

		cacheSerialization = bbTagAndLenAndContent.array();
		return cacheSerialization;
	}

	public ArrayList<TlvObject> getItems() {
		return items;
	}

	/**
	 * Returns a COPY of the item list. The items contained within are linked directly to the objects.
	 * @deprecated
	 */
	@Deprecated
	public ArrayList<TlvObject> getFlatCopyOfItems() {
		// Shallow copy: the list is new but shares its child objects.
		return (ArrayList<TlvObject>) this.items.clone();
	}

	@Override
	public String toString() {
		String itemsString = "none";
		if (items != null && items.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (TlvObject tlvObject : items) {
				sb.append(tlvObject.toString()).append(", ");
			}
			itemsString = sb.toString();
		}
		return "ConstructedTlv"
				+ "{tagBytes="
				+ ByteHelper.toHexString(getTagBytes()) + ", cacheSerialization="
				+ ByteHelper.toHexString(cacheSerialization) +
				", items=[" + itemsString + "\n"
				+ "]}";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		ConstructedTlv that = (ConstructedTlv) o;

		// Children are compared with their own equals, so the comparison also depends on which
		// children hold a cached serialization.
		if (items != null ? !items.equals(that.items) : that.items != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (items != null ? items.hashCode() : 0);
		return result;
	}
}
