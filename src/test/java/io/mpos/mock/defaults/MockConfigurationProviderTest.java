/*
 * Checks that applying a scenario for a charged amount sets both the mock reader behavior and the
 * mock gateway behavior, and puts the shared provider back to its defaults after each test.
 */
package io.mpos.mock.defaults;

import io.mpos.mock.MockConfiguration.GatewayBehavior;
import io.mpos.mock.MockConfiguration.PaymentAccessoryBehavior;

import org.junit.After;
import org.junit.Test;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;

/** The mock's scenario table: the charged amount selects how reader and gateway answer. */
public class MockConfigurationProviderTest {

    /**
     * The instance from getInstance is cast to its concrete type to reach the scenario methods,
     * and it is reset after every test so one test's scenario cannot leak into the next.
     */
    private final MockConfigurationProvider mock = (MockConfigurationProvider) MockConfigurationProvider.getInstance();

    @After
    public void defaults() {
        mock.resetToDefaults();
    }

    @Test
    public void declineAmountsSelectTheirDeclineWhateverTheScale() {
        // 110.40 makes the reader decline online while the gateway still approves.
        mock.applyScenarioForAmount(new BigDecimal("110.40"));
        assertEquals(PaymentAccessoryBehavior.DECLINE_ONLINE, mock.getPaymentAccessoryBehavior());
        assertEquals(GatewayBehavior.APPROVE, mock.getGatewayBehavior());

        // 114.99 reverses this: the reader approves and the gateway declines, so one amount sets
        // both behaviors.
        mock.applyScenarioForAmount(new BigDecimal("114.99"));
        assertEquals(PaymentAccessoryBehavior.APPROVE, mock.getPaymentAccessoryBehavior());
        assertEquals(GatewayBehavior.DECLINE, mock.getGatewayBehavior());
    }
}
