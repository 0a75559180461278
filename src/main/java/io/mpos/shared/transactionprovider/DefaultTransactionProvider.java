/*
 * Sets up the SDK's transaction entry point around one server-backed provider and builds the
 * transaction, accessory, offline and process-factory modules around a single ProcessTracker, so a
 * busy state set by any of them is visible here. Each public start method checks its arguments
 * with ParameterValidator, some also refuse while a card process is ongoing, then creates a
 * process through the factory or directly, starts it and returns it. The provider is also
 * published through MposHelper as the shared provider, and several methods cast it to
 * DefaultProvider.
 */
package io.mpos.shared.transactionprovider;

import io.mpos.barcodescan.DefaultBarcodeScanProcess;
import io.mpos.process.TransactionProcessFactory;
import io.mpos.offline.process.DefaultOfflineModule;
import io.mpos.cardpresent.DefaultCardProcess;
import io.mpos.cardpresent.DefaultPrintingProcess;
import io.mpos.cardpresent.SynchronizeConfigurationProcess;
import io.mpos.accessories.components.barcode.StartScanParameters;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.platform.LocalizationToolbox;
import io.mpos.platform.PlatformToolkit;
import io.mpos.provider.Provider;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.provider.ProviderWithServerSubsystem;
import io.mpos.shared.MposHelper;
import io.mpos.shared.helper.ParameterValidator;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.TransactionLocalRegistrationService;
import io.mpos.transactionprovider.AccessoryModule;
import io.mpos.transactionprovider.BarcodeScanProcess;
import io.mpos.transactionprovider.BarcodeScanProcessListener;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.BasicTransactionProcessWithRegistrationListener;
import io.mpos.transactionprovider.CardProcess;
import io.mpos.transactionprovider.DefaultTransactionModule;
import io.mpos.transactionprovider.PrintingProcess;
import io.mpos.transactionprovider.PrintingProcessListener;
import io.mpos.transactionprovider.ReadCardProcessListener;
import io.mpos.transactionprovider.StartableTransactionProcess;
import io.mpos.transactionprovider.TransactionModule;
import io.mpos.transactionprovider.TransactionProcess;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactionprovider.TransactionProcessWithRegistrationListener;
import io.mpos.transactionprovider.TransactionProvider;
import io.mpos.transactionprovider.configuration.SynchronizeConfigurationProcessListener;
import io.mpos.transactionprovider.offline.OfflineModule;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Locale;

public class DefaultTransactionProvider implements TransactionProvider {

    private static final String TAG = "TransactionProvider";

    /**
     * Server-backed provider handed to every module and process built here. hardReset and
     * startBarcodeScan cast it to DefaultProvider, so those two need that concrete type.
     */
    private ProviderWithServerSubsystem mProvider;
    /**
     * One tracker shared by the transaction module, accessory module, process factory and offline
     * module, which lets the busy checks in this class see processes any of them started.
     */
    private ProcessTracker mProcessTracker;
    private DefaultAccessoryModule mAccessoryModule;
    private DefaultTransactionModule mTransactionModule;
    private TransactionProcessFactory mTransactionProcessFactory;
    private DefaultOfflineModule mOfflineModule;

    /**
     * Profiler singleton; init marks this provider as the trigger source.
     */
    private Profiler mProfiler = Profiler.getInstance();

    /**
     * Clears any earlier shared provider, builds a DefaultProvider from the toolkit and options,
     * publishes it, and only then runs init, which needs mProvider set.
     */
    public DefaultTransactionProvider(PlatformToolkit platformToolkit, ProviderOptions providerOptions) {
        MposHelper.clearSharedProvider();

        mProvider = new DefaultProvider(platformToolkit, providerOptions);
        MposHelper.setSharedProvider(mProvider);

        init();
    }

    /**
     * The given provider must be a ProviderWithServerSubsystem, otherwise the cast throws
     * ClassCastException before anything is published.
     */
    public DefaultTransactionProvider(Provider provider) {
        MposHelper.clearSharedProvider();

        mProvider = (ProviderWithServerSubsystem) provider;
        MposHelper.setSharedProvider(mProvider);

        init();
    }

    /**
     * Only the card flag is checked, so accessory, non-card and batch submission work does not
     * block the card-based starts that call this.
     */
    private void checkCardProcessOngoing() {
        if (mProcessTracker.isCardProcessOngoing()) {
            throw new MposRuntimeException(ErrorType.TRANSACTION_BUSY, "A process is already ongoing!");
        }
    }

    /**
     * Order matters: the tracker comes first because every module receives it, the factory needs
     * the accessory module, and the offline module needs the factory.
     */
    private void init() {
        mProfiler.setTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);

        mProcessTracker = new ProcessTracker();
        mTransactionModule = new DefaultTransactionModule(mProvider, mProcessTracker);
        mAccessoryModule = new DefaultAccessoryModule(mProvider, mProcessTracker);
        mTransactionProcessFactory = new TransactionProcessFactory(mProvider, new TransactionLocalRegistrationService(), mAccessoryModule, mProcessTracker);
        mOfflineModule = new DefaultOfflineModule(mProvider, mProcessTracker, mTransactionProcessFactory);
    }

    @Override
    public TransactionProcess amendTransaction(TransactionParameters parameters, BasicTransactionProcessListener listener) {

        // Values and names are matched by position in the two lists.
        ParameterValidator.checkNull(Arrays.asList(parameters, listener), Arrays.asList("transactionParameters", "listener"));

        StartableTransactionProcess process = mTransactionProcessFactory.createProcess(parameters, listener);
        process.start();

        return process;
    }

    @Override
    public AccessoryModule getAccessoryModule() {
        return mAccessoryModule;
    }

    @Override
    public LocalizationToolbox getLocalizationToolbox() {
        return mProvider.getLocalizationToolbox();
    }

    @Override
    public String getMerchantIdentifier() {
        return mProvider.getProviderOptions().getMerchantIdentifier();
    }

    @Override
    public OfflineModule getOfflineModule() {
        return mOfflineModule;
    }

    public ProcessTracker getProcessTracker() {
        return mProcessTracker;
    }

    public Provider getProvider() {
        return mProvider;
    }

    @Override
    public TransactionModule getTransactionModule() {
        return mTransactionModule;
    }

    /**
     * Resets the provider (cast to DefaultProvider) and the accessory module, then clears every
     * tracker flag and the counter so later busy checks see an idle state.
     */
    public void hardReset() {
        ((DefaultProvider) mProvider).hardReset();
        mAccessoryModule.hardReset();
        mProcessTracker.reset();
    }

    @Override
    public PrintingProcess printCustomerReceiptForTransaction(String transactionIdentifier, AccessoryParameters accessoryParameters, PrintingProcessListener printingProcessListener) {
        // The identifier must be non-null and non-empty; the listener is not validated and no busy
        // check is made.
        ParameterValidator.checkNullOrEmpty(Arrays.asList(transactionIdentifier), Arrays.asList("transactionIdentifier"));
        // accessoryParameters is checked before getAccessoryFamily is called on it, so a null
        // argument is reported by the validator and not by a NullPointerException on the next
        // line.
        ParameterValidator.checkNull(Arrays.asList(accessoryParameters), Arrays.asList("accessoryParameters"));
        ParameterValidator.checkNull(Arrays.asList(accessoryParameters.getAccessoryFamily()), Arrays.asList("accessoryFamily"));

        DefaultPrintingProcess printingProcess = new DefaultPrintingProcess(mProvider, mProcessTracker, accessoryParameters, printingProcessListener);
        // The printing process begins by looking up the transaction, and the process is returned
        // for the caller to follow through its listener.
        printingProcess.lookupTransaction(transactionIdentifier);
        return printingProcess;
    }

    @Override
    public CardProcess readCard(AccessoryParameters accessoryParameters, ReadCardProcessListener readCardProcessListener) {

        ParameterValidator.checkNull(Arrays.asList(accessoryParameters), Arrays.asList("accessoryParameters"));
        ParameterValidator.checkNull(Arrays.asList(accessoryParameters.getAccessoryFamily()), Arrays.asList("accessoryFamily"));

        // Runs after validation and before the process is built, so a second read fails with
        // TRANSACTION_BUSY while a card process holds the flag.
        checkCardProcessOngoing();

        DefaultCardProcess cardProcess = new DefaultCardProcess(mProvider, mAccessoryModule, mProcessTracker, accessoryParameters, readCardProcessListener);
        cardProcess.start();
        return cardProcess;
    }

    @Override
    public void setLocale(Locale locale) {
        mProvider.setLocale(locale);
    }

    @Override
    public void setMerchantCredentials(ProviderMode mode, String merchantIdentifier, String merchantSecretKey) {
        // Uses isOngoing, which covers card, accessory, non-card and batch work, so credentials
        // cannot change while any kind of process runs.
        if (mProcessTracker.isOngoing()) {
            throw new MposRuntimeException(ErrorType.TRANSACTION_BUSY, "A process is ongoing. Cannot change credentials when a process is ongoing");
        }

        // The new options allow every TransactionAction via EnumSet.allOf and replace the
        // provider's current options.
        ProviderOptions options = MposHelper.getProviderOptionsFactory().createProviderOptions(mode, merchantIdentifier, merchantSecretKey, EnumSet.allOf(TransactionAction.class));
        mProvider.setProviderOptions(options);
    }

    @Override
    public void setMerchantCredentials(String merchantIdentifier, String merchantSecretKey) {
        // Keeps the provider's current mode and delegates, so the same busy check applies.
        ProviderMode mode = mProvider.getProviderMode();
        setMerchantCredentials(mode, merchantIdentifier, merchantSecretKey);
    }

    @Override
    public BarcodeScanProcess startBarcodeScan(AccessoryParameters accessoryParameters, StartScanParameters startScanParameters, BarcodeScanProcessListener listener) {
        // No argument validation or busy check here; the event dispatcher comes from the
        // DefaultProvider's platform toolkit.
        DefaultBarcodeScanProcess barcodeScanProcess = new DefaultBarcodeScanProcess(
                ((DefaultProvider)mProvider).getPlatformToolkit().getEventDispatcher(),
                accessoryParameters,
                startScanParameters,
                mAccessoryModule,
                listener);
        barcodeScanProcess.start();
        return barcodeScanProcess;
    }

    @Override
    public TransactionProcess startTransaction(TransactionParameters parameters, AccessoryParameters accessoryParameters, TransactionProcessWithRegistrationListener listener) {

        // Passes null process parameters; the four-argument overload does not validate them, so
        // null is accepted.
        return startTransaction(parameters, accessoryParameters, null, listener);
    }

    @Override
    public TransactionProcess startTransaction(TransactionParameters parameters, AccessoryParameters accessoryParameters, TransactionProcessParameters processParameters, TransactionProcessWithRegistrationListener listener) {

        // processParameters is left out of the check and may be null.
        ParameterValidator.checkNull(Arrays.asList(parameters, accessoryParameters, listener), Arrays.asList("transactionParameters", "accessoryParameters", "listener"));

        checkCardProcessOngoing();

        // Creates an online process; the card busy check above has already passed.
        StartableTransactionProcess process = mTransactionProcessFactory.createOnlineProcess(parameters, accessoryParameters, processParameters, listener);
        process.start();

        return process;
    }

    @Override
    public TransactionProcess startTransaction(TransactionParameters parameters, AccountParameters accountParameters,
	                                           BasicTransactionProcessWithRegistrationListener listener) {

        // Wallet payments use account parameters and no card reader, so no card busy check is
        // made.
        ParameterValidator.checkNull(Arrays.asList(parameters, accountParameters, listener), Arrays.asList("transactionParameters", "accountParameters", "listener"));

        StartableTransactionProcess process = mTransactionProcessFactory.createWalletProcess(parameters, accountParameters, listener);
        process.start();

        return process;
    }

    @Override
    public TransactionProcess startTransaction(String sessionIdentifier, AccessoryParameters accessoryParameters, TransactionProcessListener listener) {
        // Passes null process parameters, which the overload below does not validate.
        return startTransaction(sessionIdentifier, accessoryParameters, null, listener);
    }

    @Override
    public TransactionProcess startTransaction(String sessionIdentifier, AccessoryParameters accessoryParameters, TransactionProcessParameters processParameters, TransactionProcessListener listener) {
        // sessionIdentifier is only checked for null, not for being empty.
        ParameterValidator.checkNull(Arrays.asList(sessionIdentifier, accessoryParameters, listener), Arrays.asList("sessionIdentifier", "accessoryParameters", "listener"));

        checkCardProcessOngoing();

        StartableTransactionProcess process = mTransactionProcessFactory.createProcessForIdentifier(sessionIdentifier, accessoryParameters, processParameters, listener);
        process.start();

        return process;
    }

    @Override
    public void synchronizeConfiguration(SynchronizeConfigurationProcessListener processListener) {
        // Nothing is returned, so the synchronization outcome reaches the caller only through
        // processListener.
        SynchronizeConfigurationProcess process = new SynchronizeConfigurationProcess(mProvider, processListener);

        process.synchronize();
    }
}
