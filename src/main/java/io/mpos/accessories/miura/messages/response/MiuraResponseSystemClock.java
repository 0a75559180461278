/*
 * Wraps a response that may carry the device clock. After validate, if a decoded tree exists, it
 * requires the transaction date and transaction time primitives and builds a Calendar from their
 * year, month, day, hour, minute and second fields.
 */
package io.mpos.accessories.miura.messages.response;

import io.mpos.specs.emv.TagTransactionDate;
import io.mpos.specs.emv.TagTransactionTime;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MiuraResponseSystemClock extends MiuraResponse {

    private static SimpleDateFormat miuraDateFormat = new SimpleDateFormat("yyMMdd hhmmss", Locale.getDefault());


    private MiuraResponseSystemClock(MiuraResponse other) throws MiuraResponseException {
        super(other);

        validate();

        // With no payload the date and time tags are not required. With a payload, either tag
        // missing or constructed throws MiuraResponseException.
        if (tlv != null)
        {
            TagTransactionDate dateTag = TagTransactionDate.wrap(requirePrimitive(TagTransactionDate.TAG_BYTES));
            TagTransactionTime timeTag = TagTransactionTime.wrap(requirePrimitive(TagTransactionTime.TAG_BYTES));

            Calendar calendar = Calendar.getInstance();
            calendar.set(dateTag.getYY(), dateTag.getMM(), dateTag.getDD(), timeTag.getHH(), timeTag.getMM(), timeTag.getSS());

            Date miuraTime = calendar.getTime();
        }
    }


    public static MiuraResponseSystemClock wrap (MiuraResponse other) throws MiuraResponseException
    {
        return new MiuraResponseSystemClock(other);
    }

}
