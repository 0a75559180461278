/*
 * Maps one status byte to a named failure reason. fromCode scans the constants from getValues in
 * declaration order and stops at the first one whose byte matches.
 */
package io.mpos.accessories.miura.messages.response;

public enum MiuraFailureReason {
    Unknown((byte)0xFF),
    InvalidDataInAPDU((byte)0x21),
    TerminalNotReady((byte)0x22),
    InvalidCardOrNoCardResponse((byte)0x25),
    AlreadyInProgress((byte)0x26),
    DataMissingFromAPDU((byte)0x27),
    MissingFile((byte)0x2A),
    ICCReadError((byte)0x30),
    InvalidIssuerPublicKey((byte)0x40),
    UnsupportedCard((byte)0x28),
    NoSmartCard((byte)0x23),
    UserCanceled((byte)0x41),
    NFCTimedOut((byte)0x42),
    NFCOtherInterfaceIccUsed((byte)0x43),
    NFCOtherInterfaceMagstripeUsed((byte)0x44),
    NFCFallbackToICCorMSR((byte)0xC1),
    NFCRestartNFC((byte)0xC2),
    NFCFallbackToICCOnly((byte)0xC3),
    NFCError((byte)0xCF);



    private byte code;


    MiuraFailureReason (byte code)
    {
        this.code = code;
    }


    public static MiuraFailureReason fromCode (byte code)
    {
        // Unknown is the starting result, so any unlisted byte gives Unknown. For example, 0x99
        // gives Unknown, and so does 0xFF, which is Unknown's own code.
        MiuraFailureReason found = Unknown;

        for (MiuraFailureReason current : MiuraFailureReason.getValues())
        {
            if (current.code == code)
            {
                found = current;
                break;
            }
        }

        return found;
    }




    public static MiuraFailureReason [] getValues()
    {
        // Hands each caller its own array, so a caller cannot change the ordering that fromCode
        // relies on.
        return MiuraFailureReason.values().clone();
    }
}
