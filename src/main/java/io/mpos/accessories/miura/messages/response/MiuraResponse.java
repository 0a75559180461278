/*
 * Turns a received ISO block frame into an APDU response whose data field is decoded as a BER-TLV
 * tree, and gives subclasses lookup and validation helpers over that tree. A parse method builds
 * the base object. A subclass then copies it through the protected constructor, calls validate,
 * and reads tags with requireTlv, requirePrimitive or findAll. The tlv root and the unsolicited
 * flag are the state carried between these steps. validate checks the flag against
 * expectsUnsolicited and the tree against expectedTagBytes.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.TagHierarchyHelper;
import io.mpos.specs.iso7816.ApduResponse;
import io.mpos.specs.iso7816.IsoBlockFrame;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.util.ArrayList;

public class MiuraResponse extends ApduResponse {


    /**
     * Package-visible so subclasses read the root directly. It is null for an empty payload or
     * after an ignored parse error.
     */
    TlvObject tlv = null;
    private boolean unsolicited;


    private MiuraResponse (byte sw1, byte sw2, byte[] data)
    {
        super(sw1, sw2, data);
    }


    /**
     * Lets a subclass wrap an already parsed response without decoding the bytes again. The tree
     * reference is shared with the source object, not rebuilt.
     */
    protected MiuraResponse(MiuraResponse other)
    {
        super(other.getSw1(), other.getSw2(), other.getData());

        this.tlv = other.tlv;
        this.unsolicited = other.unsolicited;
    }


    /**
     * Depth-first pre-order search: a node is tested before its children, and children are visited
     * in list order, so the first match wins. Returns null when nothing matches. A null tree
     * throws instead, so lookups on a response with no payload end in MiuraResponseException.
     */
    private TlvObject findTlv(byte[] tagBytes, TlvObject tlv) throws MiuraResponseException {

        if (tlv == null)
        {
            throw new MiuraResponseException(this, "The TLV object must not be null");
        }
        if (tagBytes == null)
        {
            throw new MiuraResponseException(this, "The tagBytes array must not be null");
        }


        if (TagHierarchyHelper.doesMatch(tagBytes, tlv))
        {
            return tlv;
        }

        if (tlv instanceof ConstructedTlv)
        {
            ArrayList<TlvObject> items = ((ConstructedTlv) tlv).getItems();

            for (TlvObject current : items)
            {
                TlvObject found = findTlv(tagBytes, current);
                if (found != null)
                {
                    return found;
                }
            }
        }

        return null;
    }



    /**
     * Walks the tree in the same pre-order as findTlv, but appends every match to collector
     * instead of stopping at the first.
     */
    private void collectTlvs(byte[] bytes, TlvObject tlv, ArrayList collector)
    {
        // a matching template is collected and still searched for nested matches
        if (TagHierarchyHelper.doesMatch(bytes, tlv))
        {
            collector.add(tlv);
        }

        if (tlv instanceof ConstructedTlv)
        {
            ArrayList<TlvObject> items = ((ConstructedTlv) tlv).getItems();

            for (TlvObject current : items)
            {
                collectTlvs(bytes, current, collector);
            }
        }
    }





    public static MiuraResponse parseFrame (IsoBlockFrame frame)
    {
        ApduResponse apduResponse = ApduResponse.deserialize(frame.getInf());

        MiuraResponse other = new MiuraResponse(apduResponse.getSw1(), apduResponse.getSw2(), apduResponse.getData());
        // PCB bit 0x40 marks the frame unsolicited. For example, PCB 0x41 gives true and 0x01
        // gives false.
        other.unsolicited = (frame.getPcb() & 0x40) == 0x40;

        // An absent or empty data field leaves tlv null. Any exception from TlvObject.deserialize
        // propagates to the caller.
        if ((other.getData() != null) && (other.getData().length > 0)) {
            other.tlv = TlvObject.deserialize(other.getData());
        }

        return other;
    }





    /**
     * Same as parseFrame, but a malformed payload yields a response with a null TLV instead of an
     * exception.
     */
    public static MiuraResponse parseFrameIgnoringParseErrors (IsoBlockFrame frame)
    {
        ApduResponse apduResponse = ApduResponse.deserialize(frame.getInf());

        MiuraResponse other = new MiuraResponse(apduResponse.getSw1(), apduResponse.getSw2(), apduResponse.getData());
        other.unsolicited = (frame.getPcb() & 0x40) == 0x40;

        // Only the listed runtime exception types are swallowed. Any other exception from
        // deserialize still reaches the caller.
        try {
            if ((other.getData() != null) && (other.getData().length > 0)) {
                other.tlv = TlvObject.deserialize(other.getData());
            }
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException | IllegalStateException | BufferUnderflowException | BufferOverflowException parseError)
        {
            // parse errors are ignored, the TLV stays unset
        }

        return other;
    }







    /**
     * Starts the search at any node, so callers can look inside a sub-template. Throws if the tag
     * is absent or belongs to a constructed node.
     */
    final PrimitiveTlv requirePrimitiveIn (TlvObject start, byte[] tagBytes) throws MiuraResponseException
    {
        TlvObject foundPrimitive = findTlv(tagBytes, start);

        if (foundPrimitive == null)
        {
            throw new MiuraResponseException(this, "Could not find the expected tag=" + ByteHelper.toHexString(tagBytes));
        }

        if (!(foundPrimitive instanceof PrimitiveTlv))
        {
            throw new MiuraResponseException(this, "The tag if found was not primitive=" + ByteHelper.toHexString(tagBytes));
        }

        return (PrimitiveTlv)foundPrimitive;
    }



    /**
     * Searches from the root and accepts either node kind, for callers that need a whole template.
     */
    final TlvObject requireTlv(byte[] tagBytes) throws MiuraResponseException
    {
        TlvObject found = findTlv(tagBytes, tlv);

        if (found == null)
        {
            throw new MiuraResponseException(this, "Could not find the expected tag " + ByteHelper.toHexString(tagBytes));
        }

        return found;
    }


    /**
     * By default a response must be solicited. A subclass returning true makes validate reject
     * solicited frames.
     */
    protected boolean expectsUnsolicited()
    {
        return false;
    }


    protected final PrimitiveTlv requirePrimitive(byte[] tagBytes) throws MiuraResponseException
    {
        return requirePrimitiveIn(tlv, tagBytes);
    }



    /**
     * Subclasses can override this to tell the validate about what this response must have set
     * @return array of tag byte arrays
     */
    protected byte[][] expectedTagBytes()
    {
        return null;
    }


    /**
     * Returns a new list of all matches in tree order, empty when none match.
     */
    final ArrayList<TlvObject> findAll(byte[] bytes)
    {
        ArrayList<TlvObject> allMatches = new ArrayList<>();
        collectTlvs(bytes, tlv, allMatches);
        return allMatches;
    }


    protected final void validate() throws MiuraResponseException {

        // The flag must agree with expectsUnsolicited in both directions.
        if (unsolicited && !expectsUnsolicited())
        {
            throw new MiuraResponseException(this, "The response is unsolicited but shouldn't be");
        } else if (!unsolicited && expectsUnsolicited())
        {
            throw new MiuraResponseException(this, "The response is not unsolicited but should be");
        }


        // A null result, like a zero-length array, passes without any tag check.
        byte[][] expectedTagBytes = expectedTagBytes();
        if (expectedTagBytes == null)
        {
            return;
        }


        // A single expected tag is matched against the root node only, not searched for deeper, so
        // the payload's outermost tag must be that tag.
        if (expectedTagBytes.length == 1)
        {
            if (!TagHierarchyHelper.doesMatch(expectedTagBytes[0], tlv))
            {
                throw new MiuraResponseException(this, "Could not match expected tag bytes (" + ByteHelper.toHexString(expectedTagBytes[0]) + ") with received tag: " + ByteHelper.toHexString(tlv.getTagBytes()));
            }
        } else if (expectedTagBytes.length > 1)
        {
            // With several entries, the first names the template. The whole array goes to
            // templateHasAtLeast, and its IllegalArgumentException is rethrown as a
            // MiuraResponseException carrying the same message.
            byte[] startTag = expectedTagBytes[0];

            try {
                boolean ok = TagHierarchyHelper.templateHasAtLeast(startTag, expectedTagBytes, tlv);
                if (!ok)
                {
                    throw new MiuraResponseException(this, "Could not match hierarchy for template!");
                }
            } catch (IllegalArgumentException e) {
                throw new MiuraResponseException(this, e.getLocalizedMessage());
            }
        }
    }


    public final TlvObject getTlv() {
        return tlv;
    }

    public final boolean isUnsolicited() {
        return unsolicited;
    }

    @Override
    public String toString() {
        return "MiuraResponse{" +
                "statusWord=" + ByteHelper.toHexString(new byte[] { getSw1(), getSw2() }) +
                ", isUnsolicited=" + unsolicited +
                ", tlv=" + tlv +
                '}';
    }
}
