package io.mpos.transactionprovider;

import io.mpos.accessories.components.barcode.StartScanParameters;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.platform.LocalizationToolbox;
import io.mpos.provider.ProviderMode;
import io.mpos.transactionprovider.configuration.SynchronizeConfigurationProcessListener;
import io.mpos.transactionprovider.offline.OfflineModule;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.Locale;

/**
 * The entry point for managing the mPOS system. You can retrieve an instance through {@link io.mpos.MposUi#initialize(Context, ProviderMode, String, String)} or
 * {@link io.mpos.Mpos#getTransactionProvider()}.
 */
public interface TransactionProvider {

    /**
     * Returns the transaction module the provider is referencing.
     *
     * @return a reference to the transaction module
     */
    TransactionModule getTransactionModule();

    /**
     * Returns the accessory module of this provider.
     *
     * @return a reference to the accessory module
     */
    AccessoryModule getAccessoryModule();

    /**
     * Returns the offline module of this provider.
     *
     * @return a reference to the offline module
     */
    OfflineModule getOfflineModule();

    /**
     * Returns the toolbox to localize strings of the SDK
     *
     * @return a reference to the localization toolbox
     */
    LocalizationToolbox getLocalizationToolbox();

    /**
     * Sets the credentials of the merchant in the UI to use for the requests towards the mPOS Transaction Server.
     * You should set valid merchant credentials only and under no circumstances try to simulate credentials of fictitious merchants.
     * You can't change the environment the Client SDK is working with (Live or Sandbox) so only valid, Live and Sandbox, merchant credentials must be passed to this library.
     * You also can't set debugging features the SDK provides in Live environment (e.g. the Update Control feature) so you should make sure that the credentials you pass work with the environment you expect.
     * If you pass credentials invalid for the environment you intend to use you'll receive authentication errors when trying to use the mPOS Transaction Server.
     * Calling this method is only required once per instance of an activity.
     *
     * @param merchantIdentifier your account's merchant identifier
     * @param merchantSecretKey your account's merchant secret key
     */
    @Deprecated
    void setMerchantCredentials(String merchantIdentifier, String merchantSecretKey);

    /**
     * Sets the credentials of the merchant for the specified provider mode in the UI to use for the requests towards the mPOS Transaction Server.
     * You should set valid merchant credentials only and under no circumstances try to simulate credentials of fictitious merchants.
     * You can't change the environment the Client SDK is working with (Live or Sandbox) so only valid, Live and Sandbox, merchant credentials must be passed to this library.
     * You also can't set debugging features the SDK provides in Live environment (e.g. the Update Control feature) so you should make sure that the credentials you pass work with the environment you expect.
     * If you pass credentials invalid for the environment you intend to use you'll receive authentication errors when trying to use the mPOS Transaction Server.
     * Calling this method is only required once per instance of an activity.
     *
     * @param providerMode      the provider mode
     * @param merchantIdentifier your account's merchant identifier
     * @param merchantSecretKey your account's merchant secret key
     */
    void setMerchantCredentials(ProviderMode providerMode, String merchantIdentifier, String merchantSecretKey);

    /**
     * Returns the string value that has previously been passed to {@link #setMerchantCredentials(String, String)} or
     * {@link #setMerchantCredentials(ProviderMode, String, String)} matching the current configuration of the UI.
     *
     * @return a string identifying the Merchant or <code>null</code> if there is no Merchant set.
     */
    String getMerchantIdentifier();

    /**
     * Sets the locale that should be used by the facilities of this SDK: this will affect the format of date and money based outputs as well as text translations.
     * The locale changes for the running app and does not change the default, system-wide mapping from context to locale.
     * If the locale is not set, it falls back to the default locale in the format \-<lang>\[_<COUNTRY>\]\[_#<VARIANT>\] (parsed via {@link java.util.Locale}).
     * E.g., valid locales can be values like \"de\", \"en_US\" or \"es_ES_VARIANT\". \<lang\> is in the ISO 639-1 alpha-2 or ISO 639-2 alpha-3 format and \<COUNTRY\> in the ISO 3166 alpha-2 format.
     *
     * @param locale the locale to use
     */
    void setLocale(Locale locale);

    /**
     * Starts an asynchronous and non-blocking {@link TransactionProcess} to start a {@link Transaction} purchase. The <code>null</code> value of any parameter is not supported
     * apart from {@code listener} especially since providing a it can be used to develop a callback instead of listening for state updates. Upon calling
     * this method the given {@code transactionParameters} parameters are used to create a {@link TransactionProcess} instance configured with the provided
     * {TransactionProcessWithRegistrationListenerlistener}. The {@code accessoryParameters} denote a
     * {Accessory} that should be used to process the transaction.
     * The {@code processParameters} object determines certain aspects of the transaction process.
     *
     * @param processParameters the parameters determining certain aspects of the transaction process
     * @param transactionParameters the parameters for creation of the new transaction
     * @param accessoryParameters the parameters of the accessory to use to process the transaction.
     * @param listener          a non-null {TransactionProcessWithRegistrationListenerlistener} instance
     * @return the new transaction process instance
     */
    TransactionProcess startTransaction(TransactionParameters transactionParameters, AccessoryParameters accessoryParameters, TransactionProcessParameters processParameters, TransactionProcessWithRegistrationListener listener);

    /**
     * Starts an asynchronous and non-blocking {@link TransactionProcess} to start a {@link Transaction} purchase. The <code>null</code> value of any parameter is not supported
     * especially since providing a it can be used to develop a callback instead of listening for state updates. Upon calling
     * this method the given {@code transactionParameters} parameters are used to create a {@link TransactionProcess} instance configured with the provided
     * {TransactionProcessWithRegistrationListenerlistener}. The {@code accessoryParameters} denote a
     * {Accessory} that should be used to process the transaction.
     *
     * @param transactionParameters the parameters for creation of the new transaction
     * @param accessoryParameters the parameters of the accessory to use to process the transaction.
     * @param listener          a non-null {TransactionProcessWithRegistrationListenerlistener} instance
     * @return the new transaction process instance
     */
    TransactionProcess startTransaction(TransactionParameters transactionParameters, AccessoryParameters accessoryParameters, TransactionProcessWithRegistrationListener listener);

    /**
     * Starts an asynchronous and non-blocking {@link TransactionProcess} for a {@link Transaction} that is processed with the given
     * {@code accountParameters} instead of an accessory.
     *
     * @param transactionParameters the parameters for creation of the new transaction
     * @param accountParameters the parameters of the account to use to process the transaction
     * @param listener          a non-null {@code listener} instance
     * @return the new transaction process instance
     */
    TransactionProcess startTransaction(TransactionParameters transactionParameters, AccountParameters accountParameters, BasicTransactionProcessWithRegistrationListener listener);

    /**
     * Re-starts an asynchronous and non-blocking {@link TransactionProcess} for a previously attempted {@link Transaction}.
     * This method requires a server side transaction identifier referencing the previously attempted transaction.
     * The {@code accessoryParameters} denote a {Accessory} that should be used to finish the transaction. The {@code processParameters}
     * object determines certain aspects of the transaction process.
     *
     * @param transactionIdentifier the identifier of the transaction to continue
     * @param accessoryParameters the parameters of the accessory to use to process the transaction
     * @param processParameters the parameters determining certain aspects of the transaction process
     * @param listener          a non-null {@code listener} instance
     * @return the new transaction process instance
     */
    TransactionProcess startTransaction(String transactionIdentifier, AccessoryParameters accessoryParameters, TransactionProcessParameters processParameters, TransactionProcessListener listener);

    /**
     * Re-starts an asynchronous and non-blocking {@link TransactionProcess} for a previously attempted {@link Transaction}.
     * This method requires a server side transaction identifier referencing the previously attempted transaction.
     * The {@code accessoryParameters} denote a {Accessory} that should be used to finish the transaction.
     *
     * @param transactionIdentifier the identifier of the transaction to continue
     * @param accessoryParameters the parameters of the accessory to use to process the transaction
     * @param listener          a non-null {@code listener} instance
     * @return the new transaction process instance
     */
    TransactionProcess startTransaction(String transactionIdentifier, AccessoryParameters accessoryParameters, TransactionProcessListener listener);

    /**
     * Starts an asynchronous and non-blocking process performing an amendment of a {@link Transaction}. The <code>null</code> value of any parameter is not
     * supported especially since providing a listener is required by the process to be able to resolve callbacks. Upon calling this method the
     * given {@code transactionParameters} parameters are used to create a {@link TransactionProcess} instance configured with the provided {@code listener}.
     * In case the amendment needs to be done by physical interaction with the card, use
     * {@link #startTransaction(TransactionParameters, AccessoryParameters, TransactionProcessWithRegistrationListener)} instead.
     *
     * @param transactionParameters the operational parameters for creation of the new transaction
     * @param listener              a non-null {@code listener} instance
     * @return the new transaction process instance
     */
    TransactionProcess amendTransaction(TransactionParameters transactionParameters, BasicTransactionProcessListener listener);

    /**
     * Starts an asynchronous and non-blocking process to access direct card data and promote the read card data through the provided
     * {@code listener}. The <code>null</code> value of any parameter is not supported.
     * This process allows upfront card data to be gathered, e.g. to
     * perform customer specific processing before starting a transaction.
     *
     * @param parameters          the parameters of the accessory to read the card with
     * @param listener the listener for the process
     * @return the card process instance
     */
    CardProcess readCard(AccessoryParameters parameters, ReadCardProcessListener listener);

    /**
     * Prints the customer receipt of a transaction. The {@code transactionIdentifier} of the transaction as well as
     * the {@code accessoryParameters} describing the intended accessory and the {@code listener} for receiving callbacks need to be provided.
     * The value of an argument provided must not be <code>null</code>.
     *
     * @param transactionIdentifier    the identifier of the transaction
     * @param accessoryParameters      the parameters of the accessory to print with
     * @param listener          the listener for receiving callbacks
     * @return the printing process that is used to print the receipt
     */
    PrintingProcess printCustomerReceiptForTransaction(String transactionIdentifier, AccessoryParameters accessoryParameters, PrintingProcessListener listener);

    /**
     * Starts a process that scans a barcode through the accessory referred to in the given
     * {@code accessoryParameters}. The value of an argument provided must not be <code>null</code>.
     *
     * @param accessoryParameters the accessory parameters of the accessory to use for barcode scans
     * @param scanParameters      the parameters for the barcode scan
     * @param listener            the listener for the scanning process
     * @return the barcode scanning process
     */
    BarcodeScanProcess startBarcodeScan(AccessoryParameters accessoryParameters, StartScanParameters scanParameters, BarcodeScanProcessListener listener);

    /**
     * Starts an asynchronous and non-blocking process making the mPOS
     * Client SDK update the offline configuration for the current merchant.
     *
     * @param listener the listener providing a callback upon completion of the update
     */
    void synchronizeConfiguration(SynchronizeConfigurationProcessListener listener);
}
