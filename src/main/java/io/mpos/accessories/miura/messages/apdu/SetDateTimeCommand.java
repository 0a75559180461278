/*
 * Builds the APDU (CLA 0xD0, INS 0x10, P1 and P2 zero) for a date and time. Given a date, it sends
 * transaction date and time tags in a TagMpiVipaTemplateCommand; the no-argument constructor
 * leaves date null, so the command goes out with no data.
 */
package io.mpos.accessories.miura.messages.apdu;

import io.mpos.specs.emv.TagTransactionDate;
import io.mpos.specs.emv.TagTransactionTime;
import io.mpos.specs.iso7816.ApduCommand;
import io.mpos.specs.mpivipa.TagMpiVipaTemplateCommand;

import java.util.Date;

public final class SetDateTimeCommand extends ApduMessage {

    private Date date = null;

    public SetDateTimeCommand() {
    }

    public SetDateTimeCommand(Date date) {
        this.date = date;
    }

    @Override
    protected final ApduCommand buildCommand() {
        if (date == null) {
            return newCommand((byte) 0xD0, (byte) 0x10, (byte) 0x00, (byte) 0x00);
        } else {
            TagTransactionDate dateTlv = TagTransactionDate.create(date);
            TagTransactionTime timeTlv = TagTransactionTime.create(date);
            byte[] data = new TagMpiVipaTemplateCommand(dateTlv, timeTlv).serialize();
            return newCommandWithData((byte) 0xD0, (byte) 0x10, (byte) 0x00,  (byte) 0x00, data);
        }
    }

}
