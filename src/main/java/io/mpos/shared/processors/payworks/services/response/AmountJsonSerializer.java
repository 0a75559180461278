/*
 * Jackson serializer that writes a BigDecimal amount as a JSON string with exactly two decimal
 * places, not as a JSON number.
 */
package io.mpos.shared.processors.payworks.services.response;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.math.BigDecimal;

public class AmountJsonSerializer extends JsonSerializer<BigDecimal> {

    @Override
    public void serialize(final BigDecimal value, final JsonGenerator jsonGenerator, final SerializerProvider provider) throws IOException {
        // Rounding is half-up, so 12.345 is written as "12.35" and 5 is written as "5.00".
        jsonGenerator.writeString(value.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
    }

}
