package io.mpos.specs.bertlv;

import io.mpos.specs.helper.TagHierarchyHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class TLVHelper {

	/**
	 * This is meant to be called only with valid input. (An incomplete amount of bytes leads to failure.)
	 * Use ONLY with 'flat' Tlv objects.
	 * As soon as no further object can be read, the current list will be returned.
	 *
	 * @param rawData
	 * @return may return an array with length 0 if there is no valid data in the rawData.
	 */
	public static TlvObject[] deserializeFlatTlvObjects(byte[] rawData) {
		// Null gives null, while an empty array throws from the deserialize loop, because do-while
		// runs once before checking remaining.
		if (rawData == null) {
			return null;
		}
		// first feed the serialized data into the deserializer.
		List<TlvObject> tlvObjects = new LinkedList<>();
		ByteBuffer bb = ByteBuffer.wrap(rawData);
		// Trailing zero bytes are skipped by deserialize, which returns null for them, so only
		// real objects are added.
		do {
			TlvObject tlvObject = TlvObject.deserialize(bb);
			if (tlvObject != null) {
				tlvObjects.add(tlvObject);
			}
		} while (bb.remaining() > 0);
		return tlvObjects.toArray(new TlvObject[]{});
	}

	/**
	 * Depth-first search for the first object (the given one or one of its descendants) that matches the tag.
	 *
	 * @return the matching object or null.
	 */
	private static TlvObject findFirstInternal(byte[] tag, TlvObject tlvObject) {
		if (tlvObject == null) {
			return null;
		}
		if (tag == null) {
			return null;
		}
		// A match on the node itself wins before any children are visited, so a constructed node
		// matching the tag hides matching descendants.
		if (TagHierarchyHelper.doesMatch(tag, tlvObject)) {
			return tlvObject;
		}
		if (tlvObject instanceof ConstructedTlv) {
			for (TlvObject child : ((ConstructedTlv) tlvObject).getItems()) {
				TlvObject found = findFirstInternal(tag, child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
	
	/**
	 * Searches the given array for the tag.
	 *
	 * @param tag         the tag to search for.
	 * @param tlvObjects  the tlv objects array to search in.
	 * @return the top level object that matches the tag or contains a matching object. May be a primitive or
	 * constructed object.
	 */
	public static TlvObject findFirstItemInArray(byte[] tag, TlvObject[] tlvObjects) {
		if (tlvObjects == null) {
			return null;
		}
		for (TlvObject tlvObject : tlvObjects) {
			// top level, non-hierarchy is a one-element array
			if (TagHierarchyHelper.doesMatch(tag, tlvObject)) {
				return tlvObject;
			} else if (!tlvObject.isPrimitive() && tlvObject.isConstructed()) {
				if (TLVHelper.findFirstInternal(tag, tlvObject) != null) {
					return tlvObject;
				}
			}
		}
		return null;
	}

	/**
	 * List variant of {@link #findFirstPrimitiveItemInArray(byte[], TlvObject[])}.
	 *
	 * @param tag        the tag to search for.
	 * @param tlvObjects the tlv objects to search in.
	 * @return the first primitive element that matches the tag or null.
	 */
	public static PrimitiveTlv findFirstPrimitiveItemInArray(byte[] tag, List<TlvObject> tlvObjects) {
		// A null list throws here instead of returning null like the array version.
		return TLVHelper.findFirstPrimitiveItemInArray(tag, tlvObjects.toArray(new TlvObject[tlvObjects.size()]));
	}

	/**
	 * Depth-first search for the first primitive element that matches the tag.
	 *
	 * @param tag        the tag to search for.
	 * @param tlvObjects The array of {@link TlvObject}.
	 * @return the first primitive element that matches the tag or null if there is no primitive object matching the
	 * given tag. The latter may be the case where the tag is a constructed item or a tag that does not exist.
	 */
	public static PrimitiveTlv findFirstPrimitiveItemInArray(byte[] tag, TlvObject[] tlvObjects) {
		if (tlvObjects == null) {
			return null;
		}
		for (TlvObject tlvObject : tlvObjects) {
			// top level, non-hierarchy is a one-element array
			if (tlvObject.isPrimitive()) {
				if (TagHierarchyHelper.doesMatch(tag, tlvObject)) {
					// found it. It is a primitive item.
					return (PrimitiveTlv) tlvObject;
				}
			} else if (tlvObject.isConstructed()) {
				// A constructed top-level match stops the whole search with null, even if a later
				// top-level entry holds a primitive with this tag.
				if (TagHierarchyHelper.doesMatch(tag, tlvObject)) {
					// found it. But it is a constructed object, so nothing to return.
					return null;
				}
				TlvObject fired = TLVHelper.findFirstInternal(tag, tlvObject);
				// A constructed descendant that matches first also stops the search in this
				// subtree; later top-level entries are still checked.
				if (fired != null && fired.isPrimitive()) {
					return (PrimitiveTlv) fired;
				}
			}
		}
		return null;
	}

	/**
	 * This creates a new array that contains all elements of existingElements, plus newElement.
	 * The existing Array is not altered during this method.
	 * @param existingElements the start value with all elements that should be found within the new array.
	 * @param newElement the element to be added to the new array.
	 * @return the new array.
	 */
	public static TlvObject[] getExtendedWithTlvObject(TlvObject[] existingElements, TlvObject newElement) {
		// Throws on a null existingElements; newElement may be null and is stored as given.
		TlvObject[] returnArray = new TlvObject[existingElements.length + 1];
		System.arraycopy(existingElements, 0, returnArray, 0, existingElements.length);
		returnArray[returnArray.length - 1] = newElement;
		return returnArray;
	}
	
	/**
	 * Performs a pretty print of the given objects into the supplied StringBuilder.
	 * @param sb the StringBuilder externally supplied.
	 * @param tlvObjects the objects to print.
	 */
	public static void internalPrettyPrint(StringBuilder sb, TlvObject[] tlvObjects) {
		if (tlvObjects == null) {
			sb.append("<null>");
			return;
		}
		if (tlvObjects.length == 0) {
			sb.append("<empty>");
			return;
		}
		sb.append('{');
		for (int i = 0; i < tlvObjects.length; i++) {
			TlvObject tlvObject = tlvObjects[i];
			// add a ',' in front if not first one.
			if (i > 0) {
				sb.append(", ");
			}
			// Elements of any other type, including null, add nothing, yet the separator before
			// them is still written.
			if (tlvObject instanceof PrimitiveTlv) {
				sb.append(tlvObject.toString());
			}
			if (tlvObject instanceof ConstructedTlv) {
				sb.append(tlvObject.toString());
			}
		}
		sb.append('}');
	}

	public static boolean isTlvNotNullAndContainsValue(PrimitiveTlv tlvObject) {
		if (tlvObject == null) {
			return false;
		}
		if (tlvObject.getValue() == null) {
			return false;
		}
		// An empty value counts as absent, the same as null.
		return (tlvObject.getValue().length != 0);
	}

	/**
	 * This method can be used whenever it is required to give an overview of the structure of a particular {@link TlvObject} object.
	 * @param tlvObjects
	 * @return a string of all objects that reflects the structure.
	 */
	public static String prettyPrint(TlvObject[] tlvObjects) {
		StringBuilder sb = new StringBuilder();
		TLVHelper.internalPrettyPrint(sb, tlvObjects);
		return sb.toString();
	}
	
	/**
	 * Use ONLY with 'flat' Tlv objects.
	 *
	 * @param tlvObjects
	 * @return the concatenated serializations, or null if there is nothing to serialize or writing failed.
	 */
	public static byte[] serializeFlatTlvObjects(TlvObject[] tlvObjects) {
		if (tlvObjects == null) {
			return null;
		}
		// An empty array gives null, not a zero-length array; callers must handle null for both
		// cases.
		if (tlvObjects.length == 0) {
			return null;
		}
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		for (TlvObject tlvObject : tlvObjects) {
			byte[] temp = tlvObject.serialize();
			try {
				outStream.write(temp);
			} catch (IOException e) {
				// Should never happen on a ByteArrayOutputStream.
				e.printStackTrace();
				return null;
			}
		}
		return outStream.toByteArray();
	}
	
	/**
	 * Array version of {@link #stripAllTagsWithClass(List, byte)}.
	 */
	public static TlvObject[] stripAllTagsWithClass(TlvObject[] tlvObjects, byte classBits) {
		// Copied into a new list so that Arrays.asList views are never modified.
		List<TlvObject> list = new ArrayList<TlvObject>(Arrays.asList(tlvObjects));
		return stripAllTagsWithClass(list, classBits);
	}

	/**
	 * Out of the given list, it removes all objects that have a {@link TlvObject#getCla()} value that is as
	 * given. The returned array may therefore be with length 0. The given list is not modified.
	 *
	 * @param tlvObjects The objects that should be inspected.
	 * @param classBits  the class of the objects to strip.
	 * @return A filtered array with the remaining elements. May be length=0.
	 */
	public static TlvObject[] stripAllTagsWithClass(List<TlvObject> tlvObjects, byte classBits) {
		// keep every object whose class differs from the one to strip.
		ArrayList<TlvObject> niceItems = new ArrayList<>();
		outer:
		for (TlvObject tlvObject : tlvObjects) {
			// Compares against getCla's 0..3 result, so classBits must be a CLASS_BITS constant,
			// not the raw bit pattern 0xC0.
			if (tlvObject.getCla() == classBits) {
				continue outer;
			} else {
				niceItems.add(tlvObject);
			}
		}
		return niceItems.toArray(new TlvObject[niceItems.size()]);
	}
	
}
