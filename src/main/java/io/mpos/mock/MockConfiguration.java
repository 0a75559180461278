/*
 * Declares the settings of a mock payment environment. Each behavior is a getter and setter pair
 * over one of the nested enums, and together they choose how simulated gateway, card reader,
 * accessory, printer, barcode, DCC and offline steps turn out. A single-enum property picks
 * exactly one outcome, while an EnumSet property switches several independent flags on at once.
 * Two long delays and a BigDecimal limit sit beside the enum settings, and resetToDefaults is the
 * one method that is neither a getter nor a setter.
 */
package io.mpos.mock;

import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * All members are abstract accessors or nested enums, so one implementing object carries the whole
 * mock state for every component that holds it.
 */
public interface MockConfiguration {
	// region Core
	EnumSet<ProcessingWorkflowBehavior> getProcessingWorkflowBehaviors();
	/**
	 * Takes an EnumSet, so QUICK_CHIP and US_MAGSTRIPE can be on together, singly, or not at all
	 * with an empty set.
	 */
	void setProcessingWorkflowBehaviors(EnumSet<ProcessingWorkflowBehavior> behaviors);

	EnumSet<GatewayOptions> getGatewayOptions();
	void setGatewayOptions(EnumSet<GatewayOptions> gatewayOptions);

	GatewayBehavior getGatewayBehavior();
	void setGatewayBehavior(GatewayBehavior gatewayBehavior);

	GatewayProvisioningBehavior getGatewayProvisioningBehavior();
	void setGatewayProvisioningBehavior(GatewayProvisioningBehavior gatewayProvisioningBehavior);

	WalletApprovalBehavior getWalletApprovalBehavior();
	void setWalletApprovalBehavior(WalletApprovalBehavior walletApproval);

	PaymentAccessoryBehavior getPaymentAccessoryBehavior();
	void setPaymentAccessoryBehavior(PaymentAccessoryBehavior behavior);

	/**
	 * Holds PaymentDetailsSource values, unlike getPaymentAccessorySource, which returns the
	 * nested PaymentAccessorySource enum.
	 */
	EnumSet<PaymentDetailsSource> getGatewayProcessingOptionsAllowedSources();
	void setGatewayProcessingOptionsAllowedSources(EnumSet<PaymentDetailsSource> allowedSources);

	PaymentDetailsScheme getPaymentDetailsScheme();
	void setPaymentDetailsScheme(PaymentDetailsScheme paymentDetailsScheme);

	EnumSet<PaymentAccessoryOptions> getPaymentAccessoryOptions();
	void setPaymentAccessoryOptions(EnumSet<PaymentAccessoryOptions> paymentAccessoryOptions);

	PaymentAccessorySource getPaymentAccessorySource();
	void setPaymentAccessorySource(PaymentAccessorySource paymentAccessorySource);

	EnumSet<PaymentAccessoryExtraFeature> getPaymentAccessoryExtraFeatures();
	void setPaymentAccessoryExtraFeatures(EnumSet<PaymentAccessoryExtraFeature> paymentAccessoryExtraFeatures);

	AskForCardDataWithParametersBehavior getAskForCardDataWithParametersBehavior();
	void setAskForCardDataWithParametersBehavior(AskForCardDataWithParametersBehavior behavior);

	AskForNumberInteractionComponentBehavior getAskForNumberInteractionComponentBehavior();
	void setAskForNumberInteractionComponentBehavior(AskForNumberInteractionComponentBehavior behaviour);

	AskForConfirmationInteractionComponentBehavior getAskForConfirmationInteractionComponentBehavior();
	void setAskForConfirmationInteractionComponentBehavior(AskForConfirmationInteractionComponentBehavior behaviour);

	TippingAccessoryComponentBehavior getTippingAccessoryComponentBehavior();
	void setTippingAccessoryComponentBehavior(TippingAccessoryComponentBehavior behaviour);

	PrinterAccessoryComponentBehavior getPrinterAccessoryComponentBehavior();
	void setPrinterAccessoryComponentBehavior(PrinterAccessoryComponentBehavior behaviour);

	/**
	 * A BigDecimal rather than a double, so a limit such as 25.00 keeps its exact decimal value
	 * and scale.
	 */
	BigDecimal getNoCvmLimit();
	void setNoCvmLimit(BigDecimal noCvmLimit);

	EnumSet<GatewayFeature> getSupportedGatewayFeatures();
	void setSupportedGatewayFeatures(EnumSet<GatewayFeature> supportedGatewayFeatures);

	OfflineConfigurationBehavior getOfflineConfigurationBehavior();
	void setOfflineConfigurationBehavior(OfflineConfigurationBehavior behaviour);

	/**
	 * The only member that is neither a getter nor a setter.
	 */
	void resetToDefaults();

	/**
	 * A plain long with no unit in its type; the short and long delays are separate settings, and
	 * nothing here requires the short one to be below the long one.
	 */
	long getDelayShort();
	void setDelayShort(long delayShort);

	long getDelayLong();
	void setDelayLong(long delayLong);

	SynchronizeConfigurationBehavior getSynchronizeConfigurationBehavior();
	void setSynchronizeConfigurationBehavior(SynchronizeConfigurationBehavior behaviour);

	SubmitTransactionsBatchBehavior getSubmitTransactionBehavior();
	/**
	 * Its getter is named getSubmitTransactionBehavior, so the pair does not share one stem;
	 * search for both names when changing it.
	 */
	void setSubmitTransactionsBatchBehavior(SubmitTransactionsBatchBehavior behaviour);

	// endregion


	// region Accessory
	WhitelistBehavior getWhitelistBehavior();
	void setWhitelistBehavior(WhitelistBehavior whitelistBehavior);

	AccessoryConnectionBehavior getAccessoryConnectionBehavior();
	void setAccessoryConnectionBehavior(AccessoryConnectionBehavior accessoryConnectionBehavior);

	AccessoryUpdateBehavior getUpdateBehavior();
	void setUpdateBehavior(AccessoryUpdateBehavior behavior);

	EnumSet<AccessoryUpdateRequirementComponent> getUpdateRequirementComponents();
	void setUpdateRequirementComponents(EnumSet<AccessoryUpdateRequirementComponent> components);

	EnumSet<AccessoryComponentType> getSupportedAccessoryComponentTypes();
	void setSupportedAccessoryComponentTypes(EnumSet<AccessoryComponentType> accessoryComponentTypes);
	// endregion

	// region Barcode
	BarcodeScannerBehavior getBarcodeScannerBehavior();
	void setBarcodeScannerBehavior(BarcodeScannerBehavior behavior);
	// endregion

	// region MPIs
	VerificationResultsBehavior getVerificationResultsBehavior();
	void setVerificationResultsBehavior(VerificationResultsBehavior behavior);
	// endregion

	// region DCC
	DccLookupBehavior getDccLookupBehavior();
	void setDccLookupBehavior(DccLookupBehavior behavior);

	DccSelectionBehavior getDccSelectionBehavior();
	void setDccSelectionBehavior(DccSelectionBehavior behavior);
	// endregion

	// region Card Reader
	ReadCardBehavior getReadCardBehaviour();
	/**
	 * The setter spells Behavior while the getter spells Behaviour; both are typed
	 * ReadCardBehavior.
	 */
	void setReadCardBehavior(ReadCardBehavior readCardBehaviour);
	// endregion

	// region Enums
	enum WhitelistBehavior { INCLUDE_CONNECTED, EXCLUDE_CONNECTED }
	enum AccessoryConnectionBehavior { SUCCESS, BUSY, NOT_FOUND }
	enum AccessoryUpdateBehavior { NO_UPDATE, UPDATE_AVAILABLE_AND_REQUIRED, ERROR_DURING_CHECK_REQUIREMENTS, ERROR_DURING_UPDATE }
	/**
	 * NONE is itself a member, so an EnumSet holding NONE together with DCC_SUPPORTED is legal;
	 * the type does not forbid mixing them.
	 */
	enum GatewayOptions { NONE, REQUIRE_IDENTIFICATION, DCC_SUPPORTED }
	enum GatewayProvisioningBehavior { SUCCESS, ERROR }
	/**
	 * Picks one outcome across the register, lookup, execute and finalize-or-void steps; each
	 * ERROR_ and INCONCLUSIVE_ value names the step it affects.
	 */
	enum GatewayBehavior {
		APPROVE,
		APPROVE_EARLY,
		DECLINE,
		ERROR_DURING_REGISTER,
		ERROR_DURING_LOOKUP,
		ERROR_DURING_LOOKUP_TRANSACTION_ERROR,
		ERROR_DURING_EXECUTE,
		ERROR_DURING_FINALIZE_OR_VOID,
		/**
		 * Pairs with INCONCLUSIVE_DURING_FINALIZE_OR_VOID below, which covers the same outcome for
		 * finalize and void requests.
		 */
		INCONCLUSIVE_DURING_EXECUTE,

		/**
		 * Used for finalize and void requests
		 *
		 * @see GatewayBehavior#INCONCLUSIVE_DURING_EXECUTE
		 */
		INCONCLUSIVE_DURING_FINALIZE_OR_VOID,
	}
	/**
	 * NFC here is an extra feature flag, separate from the NFC value of PaymentAccessorySource on
	 * the next line.
	 */
	enum PaymentAccessoryExtraFeature { NFC }
	enum PaymentAccessorySource { ICC, ICC_WITH_MULTIPLE_APPS, MAGSTRIPE, NFC }
	/**
	 * Combined through an EnumSet, so PIN variants and ASK_SIGNATURE can be set together; NONE is
	 * a real member, not the same as an empty set.
	 */
	enum PaymentAccessoryOptions { NONE, ONLINE_PIN, PIN_ASK_OK, PIN_WRONG, PIN_RETRY, PIN_LAST_TRY, PIN_BYPASS, ASK_SIGNATURE }
	enum PaymentAccessoryBehavior { APPROVE, DECLINE_OFFLINE, DECLINE_ONLINE, ABORT, ERROR }
	enum AskForCardDataWithParametersBehavior { SUCCESS, USER_ABORTED, FAILED }
	enum AskForConfirmationInteractionComponentBehavior { OK_PRESSED, CANCEL_PRESSED, BACK_PRESSED, NUMERIC_PRESSED, IS_BUSY }
	enum AskForNumberInteractionComponentBehavior { SUCCESS, ABORT, IS_BUSY }
	enum TippingAccessoryComponentBehavior { ENTERED, NO_TIP, ERROR }
	enum PrinterAccessoryComponentBehavior { NORMAL, EMPTY_PAPER, COVER_OPEN }
	/**
	 * Collected in an EnumSet by getSupportedGatewayFeatures, so loyalty card reading and offline
	 * transactions toggle independently.
	 */
	enum GatewayFeature { READ_LOYALTY_CARD, OFFLINE_TRANSACTIONS }
	enum OfflineConfigurationBehavior { PRESENT, NOT_PRESENT }
	enum SynchronizeConfigurationBehavior { SUCCESS, ERROR }
	enum SubmitTransactionsBatchBehavior { SUCCESS, ERROR, PENDING_MANUAL_REVIEW }
	enum BarcodeScannerBehavior { SUCCESSFUL_SINGLE_SCAN, SUCCESSFUL_MULTIPLE_SCANS, FAILED }
	enum VerificationResultsBehavior { ALL_MATCH, CVV_MATCH_ONLY, ADDRESS_MATCH_ONLY, NO_DATA_MATCHES, DATA_NOT_CHECKED }
	enum DccLookupBehavior { SUCCESSFUL, NOT_SUCCESSFUL, SAME_CURRENCY, ERROR }
	enum DccSelectionBehavior { ORIGINAL_SELECTED, CONVERTED_SELECTED, ABORTED }
	enum ProcessingWorkflowBehavior { QUICK_CHIP, US_MAGSTRIPE }
	enum WalletApprovalBehavior { OFFLINE, ONLINE }
	enum ReadCardBehavior { CARD_SWIPED, ABORTED, FAILED, IS_BUSY }
	// endregion

}
