/*
 * Wraps a parsed response and runs only the base validation, which checks just that the frame is
 * solicited because no expected tags are declared.
 */
package io.mpos.accessories.miura.messages.response;

public class MiuraResponseSystemLog extends MiuraResponse {

    private MiuraResponseSystemLog(MiuraResponse other) throws MiuraResponseException {
        super(other);
        validate();
    }


    public static MiuraResponseSystemLog wrap (MiuraResponse other) throws MiuraResponseException
    {
        return new MiuraResponseSystemLog(other);
    }

}
