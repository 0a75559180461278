/*
 * Models a command APDU as a four-byte header (CLA, INS, P1, P2) plus an optional data field and
 * an optional expected length. The constructors fill the header and route data through setData,
 * which also derives lc. getType classifies the command from lc and le alone, and serialize picks
 * the byte layout from that type. No method reassigns the fields after construction, so an
 * instance's type and encoding stay fixed.
 */
package io.mpos.specs.iso7816;

import java.nio.ByteBuffer;

/**
 * This class represents a (C-)APDU.
 */
public class ApduCommand {

    /**
     * These are the values getType returns, one for each combination of data present and response
     * expected.
     */
    public static final int TYPE_NODATA_NORESPONSE = 1;
    public static final int TYPE_NODATA_RESPONSE = 2;
    public static final int TYPE_DATA_NORESPONSE = 3;
    public static final int TYPE_DATA_RESPONSE = 4;

    private final byte cla;
    private final byte ins;
    private final byte p1;
    private final byte p2;

    // Both empty (null / 0) when not used!
    private byte lc = 0;
    /**
     * data and lc are only ever assigned together, in setData.
     */
    private byte[] data = null;

    // Not used if 0!
    private byte le = 0;

    public ApduCommand(byte cla, byte ins, byte p1, byte p2) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
    }

    /**
     * An le of 0 gives the same command as the four-argument constructor, because getType reads a
     * zero le as no response expected.
     */
    public ApduCommand(byte cla, byte ins, byte p1, byte p2, byte le) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        this.le = le;
    }

    public ApduCommand(byte cla, byte ins, byte p1, byte p2, byte[] data) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;

        this.setData(data);
    }

    public ApduCommand(byte cla, byte ins, byte p1, byte p2, byte[] data, byte le) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;

        this.setData(data);
        this.le = le;
    }

    /**
     * Rejects more than 255 bytes before storing anything, and a null array throws
     * NullPointerException at the length check. The caller's array is kept as given. The cast
     * keeps lc nonzero for any length from 1 to 255 (for example, 200 becomes -56), so getType
     * still sees data. An empty array gives lc 0 and is treated as no data.
     */
    private void setData(byte[] data) {
        if(data.length > 255) {
            throw new RuntimeException("The data is too long. Only up to 255 bytes are accepted by the 'normal' short ApduCommand standard. The extended LC fields are not supported.");
        }

        this.data = data;
        this.lc = (byte) data.length;
    }

    public byte getCla() {
        return cla;
    }

    public byte[] getData() {
        return data;
    }

    public byte getIns() {
        return ins;
    }

    public byte getLc() {
        return lc;
    }

    public byte getLe() {
        return le;
    }

    public byte getP1() {
        return p1;
    }

    public byte getP2() {
        return p2;
    }

    /**
     * Decides from lc and le only, not from whether data is null. For example, 3 data bytes and le
     * 0x10 give TYPE_DATA_RESPONSE.
     */
    public int getType() {
        final boolean hasData = this.lc != 0;
        final boolean expectsResponse = this.le != 0;

        if (hasData) {
            if (expectsResponse) {
                return TYPE_DATA_RESPONSE;
            }

            return TYPE_DATA_NORESPONSE;
        }

        // No data
        if (expectsResponse) {
            return TYPE_NODATA_RESPONSE;
        }

        return TYPE_NODATA_NORESPONSE;
    }

    /**
     * Each buffer is allocated to exactly the bytes written, so array() returns the whole
     * encoding. For example, 3 data bytes with a nonzero le give 6 + 3 = 9 bytes: CLA, INS, P1,
     * P2, Lc, the data, then Le.
     */
    public byte[] serialize() {
        ByteBuffer buffer;
        final int type = this.getType();

        switch (type) {
            case TYPE_NODATA_NORESPONSE:
                buffer = ByteBuffer.allocate(4);
                buffer.put(this.cla);
                buffer.put(this.ins);
                buffer.put(this.p1);
                buffer.put(this.p2);
                break;

            case TYPE_NODATA_RESPONSE:
                buffer = ByteBuffer.allocate(5);
                buffer.put(this.cla);
                buffer.put(this.ins);
                buffer.put(this.p1);
                buffer.put(this.p2);
                buffer.put(this.le);
                break;

            case TYPE_DATA_NORESPONSE:
                buffer = ByteBuffer.allocate(5 + this.data.length);
                buffer.put(this.cla);
                buffer.put(this.ins);
                buffer.put(this.p1);
                buffer.put(this.p2);
                buffer.put(this.lc);
                buffer.put(this.data);
                break;

            case TYPE_DATA_RESPONSE:
                buffer = ByteBuffer.allocate(6 + this.data.length);
                buffer.put(this.cla);
                buffer.put(this.ins);
                buffer.put(this.p1);
                buffer.put(this.p2);
                buffer.put(this.lc);
                buffer.put(this.data);
                buffer.put(this.le);
                break;

            default:
                throw new RuntimeException("Cannot serialize due to invalid type: " + type);
        }

        return buffer.array();
    }
}
