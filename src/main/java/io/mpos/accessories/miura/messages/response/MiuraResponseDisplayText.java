/*
 * Wraps a generic Miura response as a display-text reply; wrap performs the base-class copy and
 * validate() and adds no fields.
 */
package io.mpos.accessories.miura.messages.response;

public class MiuraResponseDisplayText extends MiuraResponse {

    private MiuraResponseDisplayText(MiuraResponse response) throws MiuraResponseException {
        super(response);

        validate();

    }

    public static MiuraResponseDisplayText wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseDisplayText(response);
    }

}
