/*
 * Wraps a response whose root tag must be the transaction-approved template, and keeps that
 * template's child items. validate checks the root tag, then requireTlv fetches the same template
 * for getItems.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.mpivipa.TagMpiVipaTemplateTransactionApproved;

import java.util.ArrayList;

/**
 * Payment was approved!
 */
public class MiuraResponseTransactionApproved extends MiuraResponse {

    private ArrayList items = null;

    private MiuraResponseTransactionApproved(MiuraResponse other) throws MiuraResponseException {
        super(other);
        validate();
        // validate has already matched this tag at the root, and findTlv tests a node before its
        // children, so this lookup returns the root node itself.
        items  = ((ConstructedTlv)requireTlv(TagMpiVipaTemplateTransactionApproved.TAG_BYTES)).getItems();
    }


    public static MiuraResponseTransactionApproved wrap (MiuraResponse response) throws MiuraResponseException
    {
        return new MiuraResponseTransactionApproved(response);
    }

    @Override
    protected final byte[][] expectedTagBytes()
    {
        return new byte[][] { TagMpiVipaTemplateTransactionApproved.TAG_BYTES };
    }

    public final ArrayList getItems() {
        return items;
    }

}
