/*
 * Wraps a response whose root tag must be the transaction-declined template, and keeps that
 * template's child items. validate checks the root tag first, then requireTlv fetches the same
 * template for getItems.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.mpivipa.TagMpiVipaTemplateTransactionDeclined;

import java.util.ArrayList;

public class MiuraResponseTransactionDeclined extends MiuraResponse {

    private ArrayList items = null;

    private MiuraResponseTransactionDeclined(MiuraResponse other) throws MiuraResponseException {
        super(other);
        validate();
        // The root already matched in validate, and findTlv checks a node before its children, so
        // this returns the root node.
        items  = ((ConstructedTlv)requireTlv(TagMpiVipaTemplateTransactionDeclined.TAG_BYTES)).getItems();
    }


    public static MiuraResponseTransactionDeclined wrap (MiuraResponse other) throws MiuraResponseException
    {
        return new MiuraResponseTransactionDeclined(other);
    }

    @Override
    protected final byte[][] expectedTagBytes()
    {
        return new byte[][] { TagMpiVipaTemplateTransactionDeclined.TAG_BYTES };
    }

    public final ArrayList getItems() {
        return items;
    }
}
