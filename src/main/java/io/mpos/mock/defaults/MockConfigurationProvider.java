/*
 * Holds one mutable set of mock payment settings that the mock reads through MockConfiguration,
 * plus two static instances: the one in use (getInstance) and a reference copy
 * (getDefaultInstance). Values come from field initializers and the constructor, then change
 * through single setters, resetToDefaults, or applyScenarioForAmount. applyScenarioForAmount
 * compares the amount with fixed trigger values and runs one scenario method; each of these first
 * calls applyDefaults and then overrides one or two fields. Any amount that matches no trigger
 * copies most fields from the default instance instead. The three reset paths (applyDefaults,
 * copyFrom, resetToDefaults) each cover a different set of fields.
 */
package io.mpos.mock.defaults;

import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.mock.MockConfiguration;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Mutable mock settings read through MockConfiguration. Out of the box the payment accessory and
 * the gateway both approve, with an ICC source and the VISA scheme. Setters change single
 * behaviors, and applyScenarioForAmount switches a whole scenario by the transaction amount.
 * Fields are plain and unsynchronized. getInstance hands out the settings in use, and
 * getDefaultInstance the settings that a plain amount brings back.
 */
public class MockConfigurationProvider implements MockConfiguration {


    /**
     * Not one of the triggers, so passing it to applyScenarioForAmount reaches the final branch
     * and copies from the default instance.
     */
    public static final BigDecimal AMOUNT_12_34 = new BigDecimal("12.34");

    /**
     * applyScenarioForAmount matches each trigger with compareTo, so scale is ignored: 106, 106.0
     * and 106.00 all select the reset branch. The trigger values are all distinct, so at most one
     * branch matches any amount.
     */
    public static final BigDecimal TRIGGER_RESET_DEFAULTS = new BigDecimal("106");
    public static final BigDecimal TRIGGER_PIN_ASK_OK = new BigDecimal("107.1");
    public static final BigDecimal TRIGGER_ASK_SIGNATURE = new BigDecimal("108.2");
    public static final BigDecimal TRIGGER_DECLINE_OFFLINE = new BigDecimal("109.3");
    public static final BigDecimal TRIGGER_DECLINE_ONLINE = new BigDecimal("110.4");
    public static final BigDecimal TRIGGER_ABORT = new BigDecimal("111.5");
    public static final BigDecimal TRIGGER_PIN_ASK_OK_ABORT = new BigDecimal("112.6");
    public static final BigDecimal TRIGGER_ICC_MULTIPLE_APPS = new BigDecimal("113.73");
    public static final BigDecimal TRIGGER_GATEWAY_DECLINE = new BigDecimal("114.99");
    public static final BigDecimal TRIGGER_GATEWAY_EXECUTE_ERROR = new BigDecimal("119.1");
    /**
     * Because compareTo ignores scale, 115, 115.0 and 115.00 all select the finalize-error
     * scenario.
     */
    public static final BigDecimal TRIGGER_GATEWAY_FINALIZE_ERROR = new BigDecimal("115.0");
    public static final BigDecimal TRIGGER_MASTERCARD = new BigDecimal("116.55");
    public static final BigDecimal TRIGGER_GATEWAY_INCONCLUSIVE = new BigDecimal("117.7");
    /**
     * Lower than the reset trigger but matched by exact value like the others, not by range.
     */
    public static final BigDecimal TRIGGER_GATEWAY_EARLY_APPROVE = new BigDecimal("102.79");
    /**
     * The DCC scenario is the only path here that sets dccLookupBehavior to SUCCESSFUL.
     * applyDefaults does not reset it, so it stays set through later trigger amounts.
     */
    public static final BigDecimal TRIGGER_DCC_SUCCESS = new BigDecimal("80.23");

    /**
     * Both are built when the class loads and never reassigned, so a scenario applied to the
     * instance in use leaves the default instance as it is.
     */
    private static MockConfigurationProvider DEFAULT_INSTANCE =  new MockConfigurationProvider();
    /**
     * getInstance returns this same object on every call, so a setter called through one caller's
     * reference is seen by every other caller.
     */
    private static MockConfigurationProvider SHARED_INSTANCE = new MockConfigurationProvider();

    /**
     * The return type is the interface, so callers see only what MockConfiguration declares.
     */
    public static  MockConfiguration getInstance() {
        return SHARED_INSTANCE;
    }

    /**
     * Set by the constructor, not by an initializer. The field initializers below run before the
     * constructor body.
     */
    private AccessoryConnectionBehavior accessoryConnectionBehavior;
    private AccessoryUpdateBehavior accessoryUpdateBehavior;
    /**
     * Left null by the constructor, so a fresh instance returns null from
     * getUpdateRequirementComponents. applyDefaults sets it to an empty set, and copyFrom takes
     * the other instance's value, which may be null.
     */
    private EnumSet<AccessoryUpdateRequirementComponent> updateRequirementComponents;
    /**
     * Set to false only by the constructor and resetToDefaults. applyDefaults and copyFrom leave
     * it as it is.
     */
    private boolean accessoryGetsStuckDuringDisplay;

    /**
     * These initial values match what applyDefaults and resetToDefaults write, so a fresh instance
     * starts in the approve scenario.
     */
    private PaymentAccessoryBehavior paymentAccessoryBehavior = PaymentAccessoryBehavior.APPROVE;
    private EnumSet<PaymentAccessoryOptions> paymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.NONE);
    /**
     * applyDefaults and copyFrom leave extra features as they are. Only the setter and
     * resetToDefaults change them.
     */
    private EnumSet<PaymentAccessoryExtraFeature> paymentAccessoryExtraFeatures = EnumSet.noneOf(PaymentAccessoryExtraFeature.class);
    private PaymentAccessorySource paymentAccessorySource = PaymentAccessorySource.ICC;
    /**
     * No initializer. The constructor sets VISA, and the Mastercard scenario is the only scenario
     * that changes it.
     */
    private PaymentDetailsScheme paymentDetailsScheme;

    private GatewayBehavior gatewayBehavior = GatewayBehavior.APPROVE;
    /**
     * Changed only by its setter and resetToDefaults. Trigger amounts and copyFrom keep whatever
     * value was last set.
     */
    private GatewayProvisioningBehavior gatewayProvisioningBehavior = GatewayProvisioningBehavior.SUCCESS;
    private EnumSet<GatewayOptions> gatewayOptions = EnumSet.of(GatewayOptions.NONE);
    /**
     * Starts as every source. The setter stores null as given, with no replacement.
     */
    private EnumSet<PaymentDetailsSource> gatewayProcessingOptionsAllowedSources = EnumSet.allOf(PaymentDetailsSource.class);
    private WhitelistBehavior whitelistBehavior;

    private PrinterAccessoryComponentBehavior printerAccessoryComponentBehavior;
    private TippingAccessoryComponentBehavior tippingAccessoryComponentBehavior;
    private AskForConfirmationInteractionComponentBehavior askForConfirmationInteractionComponentBehavior;
    private AskForNumberInteractionComponentBehavior askForNumberInteractionComponentBehavior;
    /**
     * Set to SUCCESS by the constructor and otherwise changed only by its setter. applyDefaults,
     * copyFrom and resetToDefaults do not touch it.
     */
    private AskForCardDataWithParametersBehavior askForCardDataWithParametersBehavior;
    private DccSelectionBehavior dccSelectionBehavior;
    private ReadCardBehavior readCardBehaviour;
    private BarcodeScannerBehavior barcodeScannerBehavior;
    private SubmitTransactionsBatchBehavior submitTransactionBehavior;
    private SynchronizeConfigurationBehavior synchronizeConfigurationBehavior;
    private OfflineConfigurationBehavior offlineConfigurationBehavior;
    private EnumSet<AccessoryComponentType> supportedAccessoryComponentTypes;
    private EnumSet<GatewayFeature>  supportedGatewayFeatures;
    private EnumSet<ProcessingWorkflowBehavior>  processingWorkflowBehaviors;
    /**
     * Written by the constructor, the setter and resetToDefaults only, so trigger amounts do not
     * change it.
     */
    private WalletApprovalBehavior walletApprovalBehavior;
    /**
     * Zero after construction and after every trigger scenario, since applyDefaults writes
     * BigDecimal.ZERO.
     */
    private BigDecimal noCvmLimit;
    private DccLookupBehavior dccLookupBehavior;
    /**
     * Changed only by the constructor, the setter and resetToDefaults.
     */
    private VerificationResultsBehavior verificationResultsBehavior;
    /**
     * The constructor sets 500 and 700. No scenario or copyFrom changes either delay, so values
     * from the setters persist across amounts.
     */
    private long delayShort;
    private long delayLong;

    /**
     * Copies field by field, and the EnumSet fields are assigned by reference, so the two
     * instances then share the same set objects. Changing such a set in place through one instance
     * changes it for the other. Provisioning, extra features, allowed sources,
     * card-data-with-parameters, wallet approval, verification results, the delays and the stuck
     * flag are not copied.
     */
    private void copyFrom(MockConfigurationProvider other) {
        this.paymentAccessoryBehavior = other.paymentAccessoryBehavior;
        this.paymentAccessoryOptions = other.paymentAccessoryOptions;
        this.paymentAccessorySource = other.paymentAccessorySource;
        this.paymentDetailsScheme = other.paymentDetailsScheme;
        this.gatewayBehavior = other.gatewayBehavior;
        this.gatewayOptions = other.gatewayOptions;
        this.accessoryUpdateBehavior = other.accessoryUpdateBehavior;
        this.accessoryConnectionBehavior = other.accessoryConnectionBehavior;
        this.updateRequirementComponents = other.updateRequirementComponents;
        this.tippingAccessoryComponentBehavior = other.tippingAccessoryComponentBehavior;
        this.printerAccessoryComponentBehavior = other.printerAccessoryComponentBehavior;
        this.askForConfirmationInteractionComponentBehavior = other.askForConfirmationInteractionComponentBehavior;
        this.askForNumberInteractionComponentBehavior = other.askForNumberInteractionComponentBehavior;
        this.readCardBehaviour = other.readCardBehaviour;
        this.submitTransactionBehavior = other.submitTransactionBehavior;
        this.synchronizeConfigurationBehavior = other.synchronizeConfigurationBehavior;
        this.offlineConfigurationBehavior = other.offlineConfigurationBehavior;
        this.supportedAccessoryComponentTypes = other.supportedAccessoryComponentTypes;
        this.whitelistBehavior = other.whitelistBehavior;
        // Takes no value from other: the result is every GatewayFeature, whatever the other
        // instance holds.
        this.supportedGatewayFeatures = EnumSet.allOf(GatewayFeature.class);
        this.processingWorkflowBehaviors = other.processingWorkflowBehaviors;
        this.noCvmLimit = other.noCvmLimit;
        // Copying DCC lookup here undoes a SUCCESSFUL value left by the DCC scenario, giving
        // whatever the default instance holds (NOT_SUCCESSFUL unless it was changed).
        this.dccLookupBehavior = other.dccLookupBehavior;
        this.dccSelectionBehavior = other.dccSelectionBehavior;
        this.barcodeScannerBehavior = other.barcodeScannerBehavior;
    }

    /**
     * The interface exposes setters, so changes made through this reference change what later
     * non-trigger amounts copy into the instance in use.
     */
    public static MockConfiguration getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Together with the field initializers, this gives the same values resetToDefaults writes, so
     * calling resetToDefaults on a fresh instance changes nothing. The one field left null is
     * updateRequirementComponents.
     */
    public MockConfigurationProvider() {
        verificationResultsBehavior = VerificationResultsBehavior.ALL_MATCH;
        supportedAccessoryComponentTypes = EnumSet.allOf(AccessoryComponentType.class);
        supportedGatewayFeatures = EnumSet.allOf(GatewayFeature.class);
        processingWorkflowBehaviors = EnumSet.noneOf(ProcessingWorkflowBehavior.class);
        accessoryUpdateBehavior = AccessoryUpdateBehavior.NO_UPDATE;
        accessoryConnectionBehavior = AccessoryConnectionBehavior.SUCCESS;
        whitelistBehavior = WhitelistBehavior.INCLUDE_CONNECTED;
        printerAccessoryComponentBehavior = PrinterAccessoryComponentBehavior.NORMAL;
        tippingAccessoryComponentBehavior = TippingAccessoryComponentBehavior.ENTERED;
        askForConfirmationInteractionComponentBehavior = AskForConfirmationInteractionComponentBehavior.OK_PRESSED;
        askForNumberInteractionComponentBehavior = AskForNumberInteractionComponentBehavior.SUCCESS;
        askForCardDataWithParametersBehavior = AskForCardDataWithParametersBehavior.SUCCESS;
        barcodeScannerBehavior = BarcodeScannerBehavior.SUCCESSFUL_SINGLE_SCAN;
        readCardBehaviour = ReadCardBehavior.CARD_SWIPED;
        submitTransactionBehavior = SubmitTransactionsBatchBehavior.SUCCESS;
        synchronizeConfigurationBehavior = SynchronizeConfigurationBehavior.SUCCESS;
        offlineConfigurationBehavior = OfflineConfigurationBehavior.PRESENT;
        walletApprovalBehavior = WalletApprovalBehavior.OFFLINE;
        paymentDetailsScheme = PaymentDetailsScheme.VISA;
        noCvmLimit = BigDecimal.ZERO;
        dccSelectionBehavior = DccSelectionBehavior.ORIGINAL_SELECTED;
        dccLookupBehavior = DccLookupBehavior.NOT_SUCCESSFUL;
        delayShort = 500;
        delayLong = 700;
        accessoryGetsStuckDuringDisplay = false;
    }

    /**
     * Resets the fields that scenarios touch, plus most accessory and interaction behaviors. It
     * leaves untouched: extra features, provisioning, allowed sources, card-data-with-parameters,
     * DCC lookup and selection, wallet approval, verification results, the delays and the stuck
     * flag. For example, after 80.23 and then 106, dccLookupBehavior is still SUCCESSFUL.
     */
    private void applyDefaults() {
        paymentAccessoryBehavior = PaymentAccessoryBehavior.APPROVE;
        paymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.NONE);
        paymentAccessorySource = PaymentAccessorySource.ICC;
        paymentDetailsScheme = PaymentDetailsScheme.VISA;
        gatewayBehavior = GatewayBehavior.APPROVE;
        gatewayOptions = EnumSet.of(GatewayOptions.NONE);

        accessoryUpdateBehavior = AccessoryUpdateBehavior.NO_UPDATE;
        accessoryConnectionBehavior = AccessoryConnectionBehavior.SUCCESS;
        // Writes an empty set, not the null a fresh instance holds.
        updateRequirementComponents = EnumSet.noneOf(AccessoryUpdateRequirementComponent.class);
        tippingAccessoryComponentBehavior = TippingAccessoryComponentBehavior.ENTERED;
        printerAccessoryComponentBehavior = PrinterAccessoryComponentBehavior.NORMAL;
        askForConfirmationInteractionComponentBehavior = AskForConfirmationInteractionComponentBehavior.OK_PRESSED;
        askForNumberInteractionComponentBehavior = AskForNumberInteractionComponentBehavior.SUCCESS;
        readCardBehaviour = ReadCardBehavior.CARD_SWIPED;
        submitTransactionBehavior = SubmitTransactionsBatchBehavior.SUCCESS;
        synchronizeConfigurationBehavior = SynchronizeConfigurationBehavior.SUCCESS;
        offlineConfigurationBehavior = OfflineConfigurationBehavior.PRESENT;
        supportedAccessoryComponentTypes = EnumSet.allOf(AccessoryComponentType.class);
        whitelistBehavior = WhitelistBehavior.INCLUDE_CONNECTED;
        supportedGatewayFeatures = EnumSet.allOf(GatewayFeature.class);
        processingWorkflowBehaviors = EnumSet.noneOf(ProcessingWorkflowBehavior.class);
        noCvmLimit = BigDecimal.ZERO;
        barcodeScannerBehavior = BarcodeScannerBehavior.SUCCESSFUL_SINGLE_SCAN;

    }

    /**
     * applyDefaults has to run before the override; in the reverse order it would write NONE back
     * over the option. The scenario methods below follow the same pattern.
     */
    private void setPinAskOkScenario() {
        applyDefaults();
        paymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.PIN_ASK_OK);
    }

    private void setSignatureScenario() {
        applyDefaults();
        paymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.ASK_SIGNATURE);
    }

    /**
     * Changes only the accessory outcome; the gateway stays at APPROVE from applyDefaults.
     */
    private void setDeclineOfflineScenario() {
        applyDefaults();
        paymentAccessoryBehavior = PaymentAccessoryBehavior.DECLINE_OFFLINE;
    }

    private void setDeclineOnlineScenario() {
        applyDefaults();
        paymentAccessoryBehavior = PaymentAccessoryBehavior.DECLINE_ONLINE;
    }

    private void setAbortScenario() {
        applyDefaults();
        paymentAccessoryBehavior = PaymentAccessoryBehavior.ABORT;
    }

    /**
     * Sets two fields: the accessory first asks for the PIN and then aborts, unlike the plain
     * abort scenario, which keeps options at NONE.
     */
    private void setPinAskOkAbortScenario() {
        applyDefaults();
        paymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.PIN_ASK_OK);
        paymentAccessoryBehavior = PaymentAccessoryBehavior.ABORT;
    }

    /**
     * Only the card source changes; the scheme stays VISA.
     */
    private void setMultipleAppsScenario() {
        applyDefaults();
        this.paymentAccessorySource = PaymentAccessorySource.ICC_WITH_MULTIPLE_APPS;
    }

    private void setGatewayDeclineScenario() {
        applyDefaults();
        this.gatewayBehavior = GatewayBehavior.DECLINE;
    }

    /**
     * The remaining gateway scenarios each replace gatewayBehavior and keep the accessory at
     * APPROVE with an ICC source.
     */
    private void setGatewayExecuteErrorScenario() {
        applyDefaults();
        this.gatewayBehavior = GatewayBehavior.ERROR_DURING_EXECUTE;
    }

    private void setGatewayFinalizeErrorScenario() {
        applyDefaults();
        this.gatewayBehavior = GatewayBehavior.ERROR_DURING_FINALIZE_OR_VOID;
    }

    /**
     * Sets two fields: the scheme, and gateway options replaced by a new set holding only
     * REQUIRE_IDENTIFICATION, which drops NONE.
     */
    private void setMastercardScenario() {
        applyDefaults();
        this.paymentDetailsScheme = PaymentDetailsScheme.MASTERCARD;
        this.gatewayOptions = EnumSet.of(GatewayOptions.REQUIRE_IDENTIFICATION);
    }

    private void setGatewayInconclusiveScenario() {
        applyDefaults();
        this.gatewayBehavior = GatewayBehavior.INCONCLUSIVE_DURING_FINALIZE_OR_VOID;
    }

    private void setGatewayEarlyApproveScenario() {
        applyDefaults();
        this.gatewayBehavior = GatewayBehavior.APPROVE_EARLY;
    }

    /**
     * gatewayOptions becomes a set holding only DCC_SUPPORTED. dccSelectionBehavior stays at
     * whatever it held before, since applyDefaults does not reset it.
     */
    private void setDccSuccessScenario() {
        applyDefaults();
        this.gatewayOptions = EnumSet.of(GatewayOptions.DCC_SUPPORTED);
        this.dccLookupBehavior = DccLookupBehavior.SUCCESSFUL;
    }

    @SuppressWarnings("unused")
    public void applyScenarioForAmount(BigDecimal amount) {
        // A null amount leaves every field unchanged.
        if (amount == null) { return; }

        // The first trigger that compares equal runs its scenario and returns, so exactly one
        // scenario runs for a trigger amount. Example: 113.730 equals 113.73 under compareTo and
        // selects the multiple-apps scenario.
        BigDecimal triggerIccMultipleApps = TRIGGER_ICC_MULTIPLE_APPS;
        // Reset by amount uses applyDefaults, not resetToDefaults, so fields outside applyDefaults
        // keep their current values.
        if (amount.compareTo(TRIGGER_RESET_DEFAULTS) == 0) { this.applyDefaults(); return; }
        if (amount.compareTo(TRIGGER_PIN_ASK_OK) == 0) { this.setPinAskOkScenario(); return; }
        if (amount.compareTo(TRIGGER_ASK_SIGNATURE) == 0) { this.setSignatureScenario(); return; }
        if (amount.compareTo(TRIGGER_DECLINE_OFFLINE) == 0) { this.setDeclineOfflineScenario(); return; }
        if (amount.compareTo(TRIGGER_DECLINE_ONLINE) == 0) { this.setDeclineOnlineScenario(); return; }
        if (amount.compareTo(TRIGGER_ABORT) == 0) { this.setAbortScenario(); return; }
        if (amount.compareTo(TRIGGER_PIN_ASK_OK_ABORT) == 0) { this.setPinAskOkAbortScenario(); return; }
        if (amount.compareTo(TRIGGER_ICC_MULTIPLE_APPS) == 0) { this.setMultipleAppsScenario(); return; }
        if (amount.compareTo(TRIGGER_GATEWAY_DECLINE) == 0) { this.setGatewayDeclineScenario(); return; }
        if (amount.compareTo(TRIGGER_GATEWAY_EXECUTE_ERROR) == 0) { this.setGatewayExecuteErrorScenario(); return; }
        if (amount.compareTo(TRIGGER_GATEWAY_FINALIZE_ERROR) == 0) { this.setGatewayFinalizeErrorScenario(); return; }
        if (amount.compareTo(TRIGGER_MASTERCARD) == 0) { this.setMastercardScenario(); return; }
        if (amount.compareTo(TRIGGER_GATEWAY_INCONCLUSIVE) == 0) { this.setGatewayInconclusiveScenario(); return; }
        if (amount.compareTo(TRIGGER_GATEWAY_EARLY_APPROVE) == 0) { this.setGatewayEarlyApproveScenario(); return; }
        if (amount.compareTo(TRIGGER_DCC_SUCCESS) == 0) { this.setDccSuccessScenario(); return; }

        // For example, 12.34 matches no trigger and ends here. Fields that copyFrom skips, such as
        // the delays, keep the values this instance already had.
        copyFrom(DEFAULT_INSTANCE); // Any other amount takes over the default instance's settings.
    }

    /**
     * No scenario or copy path changes this flag. It returns false unless the field is set some
     * other way.
     */
    public  boolean isAccessoryGetsStuckDuringDisplay() {
        return accessoryGetsStuckDuringDisplay;
    }

    @Override
    public AccessoryConnectionBehavior getAccessoryConnectionBehavior() {
        return accessoryConnectionBehavior;
    }

    @Override
    public AskForCardDataWithParametersBehavior getAskForCardDataWithParametersBehavior() {
        return askForCardDataWithParametersBehavior;
    }

    @Override
    public AskForConfirmationInteractionComponentBehavior getAskForConfirmationInteractionComponentBehavior() {
        return askForConfirmationInteractionComponentBehavior;
    }

    @Override
    public AskForNumberInteractionComponentBehavior getAskForNumberInteractionComponentBehavior() {
        return askForNumberInteractionComponentBehavior;
    }

    @Override
    public BarcodeScannerBehavior getBarcodeScannerBehavior() {
        return barcodeScannerBehavior;
    }

    @Override
    public DccLookupBehavior getDccLookupBehavior() {
        return dccLookupBehavior;
    }

    @Override
    public DccSelectionBehavior getDccSelectionBehavior() {
        return dccSelectionBehavior;
    }

    /**
     * 700 after construction or resetToDefaults. Scenarios and copyFrom keep any value from
     * setDelayLong.
     */
    @Override
    public long getDelayLong() {
        return delayLong;
    }

    /**
     * 500 after construction or resetToDefaults, and likewise kept across scenarios.
     */
    @Override
    public long getDelayShort() {
        return delayShort;
    }

    @Override
    public GatewayBehavior getGatewayBehavior() {
        return gatewayBehavior;
    }

    /**
     * Never null through the setter, applyDefaults or resetToDefaults; copyFrom can still bring in
     * whatever the default instance holds. The set itself is returned, so changing it in place
     * changes this configuration.
     */
    @Override
    public EnumSet<GatewayOptions> getGatewayOptions() {
        return gatewayOptions;
    }

    @Override
    public EnumSet<PaymentDetailsSource> getGatewayProcessingOptionsAllowedSources() {
        // May be null if the setter was given null; nothing here replaces it.
        return gatewayProcessingOptionsAllowedSources;
    }

    @Override
    public GatewayProvisioningBehavior getGatewayProvisioningBehavior() {
        return gatewayProvisioningBehavior;
    }

    @Override
    public BigDecimal getNoCvmLimit() {
        return noCvmLimit;
    }

    @Override
    public OfflineConfigurationBehavior getOfflineConfigurationBehavior() {
        return offlineConfigurationBehavior;
    }



    @Override
    public PaymentAccessoryBehavior getPaymentAccessoryBehavior() {
        return paymentAccessoryBehavior;
    }

    @Override
    public EnumSet<PaymentAccessoryExtraFeature> getPaymentAccessoryExtraFeatures() {
        return paymentAccessoryExtraFeatures;
    }

    /**
     * Like gateway options: the setter and the reset paths replace null with a set holding NONE.
     */
    @Override
    public EnumSet<PaymentAccessoryOptions> getPaymentAccessoryOptions() {
        return paymentAccessoryOptions;
    }

    @Override
    public PaymentAccessorySource getPaymentAccessorySource() {
        return paymentAccessorySource;
    }

    @Override
    public PaymentDetailsScheme getPaymentDetailsScheme() {
        return paymentDetailsScheme;
    }

    @Override
    public PrinterAccessoryComponentBehavior getPrinterAccessoryComponentBehavior() {
        return printerAccessoryComponentBehavior;
    }

    @Override
    public EnumSet<ProcessingWorkflowBehavior> getProcessingWorkflowBehaviors() {
        return processingWorkflowBehaviors;
    }

    @Override
    public ReadCardBehavior getReadCardBehaviour() {
        return readCardBehaviour;
    }

    @Override
    public SubmitTransactionsBatchBehavior getSubmitTransactionBehavior() {
        return submitTransactionBehavior;
    }

    @Override
    public EnumSet<AccessoryComponentType> getSupportedAccessoryComponentTypes() {
        return supportedAccessoryComponentTypes;
    }

    /**
     * Any non-trigger amount sets this back to every feature, whatever the setter stored.
     */
    @Override
    public EnumSet<GatewayFeature> getSupportedGatewayFeatures() {
        return supportedGatewayFeatures;
    }

    @Override
    public SynchronizeConfigurationBehavior getSynchronizeConfigurationBehavior() {
        return synchronizeConfigurationBehavior;
    }

    @Override
    public TippingAccessoryComponentBehavior getTippingAccessoryComponentBehavior() {
        return tippingAccessoryComponentBehavior;
    }

    @Override
    public AccessoryUpdateBehavior getUpdateBehavior() {
        return accessoryUpdateBehavior;
    }

    /**
     * Null on a fresh instance. After any trigger amount it is an empty set.
     */
    @Override
    public EnumSet<AccessoryUpdateRequirementComponent> getUpdateRequirementComponents() {
        return updateRequirementComponents;
    }

    @Override
    public VerificationResultsBehavior getVerificationResultsBehavior() {
        return verificationResultsBehavior;
    }

    @Override
    public WalletApprovalBehavior getWalletApprovalBehavior() {
        return walletApprovalBehavior;
    }

    @Override
    public WhitelistBehavior getWhitelistBehavior() {
        return whitelistBehavior;
    }

    /**
     * Reset through the interface. It covers a different list of fields from applyDefaults. It
     * restores extra features, provisioning, allowed sources, wallet approval, tipping, batch
     * submit, DCC lookup and selection, verification results, the delays and the stuck flag. It
     * leaves configuration sync, update requirement components and card-data-with-parameters at
     * their current values.
     */
    @Override
    public void resetToDefaults() {
        // The values match the constructor and initializers, so this returns the instance to its
        // state right after construction, except for the three fields it skips.
        paymentAccessoryBehavior = PaymentAccessoryBehavior.APPROVE;
        paymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.NONE);
        paymentAccessoryExtraFeatures = EnumSet.noneOf(PaymentAccessoryExtraFeature.class);
        paymentAccessorySource = PaymentAccessorySource.ICC;
        gatewayBehavior = GatewayBehavior.APPROVE;
        gatewayProvisioningBehavior = GatewayProvisioningBehavior.SUCCESS;
        gatewayOptions = EnumSet.of(GatewayOptions.NONE);
        gatewayProcessingOptionsAllowedSources = EnumSet.allOf(PaymentDetailsSource.class);

        accessoryUpdateBehavior = AccessoryUpdateBehavior.NO_UPDATE;
        accessoryConnectionBehavior = AccessoryConnectionBehavior.SUCCESS;
        printerAccessoryComponentBehavior = PrinterAccessoryComponentBehavior.NORMAL;
        askForConfirmationInteractionComponentBehavior = AskForConfirmationInteractionComponentBehavior.OK_PRESSED;
        askForNumberInteractionComponentBehavior = AskForNumberInteractionComponentBehavior.SUCCESS;
        readCardBehaviour = ReadCardBehavior.CARD_SWIPED;
        supportedAccessoryComponentTypes = EnumSet.allOf(AccessoryComponentType.class);
        paymentDetailsScheme = PaymentDetailsScheme.VISA;
        whitelistBehavior = WhitelistBehavior.INCLUDE_CONNECTED;
        supportedGatewayFeatures = EnumSet.allOf(GatewayFeature.class);
        processingWorkflowBehaviors = EnumSet.noneOf(ProcessingWorkflowBehavior.class);
        walletApprovalBehavior = WalletApprovalBehavior.OFFLINE;
        noCvmLimit = BigDecimal.ZERO;
        offlineConfigurationBehavior = OfflineConfigurationBehavior.PRESENT;
        delayShort = 500;
        delayLong = 700;
        accessoryGetsStuckDuringDisplay = false;
        barcodeScannerBehavior = BarcodeScannerBehavior.SUCCESSFUL_SINGLE_SCAN;
        tippingAccessoryComponentBehavior = TippingAccessoryComponentBehavior.ENTERED;
        submitTransactionBehavior = SubmitTransactionsBatchBehavior.SUCCESS;
        dccSelectionBehavior = DccSelectionBehavior.ORIGINAL_SELECTED;
        dccLookupBehavior = DccLookupBehavior.NOT_SUCCESSFUL;
        verificationResultsBehavior = VerificationResultsBehavior.ALL_MATCH;
    }

    @Override
    public void setAccessoryConnectionBehavior(AccessoryConnectionBehavior accessoryConnectionBehavior) {
        this.accessoryConnectionBehavior = accessoryConnectionBehavior;
    }

    @Override
    public void setAskForCardDataWithParametersBehavior(AskForCardDataWithParametersBehavior askForCardDataWithParametersBehavior) {
        this.askForCardDataWithParametersBehavior = askForCardDataWithParametersBehavior;
    }

    @Override
    public void setAskForConfirmationInteractionComponentBehavior(AskForConfirmationInteractionComponentBehavior askForConfirmationInteractionComponentBehavior) {
        this.askForConfirmationInteractionComponentBehavior = askForConfirmationInteractionComponentBehavior;
    }

    @Override
    public void setAskForNumberInteractionComponentBehavior(AskForNumberInteractionComponentBehavior askForNumberInteractionComponentBehavior) {
        this.askForNumberInteractionComponentBehavior = askForNumberInteractionComponentBehavior;
    }

    @Override
    public void setBarcodeScannerBehavior(BarcodeScannerBehavior barcodeScannerBehavior) {
        this.barcodeScannerBehavior = barcodeScannerBehavior;
    }

    /**
     * A value set here survives every trigger amount except DCC, which writes SUCCESSFUL. A
     * non-trigger amount replaces it with the default instance's value.
     */
    @Override
    public void setDccLookupBehavior(DccLookupBehavior dccLookupBehavior) {
        this.dccLookupBehavior = dccLookupBehavior;
    }

    @Override
    public void setDccSelectionBehavior(DccSelectionBehavior dccSelectionBehavior) {
        this.dccSelectionBehavior = dccSelectionBehavior;
    }

    /**
     * No scenario path writes the delays, so the value lasts until the next setter call or
     * resetToDefaults.
     */
    @Override
    public void setDelayLong(long delayLong) {
        this.delayLong = delayLong;
    }

    @Override
    public void setDelayShort(long delayShort) {
        this.delayShort = delayShort;
    }

    @Override
    public void setGatewayBehavior(GatewayBehavior behavior) {
        // Any trigger amount, and any non-trigger amount, replaces this value.
        gatewayBehavior = behavior;
    }

    @Override
    public void setGatewayOptions(EnumSet<GatewayOptions> gatewayOptions) {
        // Null becomes a set holding only NONE, so getGatewayOptions does not return null after
        // this call.
        this.gatewayOptions = gatewayOptions == null ? EnumSet.of(GatewayOptions.NONE) : gatewayOptions;
    }

    @Override
    public void setGatewayProcessingOptionsAllowedSources(EnumSet<PaymentDetailsSource> gatewayProcessingOptionsAllowedSources) {
        // Stored as given, including null. No scenario or copy changes it afterwards.
        this.gatewayProcessingOptionsAllowedSources = gatewayProcessingOptionsAllowedSources;
    }

    @Override
    public void setGatewayProvisioningBehavior(GatewayProvisioningBehavior gatewayProvisioningBehavior) {
        // Lasts through every amount; only resetToDefaults sets it back to SUCCESS.
        this.gatewayProvisioningBehavior = gatewayProvisioningBehavior;
    }

    @Override
    public void setNoCvmLimit(BigDecimal noCvmLimit) {
        // Stored as given without a null check. The next trigger amount puts zero back.
        this.noCvmLimit = noCvmLimit;
    }

    @Override
    public void setOfflineConfigurationBehavior(OfflineConfigurationBehavior offlineConfigurationBehavior) {
        this.offlineConfigurationBehavior = offlineConfigurationBehavior;
    }

    @Override
    public void setPaymentAccessoryBehavior(PaymentAccessoryBehavior paymentAccessoryBehavior) {
        this.paymentAccessoryBehavior = paymentAccessoryBehavior;
    }

    @Override
    public void setPaymentAccessoryExtraFeatures(EnumSet<PaymentAccessoryExtraFeature> paymentAccessoryExtraFeatures) {
        // The set is stored as given, not copied, so later in-place changes by the caller show
        // through the getter.
        this.paymentAccessoryExtraFeatures = paymentAccessoryExtraFeatures;
    }

    @Override
    public void setPaymentAccessoryOptions(EnumSet<PaymentAccessoryOptions> paymentAccessoryOptions) {
        // Null becomes a set holding only NONE, as in setGatewayOptions.
        this.paymentAccessoryOptions = paymentAccessoryOptions == null ? EnumSet.of(PaymentAccessoryOptions.NONE) : paymentAccessoryOptions;
    }

    @Override
    public void setPaymentAccessorySource(PaymentAccessorySource paymentAccessorySource) {
        this.paymentAccessorySource = paymentAccessorySource;
    }

    @Override
    public void setPaymentDetailsScheme(PaymentDetailsScheme mPaymentDetailsScheme) {
        // The Mastercard trigger writes MASTERCARD, and every other trigger writes VISA.
        this.paymentDetailsScheme = mPaymentDetailsScheme;
    }

    @Override
    public void setPrinterAccessoryComponentBehavior(PrinterAccessoryComponentBehavior printerAccessoryComponentBehavior) {
        this.printerAccessoryComponentBehavior = printerAccessoryComponentBehavior;
    }

    @Override
    public void setProcessingWorkflowBehaviors(EnumSet<ProcessingWorkflowBehavior> processingWorkflowBehaviors) {
        // Every trigger amount sets this back to an empty set. A non-trigger amount shares the
        // default instance's set.
        this.processingWorkflowBehaviors = processingWorkflowBehaviors;
    }

    @Override
    public void setReadCardBehavior(ReadCardBehavior readCardBehavior) {
        this.readCardBehaviour = readCardBehavior;
    }

    @Override
    public void setSubmitTransactionsBatchBehavior(SubmitTransactionsBatchBehavior submitTransactionsBatchBehavior) {
        this.submitTransactionBehavior = submitTransactionsBatchBehavior;
    }

    @Override
    public void setSupportedAccessoryComponentTypes(EnumSet<AccessoryComponentType> supportedAccessoryComponentTypes) {
        // Every trigger amount sets this back to every component type.
        this.supportedAccessoryComponentTypes = supportedAccessoryComponentTypes;
    }

    @Override
    public void setSupportedGatewayFeatures(EnumSet<GatewayFeature> supportedGatewayFeatures) {
        // Kept only until the next applyScenarioForAmount call with a non-null amount: trigger and
        // non-trigger paths both write every feature.
        this.supportedGatewayFeatures = supportedGatewayFeatures;
    }

    @Override
    public void setSynchronizeConfigurationBehavior(SynchronizeConfigurationBehavior synchronizeConfigurationBehavior) {
        // Trigger amounts write SUCCESS. resetToDefaults leaves this value as it is.
        this.synchronizeConfigurationBehavior = synchronizeConfigurationBehavior;
    }

    @Override
    public void setTippingAccessoryComponentBehavior(TippingAccessoryComponentBehavior tippingAccessoryComponentBehavior) {
        this.tippingAccessoryComponentBehavior = tippingAccessoryComponentBehavior;
    }

    @Override
    public void setUpdateBehavior(AccessoryUpdateBehavior mockConfiguration) {
        this.accessoryUpdateBehavior = mockConfiguration;
    }

    /**
     * Trigger amounts replace this with an empty set. resetToDefaults leaves it as it is.
     */
    @Override
    public void setUpdateRequirementComponents(EnumSet<AccessoryUpdateRequirementComponent> updateRequirementComponents) {
        this.updateRequirementComponents = updateRequirementComponents;
    }

    /**
     * Only resetToDefaults writes ALL_MATCH back; amounts do not change this.
     */
    @Override
    public void setVerificationResultsBehavior(VerificationResultsBehavior verificationResultsBehavior) {
        this.verificationResultsBehavior = verificationResultsBehavior;
    }

    /**
     * Lasts through every amount; only resetToDefaults sets it back to OFFLINE.
     */
    @Override
    public void setWalletApprovalBehavior(WalletApprovalBehavior walletApprovalBehavior) {
        this.walletApprovalBehavior = walletApprovalBehavior;
    }

    @Override
    public void setWhitelistBehavior(WhitelistBehavior whitelistBehavior) {
        this.whitelistBehavior = whitelistBehavior;
    }

    @Override
    public String toString() {
        // Lists each instance field under the labels written here, several of which differ from
        // the field names.
        return "DefaultMockConfiguration{" +
                "mPaymentAccessoryBehavior=" + paymentAccessoryBehavior +
                ", mPaymentAccessoryOptions=" + paymentAccessoryOptions +
                ", mPaymentAccessoryExtraFeatures=" + paymentAccessoryExtraFeatures +
                ", mPaymentAccessorySource=" + paymentAccessorySource +
                ", mGatewayBehavior=" + gatewayBehavior +
                ", mGatewayProvisioningBehavior=" + gatewayProvisioningBehavior +
                ", mGatewayOptions=" + gatewayOptions +
                ", mGatewayProcessingOptionsAllowedSources=" + gatewayProcessingOptionsAllowedSources +
                ", mAccessoryUpdateBehavior=" + accessoryUpdateBehavior +
                ", mAccessoryConnectionBehavior=" + accessoryConnectionBehavior +
                ", mWhitelistBehavior=" + whitelistBehavior +
                ", mPrinterAccessoryComponentBehavior=" + printerAccessoryComponentBehavior +
                ", mTippingAccessoryComponentBehavior=" + tippingAccessoryComponentBehavior +
                ", mAskForConfirmationBehavior=" + askForConfirmationInteractionComponentBehavior +
                ", mAskForNumberBehavior=" + askForNumberInteractionComponentBehavior +
                ", mReadCardBehavior=" + readCardBehaviour +
                ", mSubmitTransactionsBatchBehavior=" + submitTransactionBehavior +
                ", mSynchronizeConfigurationBehavior=" + synchronizeConfigurationBehavior +
                ", mOfflineConfigurationBehavior=" + offlineConfigurationBehavior +
                ", mSupportedAccessoryComponentTypes=" + supportedAccessoryComponentTypes +
                ", mSupportedGatewayFeatures=" + supportedGatewayFeatures +
                ", mProcessingWorkflowBehaviors=" + processingWorkflowBehaviors +
                ", mWalletApprovalBehavior=" + walletApprovalBehavior +
                ", mPaymentDetailsScheme=" + paymentDetailsScheme +
                ", mNoCvmLimit=" + noCvmLimit +
                ", dccSelectionBehavior=" + dccSelectionBehavior +
                ", dccLookupBehavior=" + dccLookupBehavior +

                ", delayShort=" + delayShort +
                ", delayLong=" + delayLong +
                ", mUpdateRequirementComponents=" + updateRequirementComponents +
                ", mAccessoryGetsStuckDuringDisplay=" + accessoryGetsStuckDuringDisplay +
                ", barcodeScannerBehavior=" + barcodeScannerBehavior +
                ", askForCardDataWithParametersBehavior=" + askForCardDataWithParametersBehavior +
                ", verificationResultsBehavior" + verificationResultsBehavior +
                '}';
    }


}
