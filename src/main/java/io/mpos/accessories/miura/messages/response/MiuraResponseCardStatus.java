/*
 * Validates a generic Miura response as a card-status reply and requires the card-status primitive
 * tag to be present; a response lacking it fails in wrap.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.accessories.miura.tlv.MiuraCommonTags;
import io.mpos.specs.mpivipa.TagMpiVipaCardStatus;

public class MiuraResponseCardStatus extends MiuraResponse {

    private MiuraResponseCardStatus(MiuraResponse response) throws MiuraResponseException {
        super(response);

        validate();

        TagMpiVipaCardStatus tagCardStatus = TagMpiVipaCardStatus
                .wrap(requirePrimitive(TagMpiVipaCardStatus.TAG_BYTES));
        tagCardStatus.getValue();
        tagCardStatus.getValue();
    }

    public static MiuraResponseCardStatus wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseCardStatus(response);
    }

    @Override
    protected final byte[][] expectedTagBytes() {
        // Overrides the base-class hook with the common tag followed by the card-status tag.
        return new byte[][]{MiuraCommonTags.tag, TagMpiVipaCardStatus.TAG_BYTES};
    }

}
