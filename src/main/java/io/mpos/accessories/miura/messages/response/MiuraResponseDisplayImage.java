/*
 * Wraps a generic Miura response as a display-image reply; wrap runs the base-class copy and
 * validate() and keeps no data of its own.
 */
package io.mpos.accessories.miura.messages.response;

public class MiuraResponseDisplayImage extends MiuraResponse {

    private MiuraResponseDisplayImage(MiuraResponse response) throws MiuraResponseException {
        super(response);

        validate();

    }

    public static MiuraResponseDisplayImage wrap(MiuraResponse response) throws MiuraResponseException {
        return new MiuraResponseDisplayImage(response);
    }

}
