/*
 * Wraps a generic Miura response as an empty reply; wrap performs only the base-class copy and
 * validate().
 */
package io.mpos.accessories.miura.messages.response;

public class MiuraResponseEmpty extends MiuraResponse {

    private MiuraResponseEmpty(MiuraResponse response) throws MiuraResponseException {
        super(response);

        validate();

    }

    public static MiuraResponseEmpty wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseEmpty(response);
    }

}
