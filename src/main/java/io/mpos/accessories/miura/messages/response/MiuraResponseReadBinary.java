/*
 * Wraps a generic Miura response as a read-binary reply; wrap performs the base-class copy and
 * validate() and keeps no payload fields.
 */
package io.mpos.accessories.miura.messages.response;

public class MiuraResponseReadBinary extends MiuraResponse {

    private MiuraResponseReadBinary(MiuraResponse response) throws MiuraResponseException {
        super(response);

        this.validate();
    }

    public static MiuraResponseReadBinary wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseReadBinary(response);
    }

}
