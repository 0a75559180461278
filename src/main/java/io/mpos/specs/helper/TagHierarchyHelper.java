package io.mpos.specs.helper;

import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TlvObject;

import java.util.Arrays;

public class TagHierarchyHelper {

	/**
	 * Returns how many path entries this object and its descendants used up. The path lists tags
	 * in depth-first pre-order, one entry per object.
	 */
	private static int checkRecursivelyOrThrowException(int currentPathIndex, byte[][] path, TlvObject currentTlvObject)
			throws DoesNotMatchException {
		// The tree has more objects than the path has entries, so it does not conform.
		if (currentPathIndex >= path.length) {
			throw new DoesNotMatchException();
		}

		if (doesMatch(path[currentPathIndex], currentTlvObject)) {
			if (currentTlvObject instanceof PrimitiveTlv) {
				// If primitive, simply return
				return 1;
			} else if (currentTlvObject instanceof ConstructedTlv) {
				// if constructed, we need to run recursive
				ConstructedTlv constructedTlv = (ConstructedTlv) currentTlvObject;
				int processedItems = 1; // counts this object and all of its checked descendants
				for (TlvObject child : constructedTlv.getItems()) {
					// Each child starts where the previous subtree ended in the path.
					processedItems += checkRecursivelyOrThrowException(currentPathIndex + processedItems, path, child);
				}
				return processedItems;
			} else {
				throw new IllegalStateException(
						"Found object that is neither PrimitiveTlv nor ConstructedTlv. This should not happen.");
			}
		} else {
			// If it does not match, we fail directly, continuing the recursive search is not needed for the current child
			throw new DoesNotMatchException();
		}
	}

	public static boolean doesMatch(byte[] tagBytes, TlvObject tlvObject) {
		return Arrays.equals(tagBytes, tlvObject.getTagBytes());
	}

	/**
	 * The path has to cover every object in the tree; a path shorter than the tree fails, while
	 * one longer than the tree still passes.
	 */
	private static boolean isConform(byte[][] path, TlvObject parent) {
		if (path == null) {
			// If no path required, conformity is not checked
			return true;
		}

		if (path.length == 0) {
			// An empty path imposes no requirement
			return true;
		}

		try {
			checkRecursivelyOrThrowException(0, path, parent);
			return true;
		} catch (DoesNotMatchException e) {
			return false;
		}
	}

    /**
     * Checks only direct children and ignores order and duplicates; it does not search deeper
     * levels.
     */
    public static boolean templateHasAtLeast(byte[] templateTagBytes, byte[][] requiredTagBytesWithoutTemplateTagBytes, TlvObject parent) {
        if (templateTagBytes == null) {
            throw new IllegalArgumentException("The templateBytes array must not be null");
        }
        if (requiredTagBytesWithoutTemplateTagBytes == null) {
            throw new IllegalArgumentException("The requiredTags array must not be null");
        }
        if (parent == null) {
            throw new IllegalArgumentException("The TLV object must not be null. Most likely, you tried to wrap a response that does not have any TLV with a class that requires at least one.");
        }
        if (!(parent instanceof ConstructedTlv)) {
            throw new IllegalArgumentException("The TLV object must be a sub class of ConstructedTlv");
        }

        ConstructedTlv parentTlv = (ConstructedTlv) parent;

        int startingTagBytePosition = 0;
        // Only a first entry that equals the template tag is skipped; a match later in the list is
        // searched for as a child.
        if (requiredTagBytesWithoutTemplateTagBytes.length > 0 && Arrays.equals(requiredTagBytesWithoutTemplateTagBytes[0], templateTagBytes)) {
            // this method supports input with or without template tag, if the provided one matches, simply skip it
            startingTagBytePosition = 1;
        }

        for (int i = startingTagBytePosition; i < requiredTagBytesWithoutTemplateTagBytes.length; i++) {

            boolean found = false;

            for (TlvObject tlv : parentTlv.getItems()) {
                if (doesMatch(requiredTagBytesWithoutTemplateTagBytes[i], tlv)) {
                    // we found a matching tlv object, now we can continue looking for the next tag
                    found = true;
                    break;
                }
            }

            if (!found) { // if we could not find the current tag's tlv object, return false immediately
                return false;
            }
        }

        // If we found everything, simply return true
        return true;
    }

    /**
     * Checked exception used only to unwind the recursion on the first mismatch.
     */
    private static class DoesNotMatchException extends Exception {

	}

}
