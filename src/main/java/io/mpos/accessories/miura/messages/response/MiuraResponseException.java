/*
 * Checked exception raised when a Miura response fails lookup or validation. It keeps the
 * offending response, so toString prints the message followed by that response's status word, flag
 * and tree.
 */
package io.mpos.accessories.miura.messages.response;

public final class MiuraResponseException extends Exception {

    private final MiuraResponse response;


    public MiuraResponseException (MiuraResponse response, String detail)
    {
        this(response, detail, null);
    }


    private MiuraResponseException(MiuraResponse response, String detail, Throwable cause)
    {
        super(detail, null);
        this.response = response;
    }


    @Override
    public final String toString()
    {
        return getLocalizedMessage() + " - response object: " + response.toString();
    }
}
