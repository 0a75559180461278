/*
 * Maps each bit of a five-byte terminal verification result to a named flag, storing for every
 * constant a 1-based byte index and a single-bit mask. The five bytes have eight constants each,
 * reserved bits included, so every set bit corresponds to exactly one flag.
 */
package io.mpos.validation.transaction.error;

import io.mpos.shared.helper.Log;

import java.util.EnumSet;

public enum TerminalVerificationFlag {

    OFFLINE_DATA_AUTH_NOT_PERFORMED(1, 128),
    SDA_FAILED(1, 64),
    ICC_DATA_MISSING(1, 32),
    CARD_APPEARS_ON_TERMINAL_EXCEPTION_FILE(1, 16),

    DDA_FAILED(1, 8),
    CDA_FAILED(1, 4),
    RFU_1_BYTE_1(1, 2),
    RFU_2_BYTE_1(1, 1),

    CARD_AND_TERMINAL_HAVE_DIFFERENT_APPLICATION_VERSIONS(2, 128),
    EXPIRED_APPLICATION(2, 64),
    APPLICATION_NOT_YET_EFFECTIVE(2, 32),
    REQUESTED_SERVICE_NOT_ALLOWED_FOR_CARD_PRODUCT(2, 16),

    NEW_CARD(2, 8),
    RFU_1_BYTE_2(2, 4),
    RFU_2_BYTE_2(2, 2),
    RFU_3_BYTE_2(2, 1),

    CARDHOLDER_VERIFICATION_NOT_SUCCESSFUL(3, 128),
    UNRECOGNIZED_CVM(3, 64),
    PIN_TRY_LIMIT_EXCEEDED(3, 32),
    PIN_ENTRY_REQUIRED_BUT_PIN_PAD_NOT_PRESENT_OR_NOT_WORKING(3, 16),

    PIN_ENTRY_REQUIRED_PIN_PAD_PRESENT_BUT_PIN_NOT_ENTERED(3, 8),
    ONLINE_PIN_ENTERED(3, 4),
    RFU_1_BYTE_3(3, 2),
    RFU_2_BYTE_3(3, 1),

    TRANSACTION_EXCEEDS_FLOOR_LIMIT(4, 128),
    LOWER_CONSECUTIVE_OFFLINE_LIMIT_EXCEEDED(4, 64),
    UPPER_CONSECUTIVE_OFFLINE_LIMIT_EXCEEDED(4, 32),
    TRANSACTION_SELECTED_RANDOMLY_FOR_ONLINE_PROCESSING(4, 16),

    MERCHANT_FORCED_TRANSACTION_ONLINE(4, 8),
    RFU_1_BYTE_4(4, 4),
    RFU_2_BYTE_4(4, 2),
    RFU_3_BYTE_4(4, 1),

    DEFAULT_TDOL_USED(5, 128),
    ISSUER_AUTHENTICATION_FAILED(5, 64),
    SCRIPT_PROCESSING_FAILED_BEFORE_FINAL_GENERATE_AC(5, 32),
    SCRIPT_PROCESSING_FAILED_AFTER_FINAL_GENERATE_AC(5, 16),

    RFU_1_BYTE_5(5, 8),
    RFU_2_BYTE_5(5, 4),
    RFU_3_BYTE_5(5, 2),
    RFU_4_BYTE_5(5, 1);

    private int byteIndex;
    private int bitMask;

    TerminalVerificationFlag(int byteIndex, int bitMask) {
        this.byteIndex = byteIndex;
        this.bitMask = bitMask;
    }

    // Collects every flag whose bit is set in its (1-based) byte of the five-byte TVR.
    public static EnumSet<TerminalVerificationFlag> fromTvrBytes(byte[] tvr) {
        // Any other length, or null, gives null rather than an empty set, so callers must tell
        // absent input apart from a result with no flags.
        if (tvr == null || tvr.length != 5) {
            return null;
        }
        EnumSet<TerminalVerificationFlag> flags = EnumSet.noneOf(TerminalVerificationFlag.class);
        // For example, bytes 80 00 00 08 00 (hex) yield OFFLINE_DATA_AUTH_NOT_PERFORMED and
        // MERCHANT_FORCED_TRANSACTION_ONLINE; each byte scans all constants and keeps those with
        // its index.
        for (int i = 1; i <= tvr.length; i++) {
            byte tvrByte = tvr[i - 1];
            for (TerminalVerificationFlag v : values()) {
                // Narrowing to byte turns 128 into -128; both operands are then sign-extended
                // alike, so byte 0x80 gives -128 & -128 == -128 and matches, while 0x7F gives 0
                // and does not.
                byte bitMask = (byte) v.getBitMask();
                if (v.getByteIndex() == i && ((bitMask & tvrByte) == bitMask)) {
                    flags.add(v);
                }
            }
        }
        Log.d("TerminalVerificationResult: ", flags.toString());
        return flags;
    }

    public int getByteIndex() {
        return byteIndex;
    }

    public int getBitMask() {
        return bitMask;
    }
}
