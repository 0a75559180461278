/*
 * Wraps a response whose root tag must be the online-authorisation-required template, and keeps
 * that template's child items. validate confirms the root tag, then requireTlv fetches the same
 * template so getItems can return its children.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.mpivipa.TagMpiVipaTemplateOnlineAuthorisationRequired;

import java.util.ArrayList;

public class MiuraResponseTransactionOnlineAuthorisation extends MiuraResponse {


    private ArrayList items = null;

    private MiuraResponseTransactionOnlineAuthorisation(MiuraResponse other) throws MiuraResponseException {
        super(other);
        validate();
        // The lookup returns the root itself, since validate matched this tag there and findTlv
        // tests each node before its children.
        items  = ((ConstructedTlv)requireTlv(TagMpiVipaTemplateOnlineAuthorisationRequired.TAG_BYTES)).getItems();
    }


    public static MiuraResponseTransactionOnlineAuthorisation wrap (MiuraResponse other) throws MiuraResponseException
    {
        return new MiuraResponseTransactionOnlineAuthorisation(other);
    }

    @Override
    protected final byte[][] expectedTagBytes()
    {
        return new byte[][] { TagMpiVipaTemplateOnlineAuthorisationRequired.TAG_BYTES };
    }

    public final ArrayList getItems() {
        return items;
    }
}
