package io.mpos.shared.processors.payworks.services.response;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.util.StdDateFormat;

/**
 * Object mapper for the backend's JSON. Fields the SDK does not know are skipped and unknown enum
 * values read as null, so additions on the backend side do not break parsing. Dates travel as
 * ISO-8601 strings; numeric timestamps are read as well.
 */
public class BackendObjectMapper extends ObjectMapper {

    public BackendObjectMapper() {
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);
        // With timestamps off, a Date is written as text through the format set below.
        configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        // A bean with no readable properties is written as {} instead of failing.
        configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        // Zone offsets are written as +01:00 rather than +0100.
        setDateFormat(new StdDateFormat().withColonInTimeZone(true));
    }
}
