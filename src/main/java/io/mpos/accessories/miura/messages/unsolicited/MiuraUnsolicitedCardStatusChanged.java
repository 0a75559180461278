/*
 * Decodes an unsolicited card status message into flags for chip insertion, contactless detection
 * and magstripe, plus optional card, encryption and track fields. wrap calls the constructor,
 * which validates the base response and requires the card status tag. It then tries each optional
 * tag in turn; a failure on an optional tag leaves that field null and does not stop the reads
 * after it.
 */
package io.mpos.accessories.miura.messages.unsolicited;

import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseException;
import io.mpos.accessories.miura.tlv.MiuraCardDataTags;
import io.mpos.accessories.miura.tlv.SredKsnTlv;
import io.mpos.accessories.miura.tlv.MiuraCommonTags;
import io.mpos.accessories.miura.tlv.SredDataTlv;
import io.mpos.specs.mpivipa.TagMpiVipaCardStatus;
import io.mpos.specs.mpivipa.TagMpiVipaTrack1;
import io.mpos.specs.mpivipa.TagMpiVipaTrack2;
import io.mpos.specs.mpivipa.TagMpiVipaTrack3;

public class MiuraUnsolicitedCardStatusChanged extends MiuraResponse {
    private boolean iccInserted;
    private boolean nfcDetected;
    private boolean magstripeDetected;
    private byte[] cardData;
    private String pan;
    private String sredData;
    private String sredKsn;
    private String track1Data;
    private String track2Data;
    private String track3Data;


    private MiuraUnsolicitedCardStatusChanged(final MiuraResponse baseResponse) throws MiuraResponseException {
        super(baseResponse);
        this.validate();
        TagMpiVipaCardStatus cardStatus = TagMpiVipaCardStatus.wrap(this.requirePrimitive(TagMpiVipaCardStatus.TAG_BYTES));
        // Byte 0 bit 0 marks a chip card inserted and bit 1 a contactless card; byte 1 bit 0 marks
        // a magstripe card. For example, bytes 03 01 set all three flags, while 02 00 sets only
        // nfcDetected. The value must hold at least two bytes, since reading past its end throws
        // ArrayIndexOutOfBoundsException, which is not caught here.
        byte status = cardStatus.getValue()[0];
        this.iccInserted = (status & 1) == 1;
        this.nfcDetected = (status & 2) == 2;
        this.magstripeDetected = (cardStatus.getValue()[1] & 1) == 1;
        try {
            // cardData and pan both come from the same MiuraCardDataTags tag, once as raw bytes
            // and once through getValueAsString.
            this.cardData = this.requirePrimitive(MiuraCardDataTags.tag).getValue();
        } catch(MiuraResponseException e) {
            // noop
        }
        try {
            this.pan = MiuraCardDataTags.fromTlv(this.requirePrimitive(MiuraCardDataTags.tag)).getValueAsString();
        } catch(MiuraResponseException e) {
            // noop
        }
        try {
            this.sredData = SredDataTlv.fromTlv(this.requirePrimitive(SredDataTlv.tag)).getValueAsString();
        } catch(MiuraResponseException e) {
            // noop
        }
        try {
            this.sredKsn = SredKsnTlv.fromTlv(this.requirePrimitive(SredKsnTlv.tag)).getValueAsString();
        } catch(MiuraResponseException e) {
            // noop
        }
        // The three track tags are read independently, so any subset of track1Data, track2Data and
        // track3Data may be null.
        try {
            this.track1Data = TagMpiVipaTrack1.wrap(this.requirePrimitive(TagMpiVipaTrack1.TAG_BYTES)).getValueAsString();
        } catch(MiuraResponseException e) {
            // noop
        }
        try {
            this.track2Data = TagMpiVipaTrack2.wrap(this.requirePrimitive(TagMpiVipaTrack2.TAG_BYTES)).getValueAsString();
        } catch(MiuraResponseException e) {
            // noop
        }
        try {
            this.track3Data = TagMpiVipaTrack3.wrap(this.requirePrimitive(TagMpiVipaTrack3.TAG_BYTES)).getValueAsString();
        } catch(MiuraResponseException e) {
            // noop
        }
    }

    public static MiuraUnsolicitedCardStatusChanged wrap(final MiuraResponse baseResponse) throws MiuraResponseException {
        return new MiuraUnsolicitedCardStatusChanged(baseResponse);
    }

    @Override
    protected final boolean expectsUnsolicited() {
        return true;
    }

    @Override
    protected final byte[][] expectedTagBytes() {
        return new byte[][]{MiuraCommonTags.tag, TagMpiVipaCardStatus.TAG_BYTES};
    }

    public final boolean getIccInserted() {
        return this.iccInserted;
    }

    public final boolean getNfcDetected() {
        return this.nfcDetected;
    }

    public final boolean getMagstripeDetected() {
        return this.magstripeDetected;
    }

    /**
     * Returns the stored array itself, so changes the caller makes to it show up in later calls.
     */
    public final byte[] getCardData() {
        return this.cardData;
    }

    public final String getSredData() {
        return this.sredData;
    }

    public final String getSredKsn() {
        return this.sredKsn;
    }

    public final String getPan() {
        return this.pan;
    }

    public final String getTrack3Data() {
        return this.track3Data;
    }

    public final String getTrack1Data() {
        return this.track1Data;
    }

    public final String getTrack2Data() {
        return this.track2Data;
    }
}
