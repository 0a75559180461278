/*
 * Wraps a response listing candidate applications and maps each application identifier value to
 * its label. validate requires the decision-required template to hold an application identifier.
 * findAll then gathers every identifier and every label in tree order, and the constructor pairs
 * them by position.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.emv.TagApplicationIdentifier;
import io.mpos.specs.emv.TagApplicationLabel;
import io.mpos.specs.mpivipa.TagMpiVipaTemplateDecisionRequired;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MiuraResponseTransactionAIDSelection extends MiuraResponse {


    private final Map aidLabels = new HashMap();


    private MiuraResponseTransactionAIDSelection(MiuraResponse other) throws MiuraResponseException {
        super(other);

        validate();

        ArrayList aids = findAll(TagApplicationIdentifier.TAG_BYTES);
        ArrayList labels = findAll(TagApplicationLabel.TAG_BYTES);

        // Pairing is positional, so the counts must match. For example, three identifiers and two
        // labels throw, while two of each map the first identifier to the first label and the
        // second to the second.
        if (aids.size() != labels.size())
        {
            throw new MiuraResponseException(this, "Number of AIDs (" + aids.size() + ") does not match the number of labels (" + labels.size() + ")");
        }

        for (int c=0; c < aids.size(); c++)
        {
            TagApplicationIdentifier aid = TagApplicationIdentifier.wrap((PrimitiveTlv)aids.get(c));
            TagApplicationLabel label = TagApplicationLabel.wrap((PrimitiveTlv) labels.get(c));
            aidLabels.put(aid.getValue(), label.getValueAsString());
        }

    }


    public static MiuraResponseTransactionAIDSelection wrap (MiuraResponse other) throws MiuraResponseException
    {
        return new MiuraResponseTransactionAIDSelection(other);
    }


    @Override
    protected final byte[][] expectedTagBytes()
    {
        return new byte[][] { TagMpiVipaTemplateDecisionRequired.TAG_BYTES, TagApplicationIdentifier.TAG_BYTES};
    }

}
