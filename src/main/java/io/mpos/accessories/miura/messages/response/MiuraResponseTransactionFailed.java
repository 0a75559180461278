/*
 * Wraps a failure response whose status words carry the reason. After base validation, SW1 must be
 * 0x9F, and SW2 is mapped through MiuraFailureReason.fromCode, giving Unknown for unlisted codes.
 */
package io.mpos.accessories.miura.messages.response;

public class MiuraResponseTransactionFailed extends MiuraResponse {

    private MiuraFailureReason failureReason = MiuraFailureReason.Unknown;

    private MiuraResponseTransactionFailed(MiuraResponse other) throws MiuraResponseException
    {
        super(other);

        validate();

        // Any other SW1 raises an unchecked RuntimeException, not MiuraResponseException, so
        // callers catching only the checked type will not catch it.
        if (other.getSw1() != (byte)0x9F)
        {
            throw new RuntimeException("Got response SW1 that i cannot handle!");
        }

        failureReason = MiuraFailureReason.fromCode(other.getSw2());
    }


    public final MiuraFailureReason getFailureReason()
    {
        return failureReason;
    }


    public static MiuraResponseTransactionFailed wrap (MiuraResponse other) throws MiuraResponseException
    {
        return new MiuraResponseTransactionFailed(other);
    }
}
