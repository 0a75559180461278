/*
 * Wraps a generic Miura response as an abort reply; the only work done is the base-class copy
 * followed by validate().
 */
package io.mpos.accessories.miura.messages.response;

public class MiuraResponseAbort extends MiuraResponse {

    private MiuraResponseAbort(MiuraResponse response) throws MiuraResponseException {
        super(response);

        validate();

    }

    public static MiuraResponseAbort wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseAbort(response);
    }

}
