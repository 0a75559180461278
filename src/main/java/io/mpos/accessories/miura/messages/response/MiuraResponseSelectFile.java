/*
 * Parses a select-file reply whose required top-level TLV is the file control information
 * template, then looks inside it for two optional children. Only the response-message-template
 * value is kept, converted to an int. When that child is missing, the field keeps Java's default
 * of 0.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.emv.TagDedicatedFileName;
import io.mpos.specs.emv.TagFileControlInformationTemplate;
import io.mpos.specs.emv.TagResponseMessageTemplateFormat1;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

public class MiuraResponseSelectFile extends MiuraResponse {

    private int responseTemplateValue;

    private MiuraResponseSelectFile(MiuraResponse response) throws MiuraResponseException {
        super(response);

        this.validate();

        // The cast assumes the template is constructed; a primitive TLV under this tag would raise
        // ClassCastException rather than MiuraResponseException.
        TagFileControlInformationTemplate fileControlInformationTemplate = TagFileControlInformationTemplate.wrap((ConstructedTlv) this.requireTlv(TagFileControlInformationTemplate.TAG_BYTES));

        // A missing dedicated-file-name child is caught and ignored, so it never fails the wrap.
        try {
            TagDedicatedFileName tagDedicatedFileName = TagDedicatedFileName.wrap(this.requirePrimitiveIn(fileControlInformationTemplate, TagDedicatedFileName.TAG_BYTES));

            String dfName = EnDecodeHelper.fromAscii(tagDedicatedFileName.getValue());
        } catch (MiuraResponseException e) {
            // this is optional
        }

        try {
            TagResponseMessageTemplateFormat1 tagResponseMessageTemplateFormat1 = TagResponseMessageTemplateFormat1.wrap(this.requirePrimitiveIn(fileControlInformationTemplate, TagResponseMessageTemplateFormat1.TAG_BYTES));

            this.responseTemplateValue = ByteHelper.to32BitInteger(tagResponseMessageTemplateFormat1.getValue());
        } catch (MiuraResponseException ex) {
            // this is optional
        }
    }

    public static MiuraResponseSelectFile wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseSelectFile(response);
    }

    @Override
    protected final byte[][] expectedTagBytes() {
        // Unlike the Miura-specific replies, this hook lists only the template tag, without
        // MiuraCommonTags.
        return new byte[][]{TagFileControlInformationTemplate.TAG_BYTES};
    }

    public final int getResponseTemplateValue() {
        return responseTemplateValue;
    }

}
