package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * What each builder fixes for its kind of transaction, and how copies and equality treat the
 * values.
 */
public class TransactionParametersTest {

    private final TransactionParameters.Builder builder = new TransactionParameters.Builder();

    @Test
    public void chargeIsAnAutoCapturedPosChargeWithoutReference() {
        TransactionParameters charge = builder.charge(new BigDecimal("19.90"), Currency.EUR).customIdentifier("order-1").build();

        assertEquals(TransactionParameters.Type.CHARGE, charge.getParametersType());
        assertEquals(TransactionType.CHARGE, charge.getType());
        assertTrue(charge.isAutoCapture());
        assertFalse(charge.isTipAdjustable());
        assertEquals(TransactionWorkflowType.POS, charge.getWorkflow());
        assertNull(charge.getReferencedTransactionIdentifier());

        TransactionParameters preAuthorisation = builder.charge(BigDecimal.TEN, Currency.EUR).autoCapture(false).workflow(TransactionWorkflowType.MOTO).build();
        assertFalse(preAuthorisation.isAutoCapture());
        assertEquals(TransactionWorkflowType.MOTO, preAuthorisation.getWorkflow());
    }

    @Test
    public void followUpKindsReferenceTheirTransaction() {
        TransactionParameters refund = builder.refund("tx-1").build();
        assertEquals(TransactionParameters.Type.REFUND, refund.getParametersType());
        assertEquals(TransactionType.REFUND, refund.getType());
        assertEquals("tx-1", refund.getReferencedTransactionIdentifier());
        assertFalse(refund.isAutoCapture());
        assertNull(refund.getAmount());

        TransactionParameters standalone = builder.refund(new BigDecimal("5.00"), Currency.EUR).build();
        assertEquals(TransactionParameters.Type.REFUND, standalone.getParametersType());
        assertEquals(TransactionType.REFUND, standalone.getType());
        assertNull(standalone.getReferencedTransactionIdentifier());
        assertEquals(TransactionWorkflowType.POS, standalone.getWorkflow());

        TransactionParameters capture = builder.capture("pre-1").build();
        assertEquals(TransactionParameters.Type.CAPTURE, capture.getParametersType());
        assertTrue(capture.isAutoCapture());
        assertNull(capture.getType());
        assertEquals("pre-1", capture.getReferencedTransactionIdentifier());

        TransactionParameters tip = builder.adjustTip("tx-2", BigDecimal.ONE, Currency.EUR).build();
        assertEquals(TransactionParameters.Type.TIP_ADJUST, tip.getParametersType());
        assertEquals("tx-2", tip.getReferencedTransactionIdentifier());
        assertEquals(TransactionWorkflowType.POS, tip.getWorkflow());
    }

    @Test
    public void copyDetachesMetadataAndEqualityIsScaleSensitive() {
        Map<String, String> metadata = new HashMap<>();
        metadata.put("route", "7");
        TransactionParameters original = builder.charge(new BigDecimal("10.00"), Currency.EUR).metadata(metadata).subject("s").build();

        DefaultTransactionParameters copy = new DefaultTransactionParameters(original);
        assertEquals(original, copy);
        assertEquals(original.hashCode(), copy.hashCode());

        metadata.put("route", "8");
        // the built parameters share the caller's map, the copy does not
        assertEquals("8", original.getMetadata().get("route"));
        assertEquals("7", copy.getMetadata().get("route"));
        assertNotEquals(original, copy);

        assertNotEquals(builder.charge(new BigDecimal("10.00"), Currency.EUR).build(), builder.charge(new BigDecimal("10.0"), Currency.EUR).build());
        assertNotEquals(builder.refund("tx-1").build(), builder.capture("tx-1").build());
    }
}
