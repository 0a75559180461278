/*
 * Wraps a response whose root tag must be the decision-required template, and keeps that
 * template's child items. validate confirms the root tag before requireTlv fetches the same
 * template for getItems.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.mpivipa.TagMpiVipaTemplateDecisionRequired;

import java.util.ArrayList;

public class MiuraResponseTransactionTRMStage extends MiuraResponse {

    private ArrayList items = null;

    private MiuraResponseTransactionTRMStage(MiuraResponse other) throws MiuraResponseException {
        super(other);
        validate();
        // Because validate matched this tag at the root, and findTlv checks the node first, the
        // root node is returned.
        items  = ((ConstructedTlv)requireTlv(TagMpiVipaTemplateDecisionRequired.TAG_BYTES)).getItems();
    }


    public static MiuraResponseTransactionTRMStage wrap (MiuraResponse other) throws MiuraResponseException
    {
        return new MiuraResponseTransactionTRMStage(other);
    }

    @Override
    protected final byte[][] expectedTagBytes()
    {
        return new byte[][] { TagMpiVipaTemplateDecisionRequired.TAG_BYTES };
    }

    public final ArrayList getItems() {
        return items;
    }
}
