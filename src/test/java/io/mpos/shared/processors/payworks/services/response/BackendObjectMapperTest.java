/*
 * Runs small JSON strings and DTOs through BackendObjectMapper, one test per rule, checking both
 * reading and writing and, where both apply, that the written form reads back to the same value.
 */
package io.mpos.shared.processors.payworks.services.response;

import io.mpos.shared.processors.payworks.services.response.dto.BackendProcessingDetailsDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendProcessingOptionsDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionServicesResponseDTO;
import io.mpos.transactions.TransactionWorkflowType;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The backend JSON rules: unknown fields skipped, unknown enum values as null, ISO and numeric
 * dates, amounts written as two-decimal strings.
 */
public class BackendObjectMapperTest {

    /**
     * JUnit creates a new test instance for each method, so every test gets its own mapper.
     */
    private final BackendObjectMapper mapper = new BackendObjectMapper();

    @Test
    public void unknownFieldsAreSkippedAndUnknownEnumValuesReadAsNull() throws Exception {
        // Unknown keys appear both at the top level and inside data, so skipping them must also
        // work in nested objects.
        BackendTransactionServicesResponseDTO response = mapper.readValue(
                "{\"status\":\"ok\",\"addedLater\":{\"x\":[1,2]},\"workflow\":\"DRONE\",\"data\":{\"identifier\":\"s-1\",\"alsoNew\":true}}",
                BackendTransactionServicesResponseDTO.class);
        assertEquals("ok", response.getStatus());
        // DRONE is not a workflow value, so the field reads as null instead of failing the whole
        // response.
        assertNull(response.getWorkflow());
        assertEquals("s-1", response.getData().getIdentifier());

        // A known value still maps normally.
        assertEquals(TransactionWorkflowType.MOTO,
                mapper.readValue("{\"workflow\":\"MOTO\"}", BackendTransactionServicesResponseDTO.class).getWorkflow());
    }

    @Test
    public void datesAreReadFromIsoAndNumericFormAndWrittenAsIso() throws Exception {
        long expected = 1709630130123L;
        // The +01:00 offset is applied: 10:15:30.123 at +01:00 is 09:15:30.123 UTC on that day,
        // the same instant as expected.
        Date iso = mapper.readValue("{\"created\":\"2024-03-05T10:15:30.123+01:00\"}", BackendTransactionDTO.class).getCreated();
        // A bare number is read as epoch milliseconds.
        Date numeric = mapper.readValue("{\"created\":" + expected + "}", BackendTransactionDTO.class).getCreated();
        assertEquals(expected, iso.getTime());
        assertEquals(expected, numeric.getTime());

        BackendProcessingDetailsDTO details = new BackendProcessingDetailsDTO();
        details.setSessionCreated(new Date(expected));
        String json = mapper.writeValueAsString(details);
        // The date written for this instant is UTC with an explicit +00:00 offset, not with Z.
        assertTrue(json, json.contains("\"sessionCreated\":\"2024-03-05T09:15:30.123+00:00\""));
        // The written string reads back to the same millisecond.
        assertEquals(expected, mapper.readValue(json, BackendProcessingDetailsDTO.class).getSessionCreated().getTime());
    }

    @Test
    public void amountLimitsAreWrittenAsTwoDecimalStringsRoundedHalfUp() throws Exception {
        BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO scheme = new BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO();
        scheme.setNoCvmLimit(new BigDecimal("12.345"));
        // 12.345 is rounded half up to 12.35 and written as a quoted string.
        assertTrue(mapper.writeValueAsString(scheme).contains("\"noCvmLimit\":\"12.35\""));
        scheme.setNoCvmLimit(new BigDecimal("7"));
        // An integer value is padded, so 7 is written as 7.00.
        String json = mapper.writeValueAsString(scheme);
        assertTrue(json, json.contains("\"noCvmLimit\":\"7.00\""));

        // Reading back gives scale 2, and BigDecimal equals compares scale, so this check would
        // fail against 7.
        assertEquals(new BigDecimal("7.00"), mapper.readValue(json, BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO.class).getNoCvmLimit());
    }
}
