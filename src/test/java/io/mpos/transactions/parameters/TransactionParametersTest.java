package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;

import org.junit.Test;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * What the charge builder fixes for a charge.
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
}
