/*
 * Static factory that builds each collaborator a provider needs, picking a mock implementation
 * when the provider mode is MOCK and a real one for every other mode. The accessory, account,
 * transaction, query and storage factories all follow that switch and receive the shared
 * Configuration, Provider and ProviderOptions from the caller. getPaymentWorkflowForTransaction
 * then chooses a concrete workflow from the transaction's type and the card's entry source. It
 * reads the quick-chip and credit/debit-selection settings from the Configuration and returns null
 * for any combination it does not cover.
 */
package io.mpos.shared.provider;

import io.mpos.storage.couchbase.CouchbaseCollectionProvider;
import io.mpos.storage.couchbase.OfflineContext;
import io.mpos.mock.processor.MockAccessoryProvider;
import io.mpos.mock.processor.MockAccountProcessor;
import io.mpos.mock.processor.MockPaymentProcessor;
import io.mpos.mock.processor.MockTransactionProcessor;
import io.mpos.mock.storage.MockStorage;
import io.mpos.processing.ProcessingOptions;
import io.mpos.operations.AccessoryOperations;
import io.mpos.operations.ProviderUrls;
import io.mpos.operations.TransactionFilterOperations;
import io.mpos.operations.TransactionOperations;
import io.mpos.offline.OfflineTxProcessor;
import io.mpos.offline.OfflineTxSearchProcessor;
import io.mpos.offline.PayworksAccessoryProcessor;
import io.mpos.offline.PayworksAccountProcessor;
import io.mpos.internal.operations.remote.BackendTransactionProcessor;
import io.mpos.internal.operations.remote.BackendTxQueryProcessor;
import io.mpos.offline.UnimplementedOfflineProcessor;
import io.mpos.receipts.ReceiptFactory;
import io.mpos.storage2.StorageManager;
import io.mpos.storage2.StorageManagerApi;
import io.mpos.workflow.Workflow;
import io.mpos.payment.workflow.DefaultPaymentWorkflow;
import io.mpos.workflow.transaction.AccountTransactionWorkflow;
import io.mpos.workflow.transaction.TransactionWorkflow;
import io.mpos.workflow.factory.DefaultWorkflowFactory;
import io.mpos.magstripe.workflow.EmvChargeWorkflow;
import io.mpos.magstripe.workflow.MagstripeChargeWorkflow;
import io.mpos.magstripe.workflow.MagstripeRefundWorkflow;
import io.mpos.magstripe.workflow.USMagstripeWorkflow;
import io.mpos.magstripe.workflow.PaymentMotoWorkflow;
import io.mpos.magstripe.workflow.NfcRefundWorkflow;
import io.mpos.magstripe.workflow.OfflineIccChargeWorkflow;
import io.mpos.magstripe.workflow.PaymentEmvRefundWorkflow;
import io.mpos.magstripe.workflow.QuickChipIccWorkflow;
import io.mpos.processing.support.TransactionStatusPoller;
import io.mpos.accessories.AccessoryConnectionType;
import io.mpos.platform.AssetsLoader;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.Provider;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.cache.WhitelistCache;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.processors.AbstractAccountProcessor;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.DefaultTransactionWorkflow;
import io.mpos.shared.workflows.PaymentNFCChargeWorkflow;
import io.mpos.transactions.TransactionMode;

import java.util.Locale;

public class ProviderHelper {
    private final static String LOG_TAG = "ProviderHelper";

    // We only use static methods in that class, thus this is not instantiatable
    private ProviderHelper() {
    }

    /**
     * Only MOCK gets the mock accessory provider. The whitelist cache, device information and URLs
     * are used only by the non-mock branch.
     */
    public static AccessoryOperations createAccessoryProcessor(Configuration configuration, WhitelistCache whitelistCache, DeviceInformation deviceInformation, ProviderUrls providerUrls, Provider provider, ProviderOptions providerOptions) {
        switch (providerOptions.getProviderMode()) {
            case MOCK:
                return new MockAccessoryProvider(provider, configuration);
            default:
                return new PayworksAccessoryProcessor(configuration, whitelistCache, deviceInformation, providerUrls, provider, providerOptions);
        }
    }

    /**
     * Unlike its siblings this takes the mode directly rather than ProviderOptions. The non-mock
     * branch builds a fresh ProviderUrls with the no-argument constructor instead of taking one
     * from the caller.
     */
    public static AbstractAccountProcessor createAccountProcessor(DeviceInformation deviceInformation, AssetsLoader assetsLoader, ProviderMode providerMode) {
        switch (providerMode) {
            case MOCK:
                return new MockAccountProcessor(providerMode);
            default:
                return new PayworksAccountProcessor(deviceInformation, new ProviderUrls(), assetsLoader, providerMode);
        }
    }

    /**
     * No mode switch happens here, so mock or real behaviour comes only from the processors passed
     * in. A new status poller over the query processor is created on every call and handed to
     * DefaultPaymentWorkflow, together with the process-wide localization server and event bus
     * singletons.
     */
    public static AccountTransactionWorkflow createAlternativeMethodTransactionWorkflow(Profiler profiler, Locale locale, TransactionOperations transactionProcessor, TransactionFilterOperations transactionFilterProcessor) {
        // The three numeric poller arguments are fixed here, so changing them affects every
        // workflow this method creates.
        TransactionStatusPoller statusPoller = new TransactionStatusPoller(transactionFilterProcessor, locale, 2L, 5000L, 2000L);
        return new DefaultPaymentWorkflow(profiler, transactionProcessor, statusPoller, LocalizationServer.getInstance(), BusProvider.getInstance());
    }

    /**
     * Any mode other than MOCK gets an UnimplementedOfflineProcessor built from the provider
     * alone, so the configuration is unused in that branch.
     */
    public static AccessoryOperations createOfflineAccessoryProcessor(Configuration configuration, Provider provider, ProviderOptions providerOptions) {
        switch (providerOptions.getProviderMode()) {
            case MOCK:
                return new MockAccessoryProvider(provider, configuration);
            default:
                return new UnimplementedOfflineProcessor(provider);
        }
    }

    /**
     * The mock is created with TransactionMode.OFFLINE, which separates it from the online mock
     * made in createTransactionProcessor. The real branch receives the storage manager, the
     * receipt factory and the mode itself.
     */
    public static TransactionOperations createOfflineTransactionProcessor(Configuration configuration, Provider provider, StorageManagerApi storageManager, ReceiptFactory receiptFactory, ProviderOptions providerOptions) {
        switch (providerOptions.getProviderMode()) {
            case MOCK:
                return new MockPaymentProcessor(provider, TransactionMode.OFFLINE, configuration);
            default:
                return new OfflineTxProcessor(configuration, storageManager, receiptFactory, providerOptions.getProviderMode(), provider);
        }
    }

    /**
     * Offline query counterpart of createOfflineTransactionProcessor. The mock is flagged OFFLINE,
     * and the real search processor is built on the same storage manager and receipt factory.
     */
    public static TransactionFilterOperations createOfflineTransactionQueryProcessor(Provider provider, StorageManagerApi storageManager, ReceiptFactory receiptFactory, ProviderOptions providerOptions) {
        switch (providerOptions.getProviderMode()) {
            case MOCK:
                return new MockTransactionProcessor(provider, TransactionMode.OFFLINE);
            default:
                return new OfflineTxSearchProcessor(provider, storageManager, receiptFactory);
        }
    }

    /**
     * MOCK gets a MockStorage. Otherwise an OfflineContext is built from the device's storage
     * context and the options, wrapped in a collection provider, and handed to StorageManager with
     * the device's ISO 8601 date format.
     */
    public static StorageManagerApi createStorageManager(ProviderOptions providerOptions, DeviceInformation deviceInformation, Provider provider) {
        switch (providerOptions.getProviderMode()) {
            case MOCK:
                return new MockStorage(provider);
            default:
                OfflineContext offlineContext = new OfflineContext(deviceInformation.getCouchbaseContext(), providerOptions);
                CouchbaseCollectionProvider couchCollectionProvider = new CouchbaseCollectionProvider(offlineContext);
                return new StorageManager(couchCollectionProvider, deviceInformation.getISO8601DateFormat());
        }
    }

    /**
     * MOCK gets a mock payment processor flagged ONLINE. Every other mode gets the backend
     * processor, built from the same six arguments as createAccessoryProcessor.
     */
    public static TransactionOperations createTransactionProcessor(Configuration configuration, WhitelistCache whitelistCache, DeviceInformation deviceInformation, ProviderUrls providerUrls, Provider provider, ProviderOptions providerOptions) {
        switch (providerOptions.getProviderMode()) {
            case MOCK:
                return new MockPaymentProcessor(provider, TransactionMode.ONLINE, configuration);
            default:
                return new BackendTransactionProcessor(configuration, whitelistCache, deviceInformation, providerUrls, provider, providerOptions);
        }
    }

    /**
     * Online query counterpart of createTransactionProcessor. It takes no Configuration or
     * whitelist cache, because neither branch needs them.
     */
    public static TransactionFilterOperations createTransactionQueryProcessor(DeviceInformation deviceInformation, ProviderUrls providerUrls, Provider provider, ProviderOptions providerOptions) {
        switch (providerOptions.getProviderMode()) {
            case MOCK:
                return new MockTransactionProcessor(provider, TransactionMode.ONLINE);
            default:
                return new BackendTxQueryProcessor(deviceInformation, providerUrls, provider, providerOptions);
        }
    }

    /**
     * No mode switch happens here: the result is always a DefaultTransactionWorkflow, so mock
     * behaviour comes from the processor passed in.
     */
    public static TransactionWorkflow createTransactionWorkflow(TransactionOperations transactionProcessor, Configuration configuration, Locale locale) {
        return new DefaultTransactionWorkflow(transactionProcessor, configuration, locale);
    }

    /**
     * Chooses by entry source and serves both charges and preauthorizations. For ICC the offline
     * check comes first, so an offline chip transaction gets OfflineIccChargeWorkflow even when
     * quick chip is on. An online ICC charge gets QuickChipIccWorkflow when QUICK_CHIP is among
     * the accessory behaviors, and EmvChargeWorkflow otherwise.
     */
    private static Workflow getPaymentWorkflowForChargeTransaction(final TransactionOperations transactionOperations,
                                                                         final Configuration configuration, final Locale locale, DefaultTransaction transaction) {
        Workflow paymentWorkflow = null;
        // Both settings are read before the switch, although each one affects only a single source
        // branch.
        boolean enableQuickChip = configuration.getProcessingOptionsContainer().getAccessoryBehaviors().contains(ProcessingOptions.AccessoryBehavior.QUICK_CHIP);
        boolean enableMagstripeSecondary = configuration.getProcessingOptionsContainer().requiresCreditDebitSelection();
        switch (transaction.getPaymentDetails().getSource()) {
            case ICC:
                if (transaction.getMode() == TransactionMode.OFFLINE) {
                    paymentWorkflow = new OfflineIccChargeWorkflow(transactionOperations, configuration, locale, transaction);
                } else if (enableQuickChip) {
                    paymentWorkflow = new QuickChipIccWorkflow(transactionOperations, configuration, locale, transaction);
                } else {
                    paymentWorkflow = new EmvChargeWorkflow(transactionOperations, configuration, locale, transaction);
                }
                break;
            case MAGNETIC_STRIPE:
            case MAGNETIC_STRIPE_FALLBACK:
                // Plain swipes and fallback swipes share this branch. When the processing options
                // require a credit/debit choice, USMagstripeWorkflow replaces the plain magstripe
                // charge.
                if (enableMagstripeSecondary) {
                    paymentWorkflow = new USMagstripeWorkflow(transactionOperations, configuration, locale, transaction);
                } else {
                    paymentWorkflow = new MagstripeChargeWorkflow(transactionOperations, configuration, locale, transaction);
                }
                break;
            case NFC_ICC:
            case NFC_MAGSTRIPE:
                paymentWorkflow = new PaymentNFCChargeWorkflow(transactionOperations, configuration, locale, transaction);
                break;
            case MANUAL:
                // Manual entry is the only source whose workflow is given a workflow factory.
                paymentWorkflow = new PaymentMotoWorkflow(transactionOperations, configuration, locale, transaction, new DefaultWorkflowFactory());
                break;
            // Any other entry source leaves the result null, and that null is returned unchanged
            // through getPaymentWorkflowForTransaction.
            default:
                break;
        }

        return paymentWorkflow;
    }

    /**
     * Refunds ignore the transaction mode and the configuration settings and choose only by entry
     * source. There is no MANUAL case, so a manually keyed refund gets null.
     */
    private static Workflow getPaymentWorkflowForRefundTransaction(final TransactionOperations transactionOperations, final Configuration configuration, final Locale locale, DefaultTransaction transaction) {
        Workflow paymentWorkflow = null;
        switch (transaction.getPaymentDetails().getSource()) {
            case ICC:
                paymentWorkflow = new PaymentEmvRefundWorkflow(transactionOperations, configuration, locale, transaction);
                break;
            case MAGNETIC_STRIPE:
            case MAGNETIC_STRIPE_FALLBACK:
                paymentWorkflow = new MagstripeRefundWorkflow(transactionOperations, configuration, locale, transaction);
                break;
            case NFC_ICC:
            case NFC_MAGSTRIPE:
                paymentWorkflow = new NfcRefundWorkflow(transactionOperations, configuration, locale, transaction);
                break;
            default:
                break;
        }
        return paymentWorkflow;
    }

    /**
     * Dispatches on transaction type. PREAUTHORIZE reuses the charge selection, so a
     * preauthorization and a charge with the same source get the same workflow class. Unlisted
     * types and uncovered sources both return null, so callers must handle a null workflow.
     */
    public static Workflow getPaymentWorkflowForTransaction(final TransactionOperations transactionOperations,
                                                                   final Configuration configuration, final Locale locale, DefaultTransaction transaction) {
        Workflow paymentWorkflow = null;
        switch (transaction.getType()) {
            case CHARGE:
                paymentWorkflow = getPaymentWorkflowForChargeTransaction(transactionOperations, configuration, locale, transaction);
                break;
            case REFUND:
                paymentWorkflow = getPaymentWorkflowForRefundTransaction(transactionOperations, configuration, locale, transaction);
                break;
            case PREAUTHORIZE:
                paymentWorkflow = getPaymentWorkflowForChargeTransaction(transactionOperations, configuration, locale, transaction);
                break;
            default:
                break;
        }
        return paymentWorkflow;
    }
    
    /**
     * Returns 1000 for unknown, Bonjour, external-accessory and audio-jack connections, 5000 for
     * TCP and serial port, and 0 for any other type. A null type throws NullPointerException from
     * the enum switch.
     */
    public static long getTimeoutAfterConnectFailure(AccessoryConnectionType connectionType) {
        switch (connectionType) {
            case UNKNOWN:
            case BONJOUR:
            case EXTERNAL_ACCESSORY:
            case AUDIO_JACK:
                return 1000;
            case TCP:
            case SERIAL_PORT:
                return 5000;
            default:
                return 0;
        }
    }
}
