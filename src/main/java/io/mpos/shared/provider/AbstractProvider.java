/*
 * Base provider that owns the state every concrete provider shares: the internal event queue, the
 * set of registered accessories, the online and offline processors and configurations, the receipt
 * factory and the localisation toolbox. The constructor wires platform services in a fixed order:
 * event queue, static locale, assets, logging, localisation, service URLs and whitelist cache.
 * Processors, configurations, provider mode and supported actions are never assigned here, so
 * their getters return null or an empty set until a subclass fills them. Every listener add and
 * remove method only forwards to the event queue, and several add methods reject null first.
 * setLocale rebuilds the receipt factory from the assets handler and the current offline
 * configuration.
 */
package io.mpos.shared.provider;

import io.mpos.operations.AccessoryOperations;
import io.mpos.operations.TransactionOperations;
import io.mpos.operations.TransactionFilterOperations;
import io.mpos.operations.ProviderUrls;
import io.mpos.receipts.ReceiptLocalizationLoader;
import io.mpos.receipts.DefaultReceiptFactory;
import io.mpos.receipts.ReceiptFactory;
import io.mpos.storage2.StorageManagerApi;
import io.mpos.accessories.Accessory;
import io.mpos.platform.LocalizationToolbox;
import io.mpos.platform.PlatformToolkit;
import io.mpos.platform.SettableLocalizationToolbox;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderWithServerSubsystem;
import io.mpos.provider.listener.AccessoryComponentListener;
import io.mpos.provider.listener.AccessoryConnectionStateListener;
import io.mpos.provider.listener.AccessoryProvisionListener;
import io.mpos.provider.listener.AccessoryUpdateListener;
import io.mpos.provider.listener.CaptureTransactionListener;
import io.mpos.provider.listener.ProviderComponentListener;
import io.mpos.provider.listener.QueryTransactionsListener;
import io.mpos.provider.listener.RefundTransactionListener;
import io.mpos.provider.listener.SendCustomerReceiptListener;
import io.mpos.provider.listener.TipAdjustTransactionListener;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.provider.listener.TransactionLookupWithSessionIdentifierListener;
import io.mpos.provider.listener.TransactionLookupWithTransactionIdentifierListener;
import io.mpos.provider.listener.TransactionRegisterListener;
import io.mpos.shared.accessories.AbstractAccessory;
import io.mpos.shared.cache.WhitelistCache;
import io.mpos.shared.cache.WhitelistMemoryCache;
import io.mpos.shared.helper.AssetsHandler;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.configuration.OfflineConfiguration;
import io.mpos.shared.provider.configuration.OnlineConfiguration;
import io.mpos.shared.provider.listener.InternalEventQueue;
import io.mpos.shared.receipt.ReceiptLocalization;
import io.mpos.transactions.TransactionAction;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * This is the base provider implementation, that contains methods used by all providers.
 *
 */
public abstract class AbstractProvider implements ProviderWithServerSubsystem {

    /**
     * The KEY for logging.
     */
    private static final String DEFAULT_LOGGER_KEY = "DEFAULT_LOGGER";

    /**
     * The currently used {@link Locale}.
     */
    public static Locale sLocale;

    /**
     * The {@link AccessoryOperations} used for operations.
     */
    protected AccessoryOperations mAccessoryProcessor;

    /**
     * The {@link AccessoryOperations} used for all offline operations.
     */
    protected AccessoryOperations mOfflineAccessoryProcessor;

    /**
     * The {@link OfflineConfiguration} used by this provider.
     */
    protected OfflineConfiguration mOfflineConfiguration;

    /**
     * The {@link TransactionOperations} used for operations.
     */
    protected TransactionOperations mOfflineTransactionProcessor;

    /**
     * The {@link TransactionFilterOperations} enabling querying transactions.
     */
    protected TransactionFilterOperations mOfflineTransactionQueryProcessor;

    /**
     * The {@link OnlineConfiguration} used by this provider.
     */
    protected OnlineConfiguration mOnlineConfiguration;

    /**
     * The {@link ProviderMode} that is used by this instance of {@link AbstractProvider}.
     */
    protected ProviderMode mProviderMode;

    /**
     * The {@link ReceiptFactory} used for receipt creation.
     */
    protected ReceiptFactory mReceiptFactory;

    /**
     * The {@link StorageManagerApi} used for data storage.
     */
    protected StorageManagerApi mStorageManager;

    /**
     * The {@link EnumSet} indicating the currently supported {@link TransactionAction}.
     *
     */
    protected EnumSet<TransactionAction> mSupportedActions = EnumSet.noneOf(TransactionAction.class);

    /**
     * Registered {@link Accessory}s.
     */
    protected Set<Accessory> mAccessories = Collections.synchronizedSet(new HashSet<Accessory>());

    /**
     * The {@link InternalEventQueue}, where all listeners are registered.
     */
    protected InternalEventQueue mInternalEventQueue;

    /**
     * The {@link LocalizationToolbox} is used as the localization facade.
     */
    protected SettableLocalizationToolbox mLocalizationToolbox;

    /**
     * The {@link PlatformToolkit}.
     */
    protected PlatformToolkit mPlatformToolkit;

    /**
     * Constant holding the default service configuration to the payment service.
     */
    protected final ProviderUrls mServiceConfig;

    /**
     * The {@link TransactionOperations} used for operations.
     */
    protected TransactionOperations mTransactionProcessor;

    /**
     * The {@link TransactionFilterOperations} enabling querying transactions.
     */
    protected TransactionFilterOperations mTransactionQueryProcessor;

    /**
     * The {@link WhitelistCache} used for storing the whitelists.
     */
    protected WhitelistCache mWhitelistCache;

    /**
     * Constructor.
     *
     * @param aPlatformToolkit the {@link PlatformToolkit} used for reference.
     */
    public AbstractProvider(PlatformToolkit aPlatformToolkit) {
        // The queue is built from the platform's event dispatcher before anything else; all
        // listener registration methods and hardReset go through it.
        mInternalEventQueue = new InternalEventQueue(aPlatformToolkit.getEventDispatcher());

        // sLocale is static, so constructing any provider replaces the locale that getLocale
        // returns on every existing instance.
        sLocale = aPlatformToolkit.getDeviceInformation().getLocale();
        // AssetsHandler must be initialised here because setLocale later reads
        // AssetsHandler.getInstance() to load receipt localisation.
        AssetsHandler.init(aPlatformToolkit.getAssetsLoader());

        // Logging state is cleared before the default logger is registered under
        // DEFAULT_LOGGER_KEY with the platform logger and its debug-build flag.
        Log.clear();
        Log.init(DEFAULT_LOGGER_KEY, aPlatformToolkit.getLogger(), aPlatformToolkit.isDebugBuild());

        // Kept so setLocale can push later locale changes into the toolbox that
        // getLocalizationToolbox hands out.
        mLocalizationToolbox = aPlatformToolkit.getLocalizationToolbox();

        mPlatformToolkit = aPlatformToolkit;

        // mServiceConfig is final and this is its only assignment.
        mServiceConfig = new ProviderUrls();

        // The whitelist cache lifetime is twenty times Helper.MILLISECONDS_PER_MINUTE, computed in
        // long arithmetic.
        mWhitelistCache = new WhitelistMemoryCache(20L * Helper.MILLISECONDS_PER_MINUTE);
    }

    /**
     * Adds the {@link Accessory} to the pool of connected accessories.
     *
     * @param aAccessory the {@link Accessory} to add.
     */
    protected void addAccessory(Accessory aAccessory) {
        // mAccessories is wrapped by Collections.synchronizedSet, so each add is synchronized on
        // the set; adding an accessory already present by equals leaves the set unchanged.
        mAccessories.add(aAccessory);
    }

    /**
     * This method, like the capture, provider-component, query, receipt and tip-adjust
     * registrations, has no null check, so a null listener goes straight to the queue.
     */
    @Override
    public void addAccessoryComponentListener(AccessoryComponentListener aListener) {
        mInternalEventQueue.addAccessoryComponentListener(aListener);
    }

    @Override
    public void addAccessoryConnectionStateListener(AccessoryConnectionStateListener aListener) {
        // Null is rejected with IllegalArgumentException before the queue is touched, so nothing
        // is registered on failure.
        if (aListener == null) {
            throw new IllegalArgumentException("The listener must not be null");
        }

        mInternalEventQueue.addAccessoryConnectionStateListener(aListener);
    }

    @Override
    public void addAccessoryProvisionListener(AccessoryProvisionListener aListener) {
        if (aListener == null) {
            throw new IllegalArgumentException("The listener must not be null");
        }

        mInternalEventQueue.addAccessoryProvisionListener(aListener);
    }

    @Override
    public void addAccessoryUpdateListener(AccessoryUpdateListener aListener) {
        if (aListener == null) {
            throw new IllegalArgumentException("The listener must not be null");
        }

        mInternalEventQueue.addAccessoryUpdateListener(aListener);
    }

    @Override
    public void addCaptureTransactionListener(CaptureTransactionListener aListener) {
        mInternalEventQueue.addCaptureTransactionListener(aListener);
    }

    @Override
    public void addProviderComponentListener(ProviderComponentListener aListener) {
        mInternalEventQueue.addProviderComponentListener(aListener);
    }

    @Override
    public void addQueryTransactionsListener(QueryTransactionsListener aListener) {
        mInternalEventQueue.addQueryTransactionsListener(aListener);
    }

    @Override
    public void addSendCustomerReceiptListener(SendCustomerReceiptListener aListener) {
        // The queue calls this registration addReceiptSendListener;
        // removeSendCustomerReceiptListener uses the matching removeReceiptSendListener.
        mInternalEventQueue.addReceiptSendListener(aListener);
    }

    @Override
    public void addTipAdjustTransactionListener(TipAdjustTransactionListener aListener) {
        mInternalEventQueue.addTipAdjustTransactionListener(aListener);
    }

    @Override
    public void addTransactionListener(TransactionListener aListener) {
        if (aListener == null) {
            throw new IllegalArgumentException("The listener must not be null");
        }

        mInternalEventQueue.addTransactionListener(aListener);
    }

    @Override
    public void addTransactionLookupWithSessionIdentifierListener(TransactionLookupWithSessionIdentifierListener aListener) {
        if (aListener == null) {
            throw new IllegalArgumentException("The listener must not be null");
        }

        mInternalEventQueue.addTransactionLookupWithSessionIdentifierListener(aListener);
    }

    @Override
    public void addTransactionLookupWithTransactionIdentifierListener(TransactionLookupWithTransactionIdentifierListener aListener) {
        if (aListener == null) {
            throw new IllegalArgumentException("The listener must not be null");
        }

        mInternalEventQueue.addTransactionLookupWithTransactionIdentifierListener(aListener);
    }

    @Override
    public void addTransactionRefundListener(RefundTransactionListener aListener) {
        if (aListener == null) {
            throw new IllegalArgumentException("The listener must not be null");
        }

        mInternalEventQueue.addTransactionRefundListener(aListener);
    }

    @Override
    public void addTransactionRegisterListener(TransactionRegisterListener aListener) {
        if (aListener == null) {
            throw new IllegalArgumentException("The listener must not be null");
        }

        mInternalEventQueue.addTransactionRegisterListener(aListener);
    }

    @Override
    public Set<Accessory> getAccessories() {
        // The live synchronized set is returned, not a copy: changes from addAccessory and
        // removeAccessory show through, and callers iterating it must synchronize on the set as
        // Collections.synchronizedSet requires.
        return mAccessories;
    }

    /**
     * Getter for {@link AccessoryOperations}.
     *
     * @return the instance of {@link AccessoryOperations}.
     */
    public AccessoryOperations getAccessoryProcessor() {
        // Null until a subclass assigns mAccessoryProcessor.
        return mAccessoryProcessor;
    }

    /**
     * The Getter for the current {@link Locale}.
     *
     * @return the {@link Locale}.
     */
    public Locale getLocale() {
        // Reads the static field, so the value may have been set by another instance's constructor
        // or setLocale call.
        return sLocale;
    }

    @Override
    public LocalizationToolbox getLocalizationToolbox() {
        return mLocalizationToolbox;
    }

    /**
     * Getter for {@link TransactionOperations}.
     *
     * @return the instance of {@link TransactionOperations}.
     */
    public TransactionOperations getOfflineTransactionProcessor() {
        return mOfflineTransactionProcessor;
    }

    /**
     * Getter for the current instance of {@link PlatformToolkit}.
     *
     * @return the instance of {@link PlatformToolkit}.
     */
    public PlatformToolkit getPlatformToolkit() {
        return mPlatformToolkit;
    }

    @Override
    public ProviderMode getProviderMode() {
        // mProviderMode is not assigned in this class, so this returns null unless a subclass sets
        // it.
        return mProviderMode;
    }

    @Override
    public EnumSet<TransactionAction> getSupportedActions() {
        // The mutable EnumSet itself is returned; it starts empty and holds only what a subclass
        // adds.
        return mSupportedActions;
    }

    /**
     * Getter for {@link TransactionOperations}.
     *
     * @return the instance of {@link TransactionOperations}.
     */
    public TransactionOperations getTransactionProcessor() {
        return mTransactionProcessor;
    }

    public void hardReset() {
        // Only the event queue is reset; accessories, processors, configurations and locale are
        // left as they are.
        mInternalEventQueue.reset();
    }

    /**
     * Reacts to the internal accessory disconnect event.
     *
     * @param aAccessory the {@link AbstractAccessory} that has just disconnected.
     */
    public abstract void internalReactToAccessoryDisconnect(AbstractAccessory aAccessory);

    /**
     * Removes the {@link Accessory} from the pool of connected accessories.
     *
     * @param aAccessory the {@link Accessory} to remove.
     */
    protected void removeAccessory(Accessory aAccessory) {
        // Removing an accessory that is not in the set leaves it unchanged.
        mAccessories.remove(aAccessory);
    }

    @Override
    public void removeAccessoryComponentListener(AccessoryComponentListener aListener) {
        // None of the remove methods check for null; the argument is passed to the queue as given.
        mInternalEventQueue.removeAccessoryComponentListener(aListener);
    }

    @Override
    public void removeAccessoryConnectionStateListener(AccessoryConnectionStateListener aListener) {
        mInternalEventQueue.removeAccessoryConnectionStateListener(aListener);
    }

    @Override
    public void removeAccessoryProvisionListener(AccessoryProvisionListener aListener) {
        mInternalEventQueue.removeAccessoryProvisionListener(aListener);
    }

    @Override
    public void removeAccessoryUpdateListener(AccessoryUpdateListener aListener) {
        mInternalEventQueue.removeAccessoryUpdateListener(aListener);
    }

    @Override
    public void removeCaptureTransactionListener(CaptureTransactionListener aListener) {
        mInternalEventQueue.removeCaptureTransactionListener(aListener);
    }

    @Override
    public void removeProviderComponentListener(ProviderComponentListener aListener) {
        mInternalEventQueue.removeProviderComponentListener(aListener);
    }

    @Override
    public void removeQueryTransactionsListener(QueryTransactionsListener aListener) {
        mInternalEventQueue.removeQueryTransactionsListener(aListener);
    }

    @Override
    public void removeSendCustomerReceiptListener(SendCustomerReceiptListener aListener) {
        mInternalEventQueue.removeReceiptSendListener(aListener);
    }

    @Override
    public void removeTipAdjustTransactionListener(TipAdjustTransactionListener aListener) {
        mInternalEventQueue.removeTipAdjustTransactionListener(aListener);
    }

    @Override
    public void removeTransactionListener(TransactionListener aListener) {
        mInternalEventQueue.removeTransactionListener(aListener);
    }

    @Override
    public void removeTransactionLookupWithSessionIdentifierListener(TransactionLookupWithSessionIdentifierListener aListener) {
        mInternalEventQueue.removeTransactionLookupWithSessionIdentifierListener(aListener);
    }

    @Override
    public void removeTransactionLookupWithTransactionIdentifierListener(TransactionLookupWithTransactionIdentifierListener aListener) {
        mInternalEventQueue.removeTransactionLookupWithTransactionIdentifierListener(aListener);
    }

    @Override
    public void removeTransactionRefundListener(RefundTransactionListener aListener) {
        mInternalEventQueue.removeTransactionRefundListener(aListener);
    }

    @Override
    public void removeTransactionRegisterListener(TransactionRegisterListener aListener) {
        mInternalEventQueue.removeTransactionRegisterListener(aListener);
    }

    @Override
    public void setLocale(Locale aLocale) {
        // The static locale is set first so the localisation load and receipt factory below both
        // use the new value.
        sLocale = aLocale;

        // Receipt texts for the new locale are loaded through the assets handler set up in the
        // constructor.
        ReceiptLocalization localization = new ReceiptLocalizationLoader(AssetsHandler.getInstance()).loadLocalization(sLocale);
        // The previous receipt factory is discarded; the new one captures mOfflineConfiguration as
        // it is now, so if that is still null or is replaced later, the factory keeps the old
        // value until setLocale runs again.
        mReceiptFactory = new DefaultReceiptFactory(sLocale, localization, mOfflineConfiguration);

        // The toolbox is updated last, with the same locale passed in.
        mLocalizationToolbox.setLocale(aLocale);
    }
}
