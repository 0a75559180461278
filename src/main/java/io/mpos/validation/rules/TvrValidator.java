/*
 * Checks the EMV terminal verification results (TVR) in the card data for failure flags. The TVR
 * tag is found in the TLV list and wrapped, and its bytes are turned into a set of flags.
 * Validation fails when any flag is in the fixed failure set. Outside live provider mode, the flag
 * for offline data authentication not performed is dropped before the check. A missing TVR or a
 * failure flag adds one error to the context and returns false.
 */
package io.mpos.validation.rules;

import io.mpos.validation.transaction.error.TerminalVerificationFlag;
import io.mpos.validation.transaction.error.ValidationErrorCode;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagTerminalVerificationResults;

import java.util.Collections;
import java.util.EnumSet;

public class TvrValidator implements Validator {
    /**
     * Flags that make the TVR invalid; any other set flag is tolerated. This shared static set is
     * only read, never modified.
     */
    private static final EnumSet<TerminalVerificationFlag> failureFlags = EnumSet.of(
            TerminalVerificationFlag.SDA_FAILED,
            TerminalVerificationFlag.DDA_FAILED,
            TerminalVerificationFlag.CDA_FAILED,
            TerminalVerificationFlag.EXPIRED_APPLICATION,
            TerminalVerificationFlag.CARDHOLDER_VERIFICATION_NOT_SUCCESSFUL,
            TerminalVerificationFlag.PIN_TRY_LIMIT_EXCEEDED,
            TerminalVerificationFlag.PIN_ENTRY_REQUIRED_BUT_PIN_PAD_NOT_PRESENT_OR_NOT_WORKING,
            TerminalVerificationFlag.PIN_ENTRY_REQUIRED_PIN_PAD_PRESENT_BUT_PIN_NOT_ENTERED,
            TerminalVerificationFlag.OFFLINE_DATA_AUTH_NOT_PERFORMED);

    private final TlvObject[] tlvObjects;
    /**
     * providerMode must be non-null, because validate calls isLive on it once a TVR is found.
     */
    private final ProviderMode providerMode;

    public TvrValidator(final TlvObject[] tlvObjects, final ProviderMode providerMode) {
        super();
        this.tlvObjects = tlvObjects;
        this.providerMode = providerMode;
    }

    private TagTerminalVerificationResults readTerminalVerificationResults() {
        // A null TLV array counts as a missing TVR instead of being passed to the lookup.
        if (tlvObjects == null) {
            return null;
        }

        final PrimitiveTlv tvr = TLVHelper.findFirstPrimitiveItemInArray(TagTerminalVerificationResults.TAG_BYTES, tlvObjects);
        if (tvr != null) {
            return TagTerminalVerificationResults.wrap(tvr);
        }

        return null;
    }

    /** Checks that no failure flags are set in the TVR */
    @Override
    public boolean validate(final ValidatorContext validatorContext) {
        final TagTerminalVerificationResults tvr = readTerminalVerificationResults();


        if (tvr == null) {
            final ValidationError error = ValidationError.create("TVR not present", ValidationErrorCode.TVR_NOT_PRESENT.getCode());
            validatorContext.addError(error);
            return false;
        }

        // The removal below acts on this set, not on failureFlags, so the shared constant stays
        // unchanged.
        final EnumSet<TerminalVerificationFlag> tvrFlags = TerminalVerificationFlag.fromTvrBytes(tvr.getValue());

        // Outside live mode, missing offline data authentication is not treated as a failure
        if (!providerMode.isLive()) {
            tvrFlags.remove(TerminalVerificationFlag.OFFLINE_DATA_AUTH_NOT_PERFORMED);
        }
        // disjoint is true when no set flag is a failure flag. A TVR with EXPIRED_APPLICATION set
        // fails, while one with only unlisted flags passes.
        boolean isValid = Collections.disjoint(tvrFlags, failureFlags);

        if (!isValid) {
            final ValidationError error = ValidationError.create("TVR invalid", ValidationErrorCode.TVR_INVALID.getCode());
            validatorContext.addError(error);
        }

        return isValid;
    }
}
