/*
 * Drives the SDK's public entry points on a provider in MOCK mode under Robolectric, which
 * supplies the Android application context. Each test resets the shared mock configuration and
 * builds a fresh provider, then starts charges online or through the offline module, runs a
 * configuration sync or submits an offline batch. The charge helper answers every listener prompt
 * at once and waits until onCompleted hands back the final transaction, so each test reads only
 * end states. Tests may depend on the amount charged: 110.40 EUR is asserted to decline.
 */
package io.mpos.transactionprovider;

import io.mpos.Mpos;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.mock.defaults.MockConfigurationProvider;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.transactionprovider.offline.SubmitTransactionsBatchProcessDetails;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.Currency;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.parameters.TransactionParameters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static com.payment.fahrerapp.AppServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The SDK's public calls on MOCK, which stands in for the payment backend and the reader. */
@RunWith(RobolectricTestRunner.class)
public class MockTransactionProviderTest {

    /**
     * Built once and shared, since each test uses the same mocked reader.
     */
    private static final AccessoryParameters READER = new AccessoryParameters.Builder(AccessoryFamily.MOCK).mocked().build();

    /**
     * Replaced before each test, so no provider state is shared between tests.
     */
    private TransactionProvider provider;

    @Before
    public void mockProvider() {
        // The configuration comes from a process-wide instance, so without this reset settings
        // left by an earlier test in the same run would carry over.
        MockConfigurationProvider.getInstance().resetToDefaults();
        // Created after the reset, so the provider starts from the default mock configuration.
        provider = Mpos.createTransactionProvider(RuntimeEnvironment.getApplication(), ProviderMode.MOCK, "merchant-1", "secret-1");
    }

    /** Runs the charge through the online or the offline module and returns the transaction it ends with. */
    private Transaction charge(boolean offline, String amount, Currency currency) {
        // The callbacks may arrive on another thread; AtomicReference makes the stored transaction
        // visible to the waiting test thread.
        AtomicReference<Transaction> done = new AtomicReference<>();
        // Every prompt is answered on the spot, so the process never stalls waiting for a person.
        TransactionProcessWithRegistrationListener listener = new TransactionProcessWithRegistrationListener() {
            public void onCompleted(TransactionProcess process, Transaction transaction, TransactionProcessDetails details) {
                done.set(transaction);
            }
            public void onStatusChanged(TransactionProcess process, Transaction transaction, TransactionProcessDetails details) {
            }
            public void onRegistered(TransactionProcess process, Transaction transaction) {
            }
            // Takes the first offered application; the list must not be empty, or get(0) throws.
            public void onApplicationSelectionRequired(TransactionProcess process, Transaction transaction, List<ApplicationInformation> options) {
                process.continueWithSelectedApplication(options.get(0));
            }
            public void onCustomerSignatureRequired(TransactionProcess process, Transaction transaction) {
                process.continueWithCustomerSignatureOnReceipt();
            }
            public void onCustomerVerificationRequired(TransactionProcess process, Transaction transaction) {
                process.continueWithCustomerIdentityVerified(true);
            }
        };
        TransactionParameters parameters = new TransactionParameters.Builder().charge(new BigDecimal(amount), currency).build();
        // No extra process steps are set; the builder defaults apply.
        TransactionProcessParameters steps = new TransactionProcessParameters.Builder().build();
        // The offline module takes the same arguments, so both paths share the listener and the
        // parameters.
        if (offline) {
            provider.getOfflineModule().startTransaction(parameters, READER, steps, listener);
        } else {
            provider.startTransaction(parameters, READER, steps, listener);
        }
        // done is set only in onCompleted, so a non-null value is the sign that the process ended;
        // the label names the charge it waits for.
        await("the charge of " + amount, () -> done.get() != null);
        return done.get();
    }

    @Test
    public void chargesInOtherCurrenciesAreApproved() {
        assertEquals(TransactionStatus.APPROVED, charge(false, "25.00", Currency.GBP).getStatus());
    }

    @Test
    public void plainAmountAfterADeclineIsApproved() {
        // The decline must not leave the provider unusable: the next plain amount in the same
        // provider is approved.
        assertEquals(TransactionStatus.DECLINED, charge(false, "110.40", Currency.EUR).getStatus());
        assertEquals(TransactionStatus.APPROVED, charge(false, "23.45", Currency.EUR).getStatus());
    }

    @Test
    public void offlineChargeAfterAConfigurationSyncIsAccepted() {
        AtomicReference<Object[]> synced = new AtomicReference<>();
        // The callback keeps both arguments in one array, details at index 0 and error at index 1.
        provider.synchronizeConfiguration((details, error) -> synced.set(new Object[]{details, error}));
        await("the sync", () -> synced.get() != null);
        // A null error means the sync succeeded, which the offline charge below relies on.
        assertNull(synced.get()[1]);

        // An offline charge ends as ACCEPTED, not APPROVED.
        assertEquals(TransactionStatus.ACCEPTED, charge(true, "12.00", Currency.EUR).getStatus());
    }

    @Test
    public void batchSubmitCompletes() {
        AtomicReference<SubmitTransactionsBatchProcessDetails> done = new AtomicReference<>();
        // The method reference stores the batch details when the submit finishes.
        provider.getOfflineModule().submitTransactionsBatch(done::set);
        await("the batch", () -> done.get() != null);
        // Success shows as a null error together with a non-null list of transactions.
        assertNull(done.get().getError());
        assertNotNull(done.get().getAllTransactions());
    }
}
