/*
 * Builds the APDU (CLA 0xD2, INS 0xE0) that shows a prompt, clears the display or resets it, with
 * the kind byte from one of three factory methods used as P1. A prompt's data is a
 * TagMpiVipaTemplateCommand holding three prompt indexes and one card field code.
 */
package io.mpos.accessories.miura.messages.apdu;

import io.mpos.accessories.miura.tlv.CardFieldTlv;
import io.mpos.accessories.miura.tlv.PromptIndexesTlv;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.iso7816.ApduCommand;
import io.mpos.specs.mpivipa.TagMpiVipaTemplateCommand;

public final class DisplayPromptCommand extends ApduMessage {

    /**
     * kind is 0x00 for clear, 0x01 for prompt and 0x02 for reset; the constructors are private, so
     * the default branch below is never reached through the factories.
     */
    private final byte kind;
    private final CardFieldRequest lines;
    private final boolean flag;

    private DisplayPromptCommand(byte kind) {
        this.kind = kind;
        this.lines = null;
        this.flag = false;
    }

    private DisplayPromptCommand(byte kind, boolean flag, CardFieldRequest lines) {
        this.kind = kind;
        this.flag = flag;
        this.lines = lines;

        // Only a null request is rejected; a values array with fewer than three entries is
        // accepted and padded in buildCommand.
        if (lines == null ) {
            throw new MposRuntimeException(ErrorType.PARAMETER_MISSING, "Prompt lines cannot be empty or less than three lines");
        }
    }

    public static DisplayPromptCommand withPrompt(boolean flag, CardFieldRequest lines) {
        return new DisplayPromptCommand((byte) 0x01, flag, lines);
    }

    public static DisplayPromptCommand clearDisplay() {
        return new DisplayPromptCommand((byte) 0x00);
    }

    public static DisplayPromptCommand resetDisplay() {
        return new DisplayPromptCommand((byte) 0x02);
    }

    @Override
    public final ApduCommand buildCommand() {
        switch (kind) {
            case 0x01:
            case 0x02: {
                byte[] dataBytes = new byte[0];
                // Reset comes from the one-argument constructor, so lines is null and it sends an
                // empty data block.
                if ( lines != null ) {
                    // Missing indexes become 0 and entries past the third are ignored; for
                    // example, values {5, 7} give indexes 5, 7, 0.
                    PromptIndexesTlv promptIndexes = PromptIndexesTlv.create(lines.values.length > 0 ? lines.values[0] : 0, lines.values.length > 1 ? lines.values[1] : 0, lines.values.length > 2 ? lines.values[2] : 0);
                    PrimitiveTlv cardField = CardFieldTlv.create(new byte[] { lines.field.getCode() });
                    dataBytes = new TagMpiVipaTemplateCommand(promptIndexes, cardField).serialize();
                }

                return newCommandWithData((byte) 0xD2, (byte) 0xE0, kind, flag ? (byte) 0x01 : (byte) 0x00, dataBytes);
            }
            case 0x00: {
                return newCommand((byte) 0xD2, (byte) 0xE0, kind, flag ? (byte) 0x01 : (byte) 0x00);
            }
            default: {
                return null;
            }
        }
    }

}
