/*
 * Wraps a generic Miura response as a keyboard-status reply; wrap runs the base-class copy and
 * validate() and stores nothing else.
 */
package io.mpos.accessories.miura.messages.response;

public class MiuraResponseKeyboardStatus extends MiuraResponse {

    private MiuraResponseKeyboardStatus(MiuraResponse response) throws MiuraResponseException {
        super(response);

        validate();
    }

    public static MiuraResponseKeyboardStatus wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseKeyboardStatus(response);
    }

}
