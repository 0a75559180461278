/*
 * Converts between the SDK's domain objects and the DTOs exchanged with the backend, in both
 * directions. Requests are built from a DefaultTransaction, TransactionParameters or accessory
 * data. Responses are turned back into transactions, payment details, receipts, refund details,
 * processing options and whitelist entries. createTransactionFromBackendTransactionDTO fans out to
 * one converter per response section and recurses for a previous transaction. Enum-to-string
 * mappings live in static LookupTable fields shared by every instance and filled once by the first
 * constructor call, so the table-based converters rely on an instance having been created first.
 * Many public methods are synchronized on the instance and call the private helpers while holding
 * that lock.
 */
package io.mpos.shared.processors.payworks.services.response;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryDetails;
import io.mpos.accessories.AccessoryType;
import io.mpos.accessories.components.interaction.DefaultCardData;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.accessory.update.EncryptionRequirement;
import io.mpos.accessory.update.RequirementSet;
import io.mpos.process.TransactionDataHelper;
import io.mpos.processing.ProcessingOptions;
import io.mpos.processing.ProcessingOptionsContainer;
import io.mpos.receipts.impl.ClearingDetailsImpl;
import io.mpos.receipts.impl.EmvTransactionData;
import io.mpos.receipts.impl.ReceiptImpl;
import io.mpos.receipts.impl.ReceiptLineItemImpl;
import io.mpos.internal.util.ImageEncoder;
import io.mpos.internal.util.LookupTable;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.paymentdetails.PaymentDetailsCustomerVerification;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.accessories.DefaultAccessoryDetails;
import io.mpos.shared.accessories.modules.AccessoryFile;
import io.mpos.shared.accessories.modules.AccessoryKeys;
import io.mpos.shared.accessories.modules.AccessoryKeysWrapper;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.DefaultPaymentDetailsFactory;
import io.mpos.shared.paymentdetails.IccInformation;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsFallbackReason;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsMotoWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;
import io.mpos.shared.paymentdetails.PaymentDetailsSignatureWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsWalletWrapper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendAccessoryFileDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendAvsDetailsDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendCaptureTransactionPayloadDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendCardDetailsDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendClearingDetailsDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendCreateAndExecuteTransactionDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendCreateAndExecuteTransactionPayloadDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendCustomerVerificationDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendCustomerVerificationSignatureDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendDccCardDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendDccDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendDccRequestDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendDccStatusDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendErrorDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendExecuteTransactionCardPresentDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendExecuteTransactionEncryptedDataDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendExecuteTransactionIccDataDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendExecuteTransactionPayloadDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendExecuteTransactionReaderDataDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendGenerateKeysAccessoryServicePayloadDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendGenerateKeysAccessoryServiceResponseDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendGetKeysAccessoryServiceResponseDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendMetricsDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendNotifyAccessoryWasUpdatedServicePayloadDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendPaymentDetailsDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendPaymentDetailsIccDataDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendPreviousTransactionDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendProcessingDetailsDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendProcessingOptionsDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendProvisionAccessoryPayloadDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendReceiptDetailsDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendReceiptDetailsEntityDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendReceiptLineItemDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendRefundDetailsDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendRefundTransactionDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendShopperDetailsDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendStatusDetailsDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTipAdjustTransactionPayloadDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionDetailsDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionReceiptDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionRegistrationDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionResponseDataDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionResponseEmbeddedDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionResponseEmbeddedListsDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionVerificationResultsDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionWalletDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendVoidFinalizeTransactionPayloadDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendWhiteListReaderDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendWhiteListReaderDetailsDTO;
import io.mpos.shared.provider.CardHelper;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;
import io.mpos.shared.transactions.AvsDetails;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.shared.transactions.DefaultAvsDetails;
import io.mpos.shared.transactions.DefaultCardDetails;
import io.mpos.shared.transactions.DefaultDccDetails;
import io.mpos.shared.transactions.DefaultProcessingDetails;
import io.mpos.shared.transactions.DefaultReceiptDetails;
import io.mpos.shared.transactions.DefaultRefundDetails;
import io.mpos.shared.transactions.DefaultRefundTransaction;
import io.mpos.shared.transactions.DefaultShopperDetails;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.DefaultTransactionStatusDetails;
import io.mpos.shared.transactions.DefaultTransactionVerificationResults;
import io.mpos.shared.transactions.TransactionExecuteRoute;
import io.mpos.shared.workflows.accessory.ConfigurationItem;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.transactions.CardDetails;
import io.mpos.transactions.Currency;
import io.mpos.transactions.DccStatus;
import io.mpos.transactions.DefaultTransactionDetails;
import io.mpos.transactions.ProcessingDetails;
import io.mpos.transactions.RefundDetails;
import io.mpos.transactions.RefundDetailsProcess;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.RefundTransaction;
import io.mpos.transactions.RefundTransactionCode;
import io.mpos.transactions.ShopperDetails;
import io.mpos.transactions.TipAdjustStatus;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionDetails;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.parameters.TransactionParameters;
import io.mpos.transactions.receipts.ClearingDetails;
import io.mpos.transactions.receipts.Receipt;
import io.mpos.transactions.receipts.ReceiptLineItem;
import io.mpos.transactions.receipts.ReceiptLineItemKey;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no instance fields: every instance shares the static lookup tables, so separate instances
 * convert identically.
 */
public class DTOConversionHelper {

    /**
     * Log tag passed to Log.w and Log.d for warnings about unmatched currencies, schemes,
     * behaviours and CVM strings, and for the error-mapping trace.
     */
    public static final String TAG = "ConversionHelper";

    /**
     * Each table pairs an enum constant with its backend string. toKey parses a response string
     * into the constant and toValue renders a constant for a request. The fields are static and
     * non-final so the init methods can assign them once from the constructor.
     */
    static LookupTable<RefundTransactionCode, String> refundTransactionCodeLookupTable;
    static LookupTable<RefundDetailsStatus, String> refundDetailsStatusStringLookupTable;
    static LookupTable<RefundDetailsProcess, String> refundDetailsProcessLookupTable;
    static LookupTable<TransactionStatus, String> transactionStatusLookupTable;
    static LookupTable<TransactionType, String> transactionTypeLookupTable;
    /**
     * Besides mapping status-detail codes, this table's null or non-null state tells the
     * constructor whether the shared tables still need filling.
     */
    static LookupTable<TransactionStatusDetailsCodes, String> transactionStatusDetailsCodesLookupTable;
    /**
     * Backend source names differ from some enum names, so parsing and rendering of sources must
     * go through this table rather than Enum.name().
     */
    static LookupTable<PaymentDetailsSource, String> paymentDetailsSourceLookupTable;
    static LookupTable<AccessoryType, String> accessoryTypeLookupTable;
    /**
     * Backend keys here are camel-case labels such as "ClearingDetailsMerchantId", not enum names,
     * which is why receipt lines are keyed through this table.
     */
    static LookupTable<ReceiptLineItemKey, String> receiptLineItemKeyLookupTable;
    /**
     * The coarse verification table. Its one renamed entry is CUSTOMER_DEVICE, sent and received
     * as "SHOPPER_DEVICE".
     */
    static LookupTable<PaymentDetailsCustomerVerification, String> paymentDetailsCustomerVerificationLookupTable;
    static LookupTable<TransactionExecuteRoute, String> executeRouteLookupTable;
    /**
     * The detailed verification table, tried before the coarse one when a backend verification
     * string is parsed.
     */
    static LookupTable<PaymentDetailsCustomerVerificationDetailed, String> customerVerificationDetailedLookupTable;
    static LookupTable<PaymentDetailsFallbackReason, String> paymentDetailsFallbackReasonLookupTable;
    static LookupTable<TipAdjustStatus, String> tipAdjustStatusLookupTable;

    /**
     * The shared tables are filled only when transactionStatusDetailsCodesLookupTable is still
     * null. That table is initialised first, so it acts as the "already initialised" flag. The
     * lock is on the class, so only one instance ever runs the init methods, and other instances
     * see every table filled once they pass the check.
     */
    public DTOConversionHelper() {
        synchronized (DTOConversionHelper.class) {
            if (transactionStatusDetailsCodesLookupTable == null) {
                // Any new table needs its init call inside this block. A table that is left out
                // stays null, and every converter that uses it throws NullPointerException on
                // first lookup.
                initTransactionStatusDetailsCodesLookupTable();
                initTransactionTypeLookupTable();
                initTransactionStatusLookupTable();
                initRefundDetailsStatusLookupTable();
                initRefundProcessLookupTable();
                initPaymentDetailsCustomerVerificationLookupTable();
                initPaymentDetailsSourceLookupTable();
                initAccessoryTypeLookupTable();
                initReceiptLineItemKeyLookupTable();
                initRefundTransactionCodeLookupTable();
                initExecuteRouteLookupTable();
                initCustomerVerificationDetailedLookupTable();
                initPaymentDetailsFallbackReasonLookupTable();
                initTipAdjustStatusLookupTable();
            }

        }
    }

    /**
     * A null AvsDetails still yields an empty DTO rather than null, so the manual-entry execute
     * payload always carries an AVS block. The domain "postcode" is sent as "zipCode".
     */
    private BackendAvsDetailsDTO createAvsDetailsDTO(AvsDetails avsDetails) {
        BackendAvsDetailsDTO avsDto = new BackendAvsDetailsDTO();
        if (avsDetails != null) {
            avsDto.setStreet(avsDetails.getStreet());
            avsDto.setZipCode(avsDetails.getPostcode());
        }
        return avsDto;
    }

    /**
     * Inverse of createAvsDetailsDTO, mapping zipCode back to postcode. The caller checks the DTO
     * for null, so it is never null here.
     */
    private DefaultAvsDetails createAvsDetailsFromDTO(BackendAvsDetailsDTO avsDetailsDTO) {
        DefaultAvsDetails avsDetails = new DefaultAvsDetails();
        avsDetails.setStreet(avsDetailsDTO.getStreet());
        avsDetails.setPostcode(avsDetailsDTO.getZipCode());
        return avsDetails;
    }

    /**
     * Scheme parsing is skipped when the backend sent no scheme, which leaves the card's scheme
     * unset instead of triggering the scheme converter's lookup and warning.
     */
    private CardDetails createCardDetailsFromDTO(BackendCardDetailsDTO cardDetailsDTO) {
        DefaultCardDetails cardDetails = new DefaultCardDetails();
        cardDetails.setCardHolderName(cardDetailsDTO.getCardholderName());
        cardDetails.setExpiryMonth(cardDetailsDTO.getExpiryMonth());
        cardDetails.setExpiryYear(cardDetailsDTO.getExpiryYear());
        cardDetails.setFingerprint(cardDetailsDTO.getFingerprint());
        cardDetails.setMaskedCardNumber(cardDetailsDTO.getMaskedCardNumber());
        if (cardDetailsDTO.getScheme() != null) {
            cardDetails.setScheme(createPaymentDetailsSchemeFromString(cardDetailsDTO.getScheme()));
        }
        return cardDetails;
    }

    /**
     * Plain field copy into ClearingDetailsImpl. The only caller passes a non-null DTO.
     */
    private ClearingDetails createClearingDetailsFromDTO(BackendClearingDetailsDTO detailsDTO) {
        ClearingDetailsImpl clearingDetails = new ClearingDetailsImpl();
        clearingDetails.setAuthorizationCode(detailsDTO.getAuthorizationCode());
        clearingDetails.setCompleted(detailsDTO.getCompleted());
        clearingDetails.setInstitute(detailsDTO.getInstitute());
        clearingDetails.setMerchantId(detailsDTO.getMerchantId());
        clearingDetails.setTransactionIdentifier(detailsDTO.getTransactionIdentifier());
        clearingDetails.setOriginalTransactionIdentifier(detailsDTO.getOriginalTransactionIdentifier());
        clearingDetails.setStatusText(detailsDTO.getStatusText());
        clearingDetails.setTerminalId(detailsDTO.getTerminalId());
        return clearingDetails;
    }

    /**
     * Combines the transaction identifier, the registration block and an optional wallet block.
     * The wallet block is null unless the account parameters are of type WALLET.
     */
    private BackendCreateAndExecuteTransactionDTO createCreateAndExecuteTransactionDTO(DefaultTransaction transaction, AccountParameters accountParameters) {
        BackendCreateAndExecuteTransactionDTO dto = new BackendCreateAndExecuteTransactionDTO();
        dto.setIdentifier(transaction.getIdentifier());
        dto.setParameters(createTransactionRegistrationDTOFromTransaction(transaction));
        dto.setWallet(createTransactionWalletDTO(accountParameters));
        return dto;
    }

    /**
     * Copies the DCC quote as received. Candidate schemes are not set here;
     * createTransactionFromBackendTransactionResponseDataDTO resets them afterwards when the
     * response carries DCC options.
     */
    private DefaultDccDetails createDccDetails(BackendDccDTO backendDccDTO) {
        DefaultDccDetails dccDetails = new DefaultDccDetails();
        dccDetails.setMarkup(backendDccDTO.getMarkup());
        dccDetails.setDccLookupStatus(backendDccDTO.getLookupStatus());
        dccDetails.setConvertedAmount(backendDccDTO.getConvertedAmount());
        dccDetails.setConvertedCurrency(backendDccDTO.getConvertedCurrency());
        dccDetails.setRate(backendDccDTO.getRate());
        dccDetails.setConversionHint(backendDccDTO.getConversionHint());
        dccDetails.setStatusDetails(backendDccDTO.getStatusDetails());
        return dccDetails;
    }

    /**
     * Returns null when the transaction has no DCC details or their status is NOT_AVAILABLE, so
     * the execute payload then gets no dcc block. Otherwise only the status details are forwarded.
     */
    private BackendDccStatusDTO createDccStatusDTO(DefaultTransaction transaction) {
        if (transaction.getDccDetails() == null || transaction.getDccDetails().getStatus() == DccStatus.NOT_AVAILABLE) {
            return null;
        }

        BackendDccStatusDTO dccStatusDTO = new BackendDccStatusDTO();
        dccStatusDTO.setStatusDetails(transaction.getDccDetails().getStatusDetails());
        return dccStatusDTO;
    }

    private ReceiptLineItem createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey key, BackendReceiptLineItemDTO backendReceiptLineItemDTO) {
        // A missing label or value becomes the empty string, so every line item built here holds
        // non-null text. The DTO itself must be non-null.
        String name = backendReceiptLineItemDTO.getLabel() == null ? "" : backendReceiptLineItemDTO.getLabel();
        String value = backendReceiptLineItemDTO.getValue() == null ? "" : backendReceiptLineItemDTO.getValue();
        return new ReceiptLineItemImpl(key, name, value);
    }

    /**
     * Null input gives null rather than an empty set, so callers can tell "no process list sent"
     * from "empty list". Unmatched strings are dropped and duplicates collapse in the EnumSet:
     * ["SAME_CARD","FOO","SAME_CARD"] becomes {SAME_CARD}.
     */
    private EnumSet<RefundDetailsProcess> createRefundDetailsProcesses(List<String> processes) {
        if (processes == null) {
            return null;
        }
        EnumSet<RefundDetailsProcess> enumSet = EnumSet.noneOf(RefundDetailsProcess.class);
        for (String p : processes) {
            // Checking the lookup result first keeps a null out of the EnumSet, which would
            // otherwise throw on add.
            if (refundDetailsProcessLookupTable.toKey(p) != null) {
                enumSet.add(refundDetailsProcessLookupTable.toKey(p));
            }
        }
        return enumSet;
    }

    private RefundTransactionCode createRefundTransactionCodeFromString(String string) {
        return refundTransactionCodeLookupTable.toKey(string);
    }

    /**
     * Converts one refund entry. The type and status go through the lookup tables, the refund code
     * is set only when a code is present, and status details only when they carry a description.
     * The created date is dereferenced without a check, so it must be present.
     */
    private DefaultRefundTransaction createRefundTransactionFromDTO(BackendRefundTransactionDTO refundTransactionDTO) {
        if (refundTransactionDTO == null) {
            return null;
        }

        DefaultRefundTransaction defaultRefundTransaction = new DefaultRefundTransaction();
        defaultRefundTransaction.setType(createTransactionTypeFromString(refundTransactionDTO.getType()));
        defaultRefundTransaction.setIdentifier(refundTransactionDTO.getIdentifier());
        defaultRefundTransaction.setAmount(refundTransactionDTO.getAmount());
        defaultRefundTransaction.setCurrency(refundTransactionDTO.getCurrency());
        defaultRefundTransaction.setStatus(transactionStatusLookupTable.toKey(refundTransactionDTO.getStatus()));
        // Stores the created date as epoch milliseconds. This value is also what
        // sortRefundTransactionsDTOListByCreatedDate orders by.
        defaultRefundTransaction.setCreatedTimestamp(refundTransactionDTO.getCreated().getTime());

        if (refundTransactionDTO.getTypeDetails() != null && refundTransactionDTO.getTypeDetails().getCode() != null) {
            defaultRefundTransaction.setCode(createRefundTransactionCodeFromString(refundTransactionDTO.getTypeDetails().getCode()));
        }

        BackendStatusDetailsDTO statusDetailsDTO = refundTransactionDTO.getStatusDetails();
        if (statusDetailsDTO != null && statusDetailsDTO.getDescription() != null) {
            defaultRefundTransaction.setStatusDetails(createTransactionStatusDetailsFromDTO(statusDetailsDTO));
        }

        return defaultRefundTransaction;
    }

    /**
     * A null list gives an empty list, never null. Otherwise the DTOs are sorted oldest first in
     * place, converted one by one, and any null conversion results are skipped.
     */
    private List<RefundTransaction> createRefundTransactionList(List<BackendRefundTransactionDTO> refundTransactionDTOs) {
        if (refundTransactionDTOs == null) {
            return new ArrayList<>();
        }

        List<BackendRefundTransactionDTO> result = sortRefundTransactionsDTOListByCreatedDate(refundTransactionDTOs);
        List<RefundTransaction> refundTransactions = new ArrayList<>();
        for (BackendRefundTransactionDTO transactionDTO : result) {
            DefaultRefundTransaction refundTransaction = createRefundTransactionFromDTO(transactionDTO);
            if (refundTransaction != null) {
                refundTransactions.add(refundTransaction);
            }
        }

        return refundTransactions;
    }

    /**
     * Matching is exact and case-sensitive, so for ["PIN","pin","SRED"] the result is {PIN, SRED}.
     * Unknown strings are ignored and a null list yields an empty set. Elements must be non-null
     * because equals is called on each one.
     */
    private EnumSet<WhitelistAccessory.RequiredEncryption> createRequiredEncryptionsFromStrings(List<String> encryptions) {
        final EnumSet<WhitelistAccessory.RequiredEncryption> requiredEncryptions = EnumSet.noneOf(WhitelistAccessory.RequiredEncryption.class);
        if (encryptions == null) {
            return requiredEncryptions;
        }

        for (String encryption : encryptions) {
            WhitelistAccessory.RequiredEncryption extractedFromString = null;

            if (encryption.equals("SRED")) {
                extractedFromString = WhitelistAccessory.RequiredEncryption.SRED;
            } else if (encryption.equals("PIN")) {
                extractedFromString = WhitelistAccessory.RequiredEncryption.PIN;
            } else if (encryption.equals("GENERIC")) {
                extractedFromString = WhitelistAccessory.RequiredEncryption.GENERIC;
            }

            if (extractedFromString != null) {
                requiredEncryptions.add(extractedFromString);
            }
        }

        return requiredEncryptions;
    }

    /**
     * Copies the shopper's email and identifier. The caller only passes a non-null DTO.
     */
    private ShopperDetails createShopperDetailsFromDTO(BackendShopperDetailsDTO shopperDetailsDTO) {
        DefaultShopperDetails shopperDetails = new DefaultShopperDetails();
        shopperDetails.setEmail(shopperDetailsDTO.getEmail());
        shopperDetails.setIdentifier(shopperDetailsDTO.getIdentifier());
        return shopperDetails;
    }

    /**
     * The details block is always created, even when the transaction has no details, so the
     * registration DTO never carries a null details field. Unlike the TransactionParameters
     * variant below, tipAdjustable is not set here.
     */
    private BackendTransactionDetailsDTO createTransactionDetailsDTOFromTransaction(DefaultTransaction transaction) {
        BackendTransactionDetailsDTO detailsDTO = new BackendTransactionDetailsDTO();
        if (transaction.getDetails() != null) {
            detailsDTO.setApplicationFee(transaction.getDetails().getApplicationFee());
            detailsDTO.setIncludedTipAmount(transaction.getDetails().getIncludedTipAmount());
            detailsDTO.setMetadata(transaction.getDetails().getMetadata());
        }

        return detailsDTO;
    }

    /**
     * Same fields as the transaction-based variant plus tipAdjustable, which is only known when
     * registering from TransactionParameters.
     */
    private BackendTransactionDetailsDTO createTransactionDetailsDTOFromTransactionParameters(TransactionParameters parameters) {
        BackendTransactionDetailsDTO detailsDTO = new BackendTransactionDetailsDTO();
        detailsDTO.setApplicationFee(parameters.getApplicationFee());
        detailsDTO.setIncludedTipAmount(parameters.getIncludedTipAmount());
        detailsDTO.setMetadata(parameters.getMetadata());
        detailsDTO.setTipAdjustable(parameters.isTipAdjustable());
        return detailsDTO;
    }

    /**
     * The currency is sent as its ISO code through CurrencyWrapper, and the type as its backend
     * string from the type table.
     */
    private synchronized BackendTransactionRegistrationDTO createTransactionRegistrationDTOFromTransaction(DefaultTransaction transaction) {
        BackendTransactionRegistrationDTO transactionRegistrationDTO = new BackendTransactionRegistrationDTO();
        transactionRegistrationDTO.setAmount(transaction.getAmount());
        transactionRegistrationDTO.setCurrency(new CurrencyWrapper(transaction.getCurrency()).getIsoCode());
        transactionRegistrationDTO.setCustomIdentifier(transaction.getCustomIdentifier());
        transactionRegistrationDTO.setType(transactionTypeLookupTable.toValue(transaction.getType()));
        transactionRegistrationDTO.setSubject(transaction.getSubject());
        transactionRegistrationDTO.setStatementDescriptor(transaction.getStatementDescriptor());
        transactionRegistrationDTO.setDetails(createTransactionDetailsDTOFromTransaction(transaction));
        return transactionRegistrationDTO;
    }

    /**
     * Non-wallet accounts get no wallet block (null). The account parameters themselves must be
     * non-null because getType is called unconditionally.
     */
    private BackendTransactionWalletDTO createTransactionWalletDTO(AccountParameters accountParameters) {
        if (accountParameters.getType() != AccountParameters.Type.WALLET) {
            return null;
        }

        BackendTransactionWalletDTO transactionWalletDTO = new BackendTransactionWalletDTO();
        transactionWalletDTO.setShopperAccountIdentifier(accountParameters.getShopperAccountIdentifier());
        transactionWalletDTO.setScheme(accountParameters.getScheme());
        transactionWalletDTO.setSource(accountParameters.getSource());
        return transactionWalletDTO;
    }

    /**
     * Argument order matters: the DefaultTransactionVerificationResults constructor takes the ZIP
     * result, then the street result, then CVV.
     */
    private DefaultTransactionVerificationResults createVerificationResultDetails(BackendTransactionVerificationResultsDTO backendTransactionVerificationResultsDTO) {
        DefaultTransactionVerificationResults transactionVerificationResults = new DefaultTransactionVerificationResults(backendTransactionVerificationResultsDTO.getAvsZipCode(),
                backendTransactionVerificationResultsDTO.getAvsStreet(),
                backendTransactionVerificationResultsDTO.getCvv());
        return transactionVerificationResults;
    }

    /**
     * Only a MANUAL source selects MOTO. Every other source, including UNKNOWN and null, selects
     * POS. Payment details must be non-null.
     */
    private TransactionWorkflowType getWorkflowFromTransaction(DefaultTransaction transaction) {
        if (transaction.getPaymentDetails().getSource() == PaymentDetailsSource.MANUAL) {
            return TransactionWorkflowType.MOTO;
        }
        return TransactionWorkflowType.POS;
    }

    /**
     * Detailed verification strings match the enum constant names one to one, so "PIN_ONLINE"
     * parses to PIN_ONLINE directly and needs no fallback.
     */
    private void initCustomerVerificationDetailedLookupTable() {
        customerVerificationDetailedLookupTable = new LookupTable<>();
        customerVerificationDetailedLookupTable.put(PaymentDetailsCustomerVerificationDetailed.UNKNOWN, "UNKNOWN");
        customerVerificationDetailedLookupTable.put(PaymentDetailsCustomerVerificationDetailed.NONE, "NONE");
        customerVerificationDetailedLookupTable.put(PaymentDetailsCustomerVerificationDetailed.SIGNATURE, "SIGNATURE");
        customerVerificationDetailedLookupTable.put(PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE, "PIN_ONLINE");
        customerVerificationDetailedLookupTable.put(PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_ENCIPHERED, "PIN_OFFLINE_ENCIPHERED");
        customerVerificationDetailedLookupTable.put(PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE, "PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE");
        customerVerificationDetailedLookupTable.put(PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_PLAINTEXT, "PIN_OFFLINE_PLAINTEXT");
        customerVerificationDetailedLookupTable.put(PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_PLAINTEXT_AND_SIGNATURE, "PIN_OFFLINE_PLAINTEXT_AND_SIGNATURE");
        customerVerificationDetailedLookupTable.put(PaymentDetailsCustomerVerificationDetailed.CUSTOMER_DEVICE, "CUSTOMER_DEVICE");
    }

    /**
     * Only two routes exist. createTransactionFromBackendTransactionDTO defaults to INTERNAL when
     * the backend omits the route.
     */
    private void initExecuteRouteLookupTable() {
        executeRouteLookupTable = new LookupTable<>();
        executeRouteLookupTable.put(TransactionExecuteRoute.EXTERNAL, "EXTERNAL");
        executeRouteLookupTable.put(TransactionExecuteRoute.INTERNAL, "INTERNAL");
    }

    /**
     * Backs createTipAdjustStatusFromString, which createTransactionDetailsFromDTO uses for each
     * transaction's tip adjust status.
     */
    private void initTipAdjustStatusLookupTable() {
        tipAdjustStatusLookupTable = new LookupTable<>();
        tipAdjustStatusLookupTable.put(TipAdjustStatus.UNKNOWN, "UNKNOWN");
        tipAdjustStatusLookupTable.put(TipAdjustStatus.ADJUSTABLE, "ADJUSTABLE");
        tipAdjustStatusLookupTable.put(TipAdjustStatus.NOT_ADJUSTABLE, "NOT_ADJUSTABLE");
        tipAdjustStatusLookupTable.put(TipAdjustStatus.ADJUSTED, "ADJUSTED");
    }

    /**
     * ICC and NFC path of the card-present payload. ICC cryptogram data is attached first, even
     * when the wrapper holds no IccInformation. SRED data is set whenever information exists. PIN
     * and MAC blocks are added only when both their data and their KSN are present, so a
     * half-filled pair is left out.
     */
    private synchronized void populateIccCardDataIntoExecuteTransactionCardPresentDTO(BackendExecuteTransactionCardPresentDTO cardPresentDTO, DefaultTransaction transaction) {
        // The cast requires the transaction's payment details to be a DefaultPaymentDetails; any
        // other implementation throws ClassCastException here.
        PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
        cardPresentDTO.setIccData(createExecuteTransactionIccDataDTO(paymentDetailsIccWrapper));
        IccInformation iccInformation = paymentDetailsIccWrapper.getIccInformation();
        if (iccInformation == null) {
            return;
        }

        // SRED is attached without a null check, so with missing SRED data the DTO still holds an
        // encrypted-data object whose data and KSN are null.
        cardPresentDTO.setSred(createExecuteTransactionEncryptedDataDTO(iccInformation.getSredData(), iccInformation.getSredKSN()));
        if (iccInformation.getPinData() != null && iccInformation.getPinKSN() != null) {
            cardPresentDTO.setPin(createExecuteTransactionEncryptedDataDTO(iccInformation.getPinData(), iccInformation.getPinKSN()));
        }
        if (iccInformation.getMacData() != null && iccInformation.getMacKSN() != null) {
            cardPresentDTO.setMac(createExecuteTransactionEncryptedDataDTO(iccInformation.getMacData(), iccInformation.getMacKSN()));
        }
        cardPresentDTO.setMaskedAccountNumber(iccInformation.getMaskedAccountNumber());
        cardPresentDTO.setMaskedTrack2(iccInformation.getMaskedTrack2());
    }

    /**
     * Magstripe path of the card-present payload. It sends no ICC cryptograms, and handles SRED,
     * PIN and MAC the same way as the ICC path. It adds a fallback reason, which only magstripe
     * transactions carry.
     */
    private synchronized void populateMagstripeCardDataIntoExecuteTransactionCardPresentDTO(BackendExecuteTransactionCardPresentDTO cardPresentDTO, DefaultTransaction transaction) {

        PaymentDetailsMagstripeWrapper paymentDetailsMagstripeWrapper = new PaymentDetailsMagstripeWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
        MagstripeInformation magstripeInformation = paymentDetailsMagstripeWrapper.getMagstripeInformation();
        if (magstripeInformation == null) {
            return;
        }

        cardPresentDTO.setSred(createExecuteTransactionEncryptedDataDTO(magstripeInformation.getSredData(), magstripeInformation.getSredKSN()));
        if (magstripeInformation.getPinData() != null && magstripeInformation.getPinKSN() != null) {
            cardPresentDTO.setPin(createExecuteTransactionEncryptedDataDTO(magstripeInformation.getPinData(), magstripeInformation.getPinKSN()));
        }
        if (magstripeInformation.getMacData() != null && magstripeInformation.getMacKSN() != null) {
            cardPresentDTO.setMac(createExecuteTransactionEncryptedDataDTO(magstripeInformation.getMacData(), magstripeInformation.getMacKSN()));
        }
        // The fallback reason is sent only for MAGNETIC_STRIPE_FALLBACK with a known reason. A
        // plain swipe, or a fallback with reason UNKNOWN, leaves the field unset.
        boolean isFallback = (transaction.getPaymentDetails().getSource() == PaymentDetailsSource.MAGNETIC_STRIPE_FALLBACK);
        PaymentDetailsFallbackReason fallbackReason = ((DefaultPaymentDetails) transaction.getPaymentDetails()).getFallbackReason();
        if (isFallback && fallbackReason != PaymentDetailsFallbackReason.UNKNOWN) {
            cardPresentDTO.setFallbackReason(createPaymentDetailsFallbackReasonString(fallbackReason));
        }

        cardPresentDTO.setMaskedAccountNumber(magstripeInformation.getMaskedAccountNumber());
        cardPresentDTO.setMaskedTrack2(magstripeInformation.getMaskedTrack2());
    }

    /**
     * Manual entry path. Only SRED-encrypted card data with its KSN and the masked PAN are sent:
     * no PIN, MAC or track data exists for keyed cards.
     */
    private void populateManualCardDataIntoExecuteTransactionCardPresentDTO(BackendExecuteTransactionCardPresentDTO cardPresentDTO, DefaultTransaction transaction) {
        DefaultCardData defaultCardData = new PaymentDetailsMotoWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).getCardData();
        if (defaultCardData == null) {
            return;
        }
        cardPresentDTO.setSred(createExecuteTransactionEncryptedDataDTO(defaultCardData.getSred(), defaultCardData.getKsn()));
        cardPresentDTO.setMaskedAccountNumber(defaultCardData.getMaskedPan());
    }

    /**
     * Sorts the caller's list in place and returns the same list object. Collections.sort is
     * stable, and a null created date compares as equal to anything, so entries without a date
     * keep their relative input order.
     */
    private List<BackendRefundTransactionDTO> sortRefundTransactionsDTOListByCreatedDate(List<BackendRefundTransactionDTO> refundTransactionDTOs) {
        Collections.sort(refundTransactionDTOs, new Comparator<BackendRefundTransactionDTO>() {
            @Override
            public int compare(BackendRefundTransactionDTO lhs, BackendRefundTransactionDTO rhs) {
                if (lhs.getCreated() == null || rhs.getCreated() == null) {
                    return 0;
                }
                return lhs.getCreated().compareTo(rhs.getCreated());
            }
        });
        return refundTransactionDTOs;
    }

    /**
     * Restores the four EMV cryptogram sets (ARQC, ARPC, AAC, TC) from the backend. Each hex
     * string is decoded to bytes, parsed as flat TLV objects and stored through the ICC wrapper. A
     * set is skipped when its string is absent or parsing returns null. The caller guarantees
     * getIccData() is non-null.
     */
    private void updatePaymentDetailsIccData(DefaultPaymentDetails defaultPaymentDetails, BackendPaymentDetailsDTO backendPaymentDetailsDTO) {
        PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper(defaultPaymentDetails);

        if (backendPaymentDetailsDTO.getIccData().getArqc() != null) {
            TlvObject[] tlvObjects = TLVHelper.deserializeFlatTlvObjects(ByteHelper.fromHexString(backendPaymentDetailsDTO.getIccData().getArqc()));
            if (tlvObjects != null) {
                paymentDetailsIccWrapper.setDataArqc(tlvObjects);
            }
        }

        if (backendPaymentDetailsDTO.getIccData().getArpc() != null) {
            TlvObject[] tlvObjects = TLVHelper.deserializeFlatTlvObjects(ByteHelper.fromHexString(backendPaymentDetailsDTO.getIccData().getArpc()));
            if (tlvObjects != null) {
                paymentDetailsIccWrapper.setDataArpc(tlvObjects);
            }
        }

        if (backendPaymentDetailsDTO.getIccData().getAac() != null) {
            TlvObject[] tlvObjects = TLVHelper.deserializeFlatTlvObjects(ByteHelper.fromHexString(backendPaymentDetailsDTO.getIccData().getAac()));
            if (tlvObjects != null) {
                paymentDetailsIccWrapper.setDataAac(tlvObjects);
            }
        }

        if (backendPaymentDetailsDTO.getIccData().getTc() != null) {
            TlvObject[] tlvObjects = TLVHelper.deserializeFlatTlvObjects(ByteHelper.fromHexString(backendPaymentDetailsDTO.getIccData().getTc()));
            if (tlvObjects != null) {
                paymentDetailsIccWrapper.setDataTc(tlvObjects);
            }
        }
    }

    /**
     * A null embedded block changes nothing. Each receipt is replaced only when the response
     * carries it, so a receipt already on the transaction survives a response that omits it.
     */
    private synchronized void updateTransactionReceipts(DefaultTransaction transaction, BackendTransactionResponseEmbeddedDTO responseEmbeddedDTO) {
        if (responseEmbeddedDTO != null) {
            if (responseEmbeddedDTO.getMerchantReceipt() != null) {
                transaction.setMerchantReceipt(createReceiptFromBackendTransactionReceiptDTO(responseEmbeddedDTO.getMerchantReceipt()));
            }
            if (responseEmbeddedDTO.getCustomerReceipt() != null) {
                transaction.setCustomerReceipt(createReceiptFromBackendTransactionReceiptDTO(responseEmbeddedDTO.getCustomerReceipt()));
            }
        }
    }

    /**
     * Returns null when the embedded block or its logging section is missing. Callers must handle
     * a null token.
     */
    public String createAccessTokenFromResponseEmbeddedDTO(BackendTransactionResponseEmbeddedDTO responseEmbeddedDTO) {
        if (responseEmbeddedDTO != null && responseEmbeddedDTO.getLogging() != null) {
            return responseEmbeddedDTO.getLogging().getAccessToken();
        }
        return null;
    }

    /**
     * Builds key material from a key-generation response. The HSM public key is always copied. The
     * SRED and PIN sections are each optional, and within a section the key is base64-decoded
     * while the IKSN stays a string. Terminal-management key and signature are decoded only when
     * that sub-block exists.
     */
    public synchronized AccessoryKeys createAccessoryKeysFromGenerateAccessoryServiceResponse(BackendGenerateKeysAccessoryServiceResponseDTO dto) {
        AccessoryKeys accessoryKeys = new AccessoryKeys();
        accessoryKeys.setHsmPublicKey(dto.getData().getHsmPublicKey());

        BackendGenerateKeysAccessoryServiceResponseDTO.KeyIksn sred = dto.getData().getSred();
        if (sred != null) {
            accessoryKeys.setSredKey(Helper.decodeBase64AsBytes(sred.getKey()));
            accessoryKeys.setSredIksn(dto.getData().getSred().getIksn());

            if (sred.getTerminalManagement() != null) {
                accessoryKeys.setSredTerminalManagementKey(Helper.decodeBase64AsBytes(sred.getTerminalManagement().getKey()));
                accessoryKeys.setSredTerminalManagementSignature(Helper.decodeBase64AsBytes(sred.getTerminalManagement().getSignature()));
            }
        }

        BackendGenerateKeysAccessoryServiceResponseDTO.KeyIksn pin = dto.getData().getPin();
        if (pin != null) {
            accessoryKeys.setPinKey(Helper.decodeBase64AsBytes(pin.getKey()));
            accessoryKeys.setPinIksn(dto.getData().getPin().getIksn());

            if (pin.getTerminalManagement() != null) {
                accessoryKeys.setPinTerminalManagementKey(Helper.decodeBase64AsBytes(pin.getTerminalManagement().getKey()));
                accessoryKeys.setPinTerminalManagementSignature(Helper.decodeBase64AsBytes(pin.getTerminalManagement().getSignature()));
            }
        }

        return accessoryKeys;
    }

    /**
     * Each entry of the response's file map becomes an AccessoryFile of filename and
     * base64-decoded bytes. The list order follows the map's iteration order.
     */
    public synchronized AccessoryKeys createAccessoryKeysFromGetKeysAccessoryServiceResponse(BackendGetKeysAccessoryServiceResponseDTO dto) {
        AccessoryKeys accessoryKeys = new AccessoryKeys();
        List<AccessoryFile> keyFiles = new ArrayList<>();
        for (Map.Entry<String, BackendAccessoryFileDTO> entry : dto.getData().getFiles().entrySet()) {
            String filename = entry.getKey();
            byte[] keyFileData = Helper.decodeBase64AsBytes(entry.getValue().getData());
            keyFiles.add(new AccessoryFile(filename, keyFileData));
        }
        accessoryKeys.setKeyFiles(keyFiles);
        return accessoryKeys;
    }

    /**
     * Parses a backend model string through the accessory table.
     */
    public synchronized AccessoryType createAccessoryTypeFromString(String accessoryModel) {
        return accessoryTypeLookupTable.toKey(accessoryModel);
    }

    /**
     * Renders an accessory type for the backend. MOCK has no table entry, which is why
     * createExecuteTransactionReaderDataDTO handles it separately.
     */
    public String createAccessoryTypeString(AccessoryType type) {
        return accessoryTypeLookupTable.toValue(type);
    }

    /**
     * Snapshots the Profiler singleton into a metrics upload. It copies the reference timestamp
     * and phone info, and turns each profile item into a trace point named by its category and
     * action enum names. Accessory, transaction and provider sections are added only when present,
     * though getProvider() itself must be non-null.
     */
    public synchronized BackendMetricsDTO createBackendMetricsDTO() {
        Profiler profiler = Profiler.getInstance();
        BackendMetricsDTO dto = new BackendMetricsDTO();
        dto.setReference(profiler.getReferenceTimestamp());
        dto.setPhone(profiler.getPhoneInfo());
        for (Profiler.ProfilerItem profileItem : profiler.getProfileItems()) {
            BackendMetricsDTO.TracePoint tracePoint = new BackendMetricsDTO.TracePoint(
                    profileItem.getCategory().name(),
                    profileItem.getAction().name(),
                    profileItem.getTimepoint(),
                    profileItem.getError(),
                    profileItem.getInfo()
            );
            dto.addTracepoint(tracePoint);
        }

        Accessory accessory = profiler.getAccessory();
        if (accessory != null) {
            BackendMetricsDTO.Accessory metricsAccessory = new BackendMetricsDTO.Accessory(
                    accessory.getAccessoryDetails().getSerialNumber(),
                    accessory.getType().toString(),
                    profiler.getAccessoryIdentifier()
            );
            dto.setAccessory(metricsAccessory);
        }

        Transaction transaction = profiler.getTransaction();
        if (transaction != null) {
            BackendMetricsDTO.Transaction metricsTransaction = new BackendMetricsDTO.Transaction(
                    transaction.getIdentifier(),
                    transaction.getSessionIdentifier()
            );
            dto.setTransaction(metricsTransaction);
        }

        ProviderOptions providerOptions = profiler.getProvider().getProviderOptions();
        if (providerOptions != null) {
            BackendMetricsDTO.Provider metricsProvider = new BackendMetricsDTO.Provider(
                    providerOptions.getProviderMode().toString(),
                    providerOptions.getMerchantIdentifier()
            );
            dto.setProvider(metricsProvider);
        }

        return dto;
    }

    /**
     * Builds the payment-details block for void and finalize requests. It holds the verification
     * type, a signature only for signature-based verification, masked track and account from the
     * ICC or magstripe data, and one cryptogram chosen by containsApprovedStatus. The payment
     * details must be a DefaultPaymentDetails because of the casts below.
     */
    public synchronized BackendPaymentDetailsDTO createBackendPaymentDetailsDTO(PaymentDetails paymentDetails, boolean containsApprovedStatus) {
        BackendPaymentDetailsDTO backendPaymentDetailsDTO = new BackendPaymentDetailsDTO();

        if (paymentDetails.getCustomerVerification() != null) {
            BackendCustomerVerificationDTO backendCustomerVerificationDTO = new BackendCustomerVerificationDTO();
            backendCustomerVerificationDTO.setType(paymentDetailsCustomerVerificationLookupTable.toValue(paymentDetails.getCustomerVerification()));
            backendPaymentDetailsDTO.setCustomerVerification(backendCustomerVerificationDTO);
            // Only SIGNATURE and PIN_AND_SIGNATURE carry a signature. Other verification types
            // send just the type string.
            if (paymentDetails.getCustomerVerification().equals(PaymentDetailsCustomerVerification.SIGNATURE) || paymentDetails.getCustomerVerification().equals(PaymentDetailsCustomerVerification.PIN_AND_SIGNATURE)) {
                BackendCustomerVerificationSignatureDTO backendCustomerVerificationSignatureDTO = new BackendCustomerVerificationSignatureDTO();
                PaymentDetailsSignatureWrapper paymentDetailsSignatureWrapper = new PaymentDetailsSignatureWrapper((DefaultPaymentDetails) paymentDetails);
                // The signature image is encoded only when one exists. The second argument is
                // passed to ImageEncoder as given.
                backendCustomerVerificationSignatureDTO.setImage(paymentDetailsSignatureWrapper.getSignature() == null ? null : ImageEncoder.encode(paymentDetailsSignatureWrapper.getSignature(), 2));
                if (paymentDetailsSignatureWrapper.getType() != PaymentDetailsSignatureWrapper.SignatureType.UNKNOWN) {
                    backendCustomerVerificationSignatureDTO.setType(paymentDetailsSignatureWrapper.getType().name());
                }
                // The signature block is attached only when an image or a known type is present,
                // so a request never carries an empty signature object.
                if (backendCustomerVerificationSignatureDTO.getImage() != null || backendCustomerVerificationSignatureDTO.getType() != null) {
                    backendCustomerVerificationDTO.setSignature(backendCustomerVerificationSignatureDTO);
                }
            }
        }

        // Chooses which stored card data supplies masked track 2 and masked account: ICC
        // information for ICC-capable sources, magstripe information otherwise. If that
        // information is missing, both fields stay unset.
        if (((DefaultPaymentDetails) paymentDetails).sourceHasIccData()) {
            PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper(paymentDetails);
            if (paymentDetailsIccWrapper.getIccInformation() != null) {
                backendPaymentDetailsDTO.setMaskedTrack2(paymentDetailsIccWrapper.getIccInformation().getMaskedTrack2());
                backendPaymentDetailsDTO.setMaskedAccount(paymentDetailsIccWrapper.getIccInformation().getMaskedAccountNumber());
            }
        } else {
            PaymentDetailsMagstripeWrapper paymentDetailsMagstripeWrapper = new PaymentDetailsMagstripeWrapper(paymentDetails);
            if (paymentDetailsMagstripeWrapper.getMagstripeInformation() != null) {
                backendPaymentDetailsDTO.setMaskedTrack2(paymentDetailsMagstripeWrapper.getMagstripeInformation().getMaskedTrack2());
                backendPaymentDetailsDTO.setMaskedAccount(paymentDetailsMagstripeWrapper.getMagstripeInformation().getMaskedAccountNumber());
            }
        }

        // A second ICC wrapper is read regardless of source, and the ICC data block is attached
        // even when empty. Non-ICC transactions therefore send an empty iccData object rather than
        // none.
        PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) paymentDetails);
        BackendPaymentDetailsIccDataDTO backendPaymentDetailsIccDataDTO = new BackendPaymentDetailsIccDataDTO();

        // Exactly one cryptogram is sent: AAC when containsApprovedStatus is true, TC when it is
        // false. The unchosen one is never included, even if stored.
        if (containsApprovedStatus) {
            if (paymentDetailsIccWrapper.getDataAac() != null) {
                byte[] aacData = TLVHelper.serializeFlatTlvObjects(paymentDetailsIccWrapper.getDataAac());
                if (aacData != null) {
                    backendPaymentDetailsIccDataDTO.setAac(ByteHelper.toHexShortString(aacData));
                }
            }
        } else {
            if (paymentDetailsIccWrapper.getDataTc() != null) {
                byte[] tcData = TLVHelper.serializeFlatTlvObjects(paymentDetailsIccWrapper.getDataTc());
                if (tcData != null) {
                    backendPaymentDetailsIccDataDTO.setTc(ByteHelper.toHexShortString(tcData));
                }
            }
        }

        backendPaymentDetailsDTO.setIccData(backendPaymentDetailsIccDataDTO);

        return backendPaymentDetailsDTO;
    }

    /**
     * Moves the EMV receipt fields (application ID and label, TSI, TVR) into a nested emv entity,
     * with the authorization code kept at the top level. receiptDetails must be non-null.
     */
    public synchronized BackendReceiptDetailsDTO createBackendReceiptDetailsDTO(EmvTransactionData receiptDetails) {
        BackendReceiptDetailsDTO backendReceiptDetailsDTO = new BackendReceiptDetailsDTO();
        backendReceiptDetailsDTO.setAuthorizationCode(receiptDetails.getAuthorizationCode());
        backendReceiptDetailsDTO.setEmv(new BackendReceiptDetailsEntityDTO());
        backendReceiptDetailsDTO.getEmv().setApplicationID(receiptDetails.getApplicationId());
        backendReceiptDetailsDTO.getEmv().setApplicationLabel(receiptDetails.getApplicationLabel());
        backendReceiptDetailsDTO.getEmv().setTransactionStatusInformation(receiptDetails.getTransactionStatusInformation());
        backendReceiptDetailsDTO.getEmv().setTerminalVerificationResult(receiptDetails.getTerminalVerificationResult());
        return backendReceiptDetailsDTO;
    }

    /**
     * Amount and currency are sent only as a pair. If either is missing, both stay unset and the
     * capture payload goes out empty.
     */
    public synchronized BackendCaptureTransactionPayloadDTO createCaptureTransactionPayloadDTOFromTransactionParameters(TransactionParameters parameters) {
        BackendCaptureTransactionPayloadDTO captureTransactionPayloadDTO = new BackendCaptureTransactionPayloadDTO();
        if (parameters.getAmount() != null && parameters.getCurrency() != null) {
            captureTransactionPayloadDTO.setAmount(parameters.getAmount());
            captureTransactionPayloadDTO.setCurrency(new CurrencyWrapper(parameters.getCurrency()).getIsoCode());
        }
        return captureTransactionPayloadDTO;
    }

    /**
     * Reports one update component. The requirement set's name is sent as serverVersion and its
     * ready flag as updated, and its configuration items are converted in order.
     */
    public synchronized BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ComponentInformationDTO createComponentInformationDTOFromComponentInformation(RequirementSet requirementSet) {
        BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ComponentInformationDTO componentInformationDTO = new BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ComponentInformationDTO();
        componentInformationDTO.setServerVersion(requirementSet.getName());
        componentInformationDTO.setUpdated(requirementSet.isReady());
        componentInformationDTO.setItems(createConfigurationInformationDTOFromConfigurationInformation(requirementSet.getItems()));
        return componentInformationDTO;
    }

    /**
     * One configuration item becomes a DTO built from name, version, hash and signature, in that
     * constructor order.
     */
    public synchronized BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ConfigurationInformationDTO createConfigurationInformationDTOFromConfigurationInformation(ConfigurationItem configurationItem) {
        return new BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ConfigurationInformationDTO(configurationItem.getName(),
                configurationItem.getVersion(),
                configurationItem.getHash(),
                configurationItem.getSignature());
    }

    /**
     * The output array has the same length and order as the input; elements is the next write
     * index. items must be non-null.
     */
    public synchronized BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ConfigurationInformationDTO[] createConfigurationInformationDTOFromConfigurationInformation(ConfigurationItem[] items) {
        int elements = 0;
        BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ConfigurationInformationDTO converted[] = new BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ConfigurationInformationDTO[items.length];
        for (ConfigurationItem item : items) {
            converted[elements++] = createConfigurationInformationDTOFromConfigurationInformation(item);
        }
        return converted;
    }

    /**
     * Wraps the create-and-execute transaction in its payload envelope. This method is not
     * synchronized, though the registration helper it reaches is.
     */
    public BackendCreateAndExecuteTransactionPayloadDTO createCreateAndExecuteTransactionPayloadDTO(DefaultTransaction transaction, AccountParameters accountParameters) {

        BackendCreateAndExecuteTransactionPayloadDTO payloadDTO = new BackendCreateAndExecuteTransactionPayloadDTO();
        payloadDTO.setTransaction(createCreateAndExecuteTransactionDTO(transaction, accountParameters));

        return payloadDTO;
    }

    /**
     * Never returns null: an unrecognised code yields Currency.UNKNOWN after a warning, so callers
     * must check for UNKNOWN themselves.
     */
    public synchronized Currency createCurrencyFromString(String backendCurrency) {
        Currency currency = Currency.fromString(backendCurrency);
        if (currency == Currency.UNKNOWN) {
            Log.w(TAG, "no appropriate Currency found for " + backendCurrency);
        }
        return currency;
    }

    /**
     * Never returns null. The detailed table is tried first. When it has no match, the coarse
     * table is tried and its result mapped to a detailed constant, with plain PIN values assumed
     * to be offline plaintext. For example, "SHOPPER_DEVICE" is absent from the detailed table,
     * resolves to CUSTOMER_DEVICE in the coarse one, and returns CUSTOMER_DEVICE. "PIN" returns
     * PIN_OFFLINE_PLAINTEXT, and an unmatched string returns UNKNOWN.
     */
    public PaymentDetailsCustomerVerificationDetailed createCustomerVerificationDetailedFromDTOString(String dtoString) {
        PaymentDetailsCustomerVerificationDetailed cusVer = createPaymentDetailsCustomerVerificationDetailedFromString(dtoString);
        if (cusVer == null) { // Fallback to less detailed verification method
            PaymentDetailsCustomerVerification fallbackVer = createCustomerVerificationFromString(dtoString);
            if (fallbackVer != null) {
                switch (fallbackVer) {
                    case UNKNOWN:
                        return PaymentDetailsCustomerVerificationDetailed.UNKNOWN;
                    case NONE:
                        return PaymentDetailsCustomerVerificationDetailed.NONE;
                    case SIGNATURE:
                        return PaymentDetailsCustomerVerificationDetailed.SIGNATURE;
                    case PIN:
                        return PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_PLAINTEXT;
                    case PIN_AND_SIGNATURE:
                        return PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_PLAINTEXT_AND_SIGNATURE;
                    case CUSTOMER_DEVICE:
                        return PaymentDetailsCustomerVerificationDetailed.CUSTOMER_DEVICE;
                }
            }
            return PaymentDetailsCustomerVerificationDetailed.UNKNOWN;
        }
        return cusVer;
    }

    /**
     * Coarse parse, in which "SHOPPER_DEVICE" maps to CUSTOMER_DEVICE.
     */
    public PaymentDetailsCustomerVerification createCustomerVerificationFromString(String dtoString) {
        return paymentDetailsCustomerVerificationLookupTable.toKey(dtoString);
    }

    /**
     * Coarse render, the inverse of createCustomerVerificationFromString.
     */
    public String createCustomerVerificationString(PaymentDetailsCustomerVerification detailedVerification) {
        return paymentDetailsCustomerVerificationLookupTable.toValue(detailedVerification);
    }


    /**
     * Builds the DCC lookup request. It always sends mode and scheme, and the reader only when
     * accessory details exist. SRED data and the masked PAN are added only for
     * DefaultPaymentDetails with a known source. Unlike the execute payload, it never includes
     * PIN, MAC, track data or ICC cryptograms.
     */
    public BackendDccRequestDTO createDccLookupDTO(DefaultTransaction transaction) {

        BackendDccCardDTO cardDTO = new BackendDccCardDTO();
        cardDTO.setMode(createPaymentDetailsSourceString(transaction.getPaymentDetails().getSource()));
        cardDTO.setPaymentScheme(createPaymentDetailsSchemeString(transaction.getPaymentDetails().getScheme()));
        if (transaction.getAccessoryDetails() != null) {
            cardDTO.setReader(createExecuteTransactionReaderDataDTO(transaction.getAccessoryDetails()));
        }

        if (transaction.getPaymentDetails() == null || !(transaction.getPaymentDetails() instanceof DefaultPaymentDetails)) {
            // No payment details data, skip sensitive information
        } else if (transaction.getPaymentDetails().getSource() != null) {

            // Sources are grouped the same way as in
            // populateCardDataIntoExecuteTransactionCardPresentDTO, except that UNKNOWN and any
            // unlisted source fall into default and add no card data.
            switch (transaction.getPaymentDetails().getSource()) {
                case ICC:
                case NFC_ICC:
                case NFC_MAGSTRIPE: {
                    PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
                    IccInformation iccInformation = paymentDetailsIccWrapper.getIccInformation();
                    if (iccInformation != null) {
                        cardDTO.setSred(createExecuteTransactionEncryptedDataDTO(iccInformation.getSredData(), iccInformation.getSredKSN()));
                        cardDTO.setMaskedAccountNumber(paymentDetailsIccWrapper.getIccInformation().getMaskedAccountNumber());
                    }
                    break;
                }
                case MAGNETIC_STRIPE:
                case MAGNETIC_STRIPE_FALLBACK: {
                    PaymentDetailsMagstripeWrapper paymentDetailsMagstripeWrapper = new PaymentDetailsMagstripeWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
                    MagstripeInformation magstripeInformation = paymentDetailsMagstripeWrapper.getMagstripeInformation();
                    if (magstripeInformation != null) {
                        cardDTO.setSred(createExecuteTransactionEncryptedDataDTO(magstripeInformation.getSredData(), magstripeInformation.getSredKSN()));
                        cardDTO.setMaskedAccountNumber(magstripeInformation.getMaskedAccountNumber());
                    }
                    break;
                }
                case MANUAL: {
                    DefaultCardData defaultCardData = new PaymentDetailsMotoWrapper((DefaultPaymentDetails) transaction.getPaymentDetails()).getCardData();
                    if (defaultCardData != null) {
                        cardDTO.setSred(createExecuteTransactionEncryptedDataDTO(defaultCardData.getSred(), defaultCardData.getKsn()));
                        cardDTO.setMaskedAccountNumber(defaultCardData.getMaskedPan());
                    }
                    break;
                }
                default:
                    break;
            }
        }

        BackendDccRequestDTO dto = new BackendDccRequestDTO();
        dto.setCardPresent(cardDTO);
        return dto;
    }

    /**
     * Reports encryption readiness. The ready flag is sent as updated, and each feature becomes
     * its name string via createKeyString, in the feature collection's iteration order.
     */
    public synchronized BackendNotifyAccessoryWasUpdatedServicePayloadDTO.EncryptionInformationDTO createEncryptionInformationDTOFromEncryptionInformation(EncryptionRequirement encryptionInformation) {
        BackendNotifyAccessoryWasUpdatedServicePayloadDTO.EncryptionInformationDTO encryptionInformationDTO = new BackendNotifyAccessoryWasUpdatedServicePayloadDTO.EncryptionInformationDTO();
        encryptionInformationDTO.setUpdated(encryptionInformation.isReady());
        List<String> keys = new LinkedList<>();
        for (EncryptionRequirement.EncryptionFeature feature : encryptionInformation.getFeatures()) {
            keys.add(createKeyString(feature));
        }
        encryptionInformationDTO.setAvailable(keys.toArray(new String[keys.size()]));
        return encryptionInformationDTO;
    }

    /**
     * Matching ignores case, so "ok" and "OK" both yield OK. Null and any other string yield
     * UNKNOWN, never null.
     */
    public synchronized WhitelistAccessory.EncryptionStatus createEncryptionStatusFromString(String encryptionStatusString) {
        WhitelistAccessory.EncryptionStatus encryptionStatus = WhitelistAccessory.EncryptionStatus.UNKNOWN;
        if (encryptionStatusString == null) {
            encryptionStatus = WhitelistAccessory.EncryptionStatus.UNKNOWN;
        } else if ("OK".equalsIgnoreCase(encryptionStatusString)) {
            encryptionStatus = WhitelistAccessory.EncryptionStatus.OK;
        } else if ("INVALID".equalsIgnoreCase(encryptionStatusString)) {
            encryptionStatus = WhitelistAccessory.EncryptionStatus.INVALID;
        }
        return encryptionStatus;
    }

    /**
     * UNKNOWN renders as null rather than a string. Only OK and INVALID produce text.
     */
    public synchronized String createEncryptionStatusString(WhitelistAccessory.EncryptionStatus encryptionStatus) {
        switch (encryptionStatus) {
            case UNKNOWN:
                return null;
            case OK:
                return "OK";
            case INVALID:
                return "INVALID";
        }
        return null;
    }

    /**
     * Builds the card-present block. Mode and scheme are set only when they are known and not
     * UNKNOWN. The verification method is set when a detailed value exists. The reader is always
     * set, so accessory details must be non-null. The card data comes last, chosen by source.
     */
    public synchronized BackendExecuteTransactionCardPresentDTO createExecuteTransactionCardPresentDTO(DefaultTransaction transaction) {

        BackendExecuteTransactionCardPresentDTO cardPresentDTO = new BackendExecuteTransactionCardPresentDTO();
        if (transaction.getPaymentDetails().getSource() != null && transaction.getPaymentDetails().getSource() != PaymentDetailsSource.UNKNOWN) {
            cardPresentDTO.setMode(createPaymentDetailsSourceString(transaction.getPaymentDetails().getSource()));
        }
        if (transaction.getPaymentDetails().getScheme() != null && transaction.getPaymentDetails().getScheme() != PaymentDetailsScheme.UNKNOWN) {
            cardPresentDTO.setPaymentScheme(createPaymentDetailsSchemeString(transaction.getPaymentDetails().getScheme()));
        }
        final PaymentDetailsCustomerVerificationDetailed customerVerificationDetailed = ((DefaultPaymentDetails) transaction.getPaymentDetails()).getCustomerVerificationDetailed();
        if (customerVerificationDetailed != null) {
            cardPresentDTO.setVerificationMethod(createPaymentDetailsCustomerVerificationDetailedString(customerVerificationDetailed));
        }

        cardPresentDTO.setReader(createExecuteTransactionReaderDataDTO(transaction.getAccessoryDetails()));

        populateCardDataIntoExecuteTransactionCardPresentDTO(cardPresentDTO, transaction);

        return cardPresentDTO;
    }

    /**
     * Assembles the execute request: the card-present block, the DCC status (null without usable
     * DCC), AVS only for manual entry, and the workflow (MOTO for MANUAL, POS otherwise).
     */
    public synchronized BackendExecuteTransactionPayloadDTO createExecuteTransactionDTO(DefaultTransaction transaction) {

        BackendExecuteTransactionPayloadDTO payloadDTO = new BackendExecuteTransactionPayloadDTO();
        // The wrapper is built up front but only read in the manual-source branch for AVS details.
        PaymentDetailsMotoWrapper paymentDetailsMotoWrapper = new PaymentDetailsMotoWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());

        payloadDTO.setCardPresent(createExecuteTransactionCardPresentDTO(transaction));
        payloadDTO.setDcc(createDccStatusDTO(transaction));
        if (TransactionDataHelper.isManualSource(transaction)) {
            payloadDTO.setAvs(createAvsDetailsDTO(paymentDetailsMotoWrapper.getAvsDetails()));
        }
        payloadDTO.setWorkflow(getWorkflowFromTransaction(transaction));

        return payloadDTO;
    }

    /**
     * Pairs encrypted data with its KSN. Either may be null; no check is made.
     */
    public synchronized BackendExecuteTransactionEncryptedDataDTO createExecuteTransactionEncryptedDataDTO(String data, String ksn) {
        BackendExecuteTransactionEncryptedDataDTO encryptedDataDTO = new BackendExecuteTransactionEncryptedDataDTO();
        encryptedDataDTO.setData(data);
        encryptedDataDTO.setKsn(ksn);
        return encryptedDataDTO;
    }

    /**
     * Serialises the ARQC, AAC and TC TLV sets to hex strings for the execute request. Each field
     * is set only when serialisation yields bytes, and ARPC is never sent.
     */
    public synchronized BackendExecuteTransactionIccDataDTO createExecuteTransactionIccDataDTO(PaymentDetailsIccWrapper paymentDetailsIccWrapper) {
        BackendExecuteTransactionIccDataDTO iccDataDTO = new BackendExecuteTransactionIccDataDTO();

        byte[] arqcData = TLVHelper.serializeFlatTlvObjects(paymentDetailsIccWrapper.getDataArqc());
        if (arqcData != null) {
            iccDataDTO.setArqc(ByteHelper.toHexShortString(arqcData));
        }

        byte[] aacData = TLVHelper.serializeFlatTlvObjects(paymentDetailsIccWrapper.getDataAac());
        if (aacData != null) {
            iccDataDTO.setAac(ByteHelper.toHexShortString(aacData));
        }

        byte[] tcData = TLVHelper.serializeFlatTlvObjects(paymentDetailsIccWrapper.getDataTc());
        if (tcData != null) {
            iccDataDTO.setTc(ByteHelper.toHexShortString(tcData));
        }

        return iccDataDTO;
    }

    /**
     * The reader type comes from the accessory table, except for MOCK, which has no entry there
     * and sends its raw type string instead. The cast requires a DefaultAccessoryDetails.
     */
    public synchronized BackendExecuteTransactionReaderDataDTO createExecuteTransactionReaderDataDTO(AccessoryDetails accessoryDetails) {
        BackendExecuteTransactionReaderDataDTO readerDataDTO = new BackendExecuteTransactionReaderDataDTO();
        DefaultAccessoryDetails details = (DefaultAccessoryDetails) accessoryDetails;
        readerDataDTO.setSerialNumber(details.getSerialNumber());
        readerDataDTO.setType(details.getAccessoryType() != AccessoryType.MOCK ? createAccessoryTypeString(details.getAccessoryType()) : details.getType());
        return readerDataDTO;
    }

    /**
     * Copies the three certificates (product signing, terminal, temporary key loading) and the
     * IKSN from the wrapper into the key-generation request.
     */
    public synchronized BackendGenerateKeysAccessoryServicePayloadDTO createGenerateKeysAccessoryServicePayloadFromWrapper(AccessoryKeysWrapper accessoryKeysWrapper) {
        BackendGenerateKeysAccessoryServicePayloadDTO payloadDTO = new BackendGenerateKeysAccessoryServicePayloadDTO();

        BackendGenerateKeysAccessoryServicePayloadDTO.Certificate certificates = new BackendGenerateKeysAccessoryServicePayloadDTO.Certificate();
        certificates.setProductSigning(accessoryKeysWrapper.getProductSigning());
        certificates.setTerminal(accessoryKeysWrapper.getTerminal());
        certificates.setTemporaryKeyLoading(accessoryKeysWrapper.getTemporaryKeyLoading());
        payloadDTO.setCertificates(certificates);

        payloadDTO.setIksn(accessoryKeysWrapper.getIksn());

        return payloadDTO;
    }

    /**
     * Renders an encryption feature with the same spelling that
     * createRequiredEncryptionsFromStrings accepts for whitelist entries. An unlisted feature
     * returns null.
     */
    public synchronized String createKeyString(EncryptionRequirement.EncryptionFeature feature) {
        switch (feature) {
            case GENERIC:
                return "GENERIC";
            case PIN:
                return "PIN";
            case SRED:
                return "SRED";
        }
        return null;
    }

    /**
     * Maps backend error codes to SDK error types. Several codes share a type; for example, "5211"
     * and "5148" both give ACCESSORY_NOT_WHITELISTED. Only "5001" uses the developer description,
     * and all others use the user-facing description. Unlisted codes, and the explicit "5100",
     * "5526" and "5530", fall to SERVER_ERROR. A null error code throws NullPointerException at
     * the switch.
     */
    public synchronized MposError createMposError(BackendErrorDTO backendErrorDTO) {
        Log.d(TAG, "Creating MposError for backendError: " + backendErrorDTO);
        switch (backendErrorDTO.getError().getErrorCode()) {
            case "5001":
                return new DefaultMposError(ErrorType.SERVER_AUTHENTICATION_FAILED, backendErrorDTO.getError().getErrorDeveloperDescription());
            case "5527":
            case "5529":
                return new DefaultMposError(ErrorType.TRANSACTION_DECLINED, backendErrorDTO.getError().getErrorDescription());
            case "5211":
            case "5148":
                return new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED, backendErrorDTO.getError().getErrorDescription());
            case "5122":
                return new DefaultMposError(ErrorType.SERVER_UNKNOWN_USERNAME, backendErrorDTO.getError().getErrorDescription());
            case "5176":
                return new DefaultMposError(ErrorType.SERVER_OFFLINE_BATCH_MALFORMED, backendErrorDTO.getError().getErrorDescription());
            case "5522":
            case "5523":
            case "5525":
            case "5528":
            case "5532":
            case "5533":
            case "5534":
                return new DefaultMposError(ErrorType.TRANSACTION_ERROR, backendErrorDTO.getError().getErrorDescription());
            case "5030":
            case "5154":
                return new DefaultMposError(ErrorType.SDK_FEATURE_NOT_ENABLED, backendErrorDTO.getError().getErrorDescription());
            case "5541":
                return new DefaultMposError(ErrorType.ACCESSORY_DEACTIVATED, backendErrorDTO.getError().getErrorDescription());
            case "5100":
            case "5526":
            case "5530":
            default:
                return new DefaultMposError(ErrorType.SERVER_ERROR, backendErrorDTO.getError().getErrorDescription());
        }
    }

    /**
     * Detailed-table parse with no fallback. createCustomerVerificationDetailedFromDTOString adds
     * the coarse fallback on top of this.
     */
    public PaymentDetailsCustomerVerificationDetailed createPaymentDetailsCustomerVerificationDetailedFromString(String dtoString) {
        return customerVerificationDetailedLookupTable.toKey(dtoString);
    }

    public String createPaymentDetailsCustomerVerificationDetailedString(final PaymentDetailsCustomerVerificationDetailed detailedCustomerVerification) {
        return customerVerificationDetailedLookupTable.toValue(detailedCustomerVerification);
    }

    /**
     * Parses a fallback reason. The table holds UNKNOWN, CARD_ERROR and
     * CARD_NO_MATCHING_APPLICATION.
     */
    public PaymentDetailsFallbackReason createPaymentDetailsFallbackReasonFromString(String reasonString) {
        return paymentDetailsFallbackReasonLookupTable.toKey(reasonString);
    }

    /**
     * Renders a fallback reason for the magstripe execute path, which skips UNKNOWN before calling
     * this.
     */
    public String createPaymentDetailsFallbackReasonString(PaymentDetailsFallbackReason reason) {
        return paymentDetailsFallbackReasonLookupTable.toValue(reason);
    }

    /**
     * Rebuilds payment details from a response. Scheme, source and verification are parsed when
     * present, and the factory creates the object. Then the source kind decides which card data is
     * filled: ICC sources get a fresh IccInformation, magstripe sources reuse or create
     * MagstripeInformation, and wallets get an account number. Any other source gets no card data.
     */
    public synchronized PaymentDetails createPaymentDetailsFromDTO(BackendPaymentDetailsDTO backendPaymentDetailsDTO) {
        PaymentDetailsScheme scheme = null;
        PaymentDetailsSource source = null;
        PaymentDetailsCustomerVerificationDetailed customerVerification = null;

        if (backendPaymentDetailsDTO.getScheme() != null) {
            scheme = createPaymentDetailsSchemeFromString(backendPaymentDetailsDTO.getScheme());
        }
        if (backendPaymentDetailsDTO.getSource() != null) {
            source = createPaymentDetailsSourceFromString(backendPaymentDetailsDTO.getSource());
        }
        if (backendPaymentDetailsDTO.getCustomerVerification() != null && backendPaymentDetailsDTO.getCustomerVerification().getType() != null) {
            customerVerification = createCustomerVerificationDetailedFromDTOString(backendPaymentDetailsDTO.getCustomerVerification().getType());
        }

        PaymentDetails paymentDetails = new DefaultPaymentDetailsFactory().createPaymentDetails(scheme, source, customerVerification);
        if (((DefaultPaymentDetails) paymentDetails).sourceHasIccData()) {
            PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) paymentDetails);
            IccInformation iccInformation = new IccInformation();
            // The new IccInformation is attached before its fields are set, so the setters below
            // write into the object the payment details already hold.
            paymentDetailsIccWrapper.setIccInformation(iccInformation);

            if (backendPaymentDetailsDTO.getMaskedAccount() != null) {
                // The backend's masked account is passed through CardHelper.maskAccountNumber
                // again before storing. The wallet branch below stores it as received.
                iccInformation.setMaskedAccountNumber(CardHelper.maskAccountNumber(backendPaymentDetailsDTO.getMaskedAccount()));
            }
            if (backendPaymentDetailsDTO.getCardholderName() != null) {
                iccInformation.setCardholderName(backendPaymentDetailsDTO.getCardholderName());
            }
            if (backendPaymentDetailsDTO.getIccData() != null) {
                updatePaymentDetailsIccData(((DefaultPaymentDetails) paymentDetails), backendPaymentDetailsDTO);
            }

        } else if (((DefaultPaymentDetails) paymentDetails).sourceHasMagstripeData()) {
            PaymentDetailsMagstripeWrapper paymentDetailsMagstripeWrapper = new PaymentDetailsMagstripeWrapper((DefaultPaymentDetails) paymentDetails);
            // Unlike the ICC branch, existing magstripe information from the factory is kept and
            // only created when missing.
            if (paymentDetailsMagstripeWrapper.getMagstripeInformation() == null) {
                paymentDetailsMagstripeWrapper.setMagstripeInformation(new MagstripeInformation());
            }
            MagstripeInformation magstripeInformation = paymentDetailsMagstripeWrapper.getMagstripeInformation();
            if (backendPaymentDetailsDTO.getMaskedAccount() != null) {
                magstripeInformation.setMaskedAccountNumber(CardHelper.maskAccountNumber(backendPaymentDetailsDTO.getMaskedAccount()));
            }
            if (backendPaymentDetailsDTO.getCardholderName() != null) {
                magstripeInformation.setCardholderName(backendPaymentDetailsDTO.getCardholderName());
            }

        } else if (((DefaultPaymentDetails) paymentDetails).sourceIsWallet()) {
            PaymentDetailsWalletWrapper paymentDetailsWalletWrapper = new PaymentDetailsWalletWrapper((DefaultPaymentDetails) paymentDetails);
            if (backendPaymentDetailsDTO.getMaskedAccount() != null) {
                paymentDetailsWalletWrapper.setAccountNumber(backendPaymentDetailsDTO.getMaskedAccount());
            }
        }

        return paymentDetails;
    }

    /**
     * "UNKNOWN" is short-circuited to the UNKNOWN constant. Other strings go through
     * PaymentDetailsSchemesContainer, and an unmatched key is logged and returned as null, so
     * callers may receive null.
     */
    public synchronized PaymentDetailsScheme createPaymentDetailsSchemeFromString(String dtoString) {
        if ("UNKNOWN".equals(dtoString)) {
            return PaymentDetailsScheme.UNKNOWN;
        }

        PaymentDetailsScheme returnValue = PaymentDetailsSchemesContainer.schemeForKey(dtoString);
        if (returnValue == null) {
            Log.w(TAG, "couldn't create PaymentDetailsScheme from " + dtoString);
        }
        return returnValue;
    }

    /**
     * Inverse of createPaymentDetailsSchemeFromString. UNKNOWN renders as "UNKNOWN". A scheme with
     * no key is logged and rendered as null.
     */
    public synchronized String createPaymentDetailsSchemeString(PaymentDetailsScheme scheme) {
        if (PaymentDetailsScheme.UNKNOWN.equals(scheme)) {
            return "UNKNOWN";
        }
        PaymentDetailsSchemesContainer schemesContainer = new PaymentDetailsSchemesContainer(scheme);
        String retValue = schemesContainer.getKey();
        if (retValue == null) {
            Log.w(TAG, "no string representation for PaymentDetailsScheme " + scheme);
        }
        return retValue;
    }

    /**
     * Parses sources, for example "MAGSTRIPE_AS_FALLBACK" to MAGNETIC_STRIPE_FALLBACK.
     * Processing-options parsing relies on this to key the defaults map.
     */
    public PaymentDetailsSource createPaymentDetailsSourceFromString(String dtoString) {
        return paymentDetailsSourceLookupTable.toKey(dtoString);
    }

    public String createPaymentDetailsSourceString(final PaymentDetailsSource source) {
        return paymentDetailsSourceLookupTable.toValue(source);
    }

    /**
     * Builds processing details from the session identifier, identifier and timestamp. The fourth
     * constructor argument is always null here.
     */
    public synchronized ProcessingDetails createProcessingDetailsFromDTO(BackendProcessingDetailsDTO backendProcessingDetailsDTO) {
        return new DefaultProcessingDetails(backendProcessingDetailsDTO.getSessionIdentifier(),
                backendProcessingDetailsDTO.getIdentifier(),
                backendProcessingDetailsDTO.getTimestamp(),
                null);
    }

    /**
     * Exact, case-sensitive match. An unrecognised string is logged and returns null. A null
     * string throws NullPointerException at the switch.
     */
    public ProcessingOptions.AccessoryBehavior createProcessingOptionsBehaviorFromString(String behaviorString) {
        switch (behaviorString) {
            case "NFC_ENABLE_REQUIRES_INTERACTION":
                return ProcessingOptions.AccessoryBehavior.NFC_ENABLE_REQUIRES_INTERACTION;
            case "NFC_DISABLE_USE_OF_INTERFACE_SWITCH_INSTEAD_OF_TRY_OTHER_CARD":
                return ProcessingOptions.AccessoryBehavior.NFC_DISABLE_USE_OF_INTERFACE_SWITCH_INSTEAD_OF_TRY_OTHER_CARD;
            case "QUICK_CHIP":
                return ProcessingOptions.AccessoryBehavior.QUICK_CHIP;
            case "US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_MERCHANT":
                return ProcessingOptions.AccessoryBehavior.US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_MERCHANT;
            case "US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_SHOPPER":
                return ProcessingOptions.AccessoryBehavior.US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_SHOPPER;
            default:
                Log.w(TAG, "No appropriate processing options behavior found for string: " + behaviorString);
                return null;
        }
    }

    /**
     * Inverse of the behaviour parser. A null behaviour throws NullPointerException at the switch.
     */
    public String createProcessingOptionsBehaviorString(ProcessingOptions.AccessoryBehavior behavior) {
        switch (behavior) {
            case NFC_ENABLE_REQUIRES_INTERACTION:
                return "NFC_ENABLE_REQUIRES_INTERACTION";
            case NFC_DISABLE_USE_OF_INTERFACE_SWITCH_INSTEAD_OF_TRY_OTHER_CARD:
                return "NFC_DISABLE_USE_OF_INTERFACE_SWITCH_INSTEAD_OF_TRY_OTHER_CARD";
            case QUICK_CHIP:
                return "QUICK_CHIP";
            case US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_MERCHANT:
                return "US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_MERCHANT";
            case US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_SHOPPER:
                return "US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_SHOPPER";
            default:
                Log.w(TAG, "No appropriate processing options string found for behaviour: " + behavior);
                return null;
        }
    }

    /**
     * Null or unrecognised strings give null. Only unrecognised ones are logged.
     */
    public ProcessingOptions.CvmType createProcessingOptionsCVMFromString(String cvmString) {
        if (cvmString == null) {
            return null;
        }
        switch (cvmString) {
            case "DEFAULT":
                return ProcessingOptions.CvmType.DEFAULT;
            case "NONE":
                return ProcessingOptions.CvmType.NONE;
            case "SIGNATURE":
                return ProcessingOptions.CvmType.SIGNATURE;
            case "PIN":
                return ProcessingOptions.CvmType.PIN;
            default:
                Log.w(TAG, "No appropriate cmv found for string=" + cvmString);
                return null;
        }
    }

    /**
     * Inverse of the CVM parser. Null gives null without a log.
     */
    public String createProcessingOptionsCVMString(ProcessingOptions.CvmType cvm) {
        if (cvm == null) {
            return null;
        }
        switch (cvm) {
            case SIGNATURE:
                return "SIGNATURE";
            case PIN:
                return "PIN";
            case NONE:
                return "NONE";
            case DEFAULT:
                return "DEFAULT";
            default:
                Log.w(TAG, "No appropriate string found for cvm=" + cvm);
                return null;
        }
    }

    /**
     * Backend feature names carry prefixes the enum lacks: "FEATURE_ON_DEVICE_TIPPING" gives
     * TIPPING and "FEATURE_OFFLINE_PROCESSING" gives OFFLINE_TRANSACTION_PROCESSING. Unlike
     * behaviours and CVM, unknown strings return null silently.
     */
    public ProcessingOptions.Feature createProcessingOptionsFeatureFromString(String featureString) {
        if (featureString == null) {
            return null;
        }
        switch (featureString) {
            case "FEATURE_ON_DEVICE_TIPPING":
                return ProcessingOptions.Feature.TIPPING;
            case "FEATURE_ON_DEVICE_READ_LOYALTY_CARD":
                return ProcessingOptions.Feature.READ_LOYALTY_CARD;
            case "FEATURE_OFFLINE_PROCESSING":
                return ProcessingOptions.Feature.OFFLINE_TRANSACTION_PROCESSING;
            default:
                return null;
        }
    }

    /**
     * Inverse of the feature parser, restoring the backend prefixes. A null feature throws
     * NullPointerException at the switch.
     */
    public String createProcessingOptionsFeatureString(ProcessingOptions.Feature feature) {
        switch (feature) {
            case TIPPING:
                return "FEATURE_ON_DEVICE_TIPPING";
            case READ_LOYALTY_CARD:
                return "FEATURE_ON_DEVICE_READ_LOYALTY_CARD";
            case OFFLINE_TRANSACTION_PROCESSING:
                return "FEATURE_OFFLINE_PROCESSING";
            default:
                return null;
        }
    }

    /**
     * Converts one options entry. The no-CVM limit becomes the amount only when present, so
     * otherwise the ProcessingOptions default is kept. When a fallback block exists, its status
     * becomes the secondary status and its required-retries count becomes the limit.
     */
    protected ProcessingOptions createProcessingOptionsFromBackendProcessingOptionsDTO(BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO optionsSchemeDTO) {
        ProcessingOptions processingOptions = new ProcessingOptions();
        processingOptions.setCvm(createProcessingOptionsCVMFromString(optionsSchemeDTO.getCvm()));
        if (optionsSchemeDTO.getNoCvmLimit() != null) {
            processingOptions.setAmount(optionsSchemeDTO.getNoCvmLimit());
        }
        processingOptions.setStatus(createProcessingOptionsStatusFromString(optionsSchemeDTO.getStatus()));
        if (optionsSchemeDTO.getFallback() != null) {
            processingOptions.setSecondaryStatus(createProcessingOptionsStatusFromString(optionsSchemeDTO.getFallback().getStatus()));
            processingOptions.setLimit(optionsSchemeDTO.getFallback().getRequiredRetries());
        }
        return processingOptions;
    }

    /**
     * A null DTO gives an empty container. Defaults are keyed by source string, and entries whose
     * source does not parse are skipped. Scheme options are nested scheme to source to options and
     * are stored without filtering. Behaviours and features are added afterwards.
     */
    public synchronized ProcessingOptionsContainer createProcessingOptionsFromProcessingOptionsDTO(BackendProcessingOptionsDTO backendProcessingOptionsDTO) {
        ProcessingOptionsContainer container = new ProcessingOptionsContainer();
        if (backendProcessingOptionsDTO == null) {
            return container;
        }
        Map<String, BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO> defaults = backendProcessingOptionsDTO.getDefaults();
        if (defaults != null) {
            for (Map.Entry<String, BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO> entry : defaults.entrySet()) {
                // Skipping here keeps a null source out of the container's default options.
                PaymentDetailsSource source = createPaymentDetailsSourceFromString(entry.getKey());
                if (source == null) {
                    continue;
                }
                ProcessingOptions processingOptions = createProcessingOptionsFromBackendProcessingOptionsDTO(entry.getValue());
                container.putSourceOptions(source, processingOptions);
            }
        }
        Map<String, Map<String, BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO>> schemes = backendProcessingOptionsDTO.getSchemes();
        if (schemes != null) {
            for (Map.Entry<String, Map<String, BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO>> schemeEntry : schemes.entrySet()) {
                // No skip here: an unparsed scheme or source reaches putSchemeOptions as null.
                PaymentDetailsScheme scheme = createPaymentDetailsSchemeFromString(schemeEntry.getKey());
                for (Map.Entry<String, BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO> optionsEntry : schemeEntry.getValue().entrySet()) {
                    PaymentDetailsSource source = createPaymentDetailsSourceFromString(optionsEntry.getKey());
                    ProcessingOptions processingOptions = createProcessingOptionsFromBackendProcessingOptionsDTO(optionsEntry.getValue());
                    container.putSchemeOptions(scheme, source, processingOptions);
                }
            }
        }
        if (backendProcessingOptionsDTO.getBehavior() != null) {
            for (String behaviorString : backendProcessingOptionsDTO.getBehavior()) {
                // The parsed behaviour is passed on as returned, including null for an
                // unrecognised string.
                container.addAccessoryBehavior(createProcessingOptionsBehaviorFromString(behaviorString));
            }
        }
        if (backendProcessingOptionsDTO.getFeatures() != null) {
            for (String featureString : backendProcessingOptionsDTO.getFeatures()) {
                ProcessingOptions.Feature feature = createProcessingOptionsFeatureFromString(featureString);
                // Only recognised features are added; unknown strings are dropped.
                if (feature != null) container.addFeature(feature);
            }
        }

        return container;
    }

    /**
     * Only "ALLOWED" and "BLOCKED" map to a permission. Null and any other string give null.
     */
    public ProcessingOptions.Permission createProcessingOptionsStatusFromString(String statusString) {
        if (statusString == null) {
            return null;
        }
        switch (statusString) {
            case "ALLOWED":
                return ProcessingOptions.Permission.ALLOWED;
            case "BLOCKED":
                return ProcessingOptions.Permission.BLOCKED;
            default:
                return null;
        }
    }

    /**
     * Null gives null; otherwise the permission's backend name.
     */
    public String createProcessingOptionsStatusString(ProcessingOptions.Permission permission) {
        if (permission == null) {
            return null;
        }
        switch (permission) {
            case ALLOWED:
                return "ALLOWED";
            case BLOCKED:
                return "BLOCKED";
            default:
                return null;
        }
    }

    /**
     * Sends the accessory model through the accessory table, plus the serial number from its
     * details.
     */
    public BackendProvisionAccessoryPayloadDTO createProvisionAccessoryPayloadDTO(Accessory accessory) {
        BackendProvisionAccessoryPayloadDTO dto = new BackendProvisionAccessoryPayloadDTO();
        dto.setModel(createAccessoryTypeString(accessory.getType()));
        dto.setSerialNo(accessory.getAccessoryDetails().getSerialNumber());
        return dto;
    }

    /**
     * Null gives null. Otherwise emv must be non-null, which the caller in
     * createTransactionFromBackendTransactionDTO ensures by also requiring an application ID.
     */
    public synchronized EmvTransactionData createReceiptDetailsFromDTO(BackendReceiptDetailsDTO backendReceiptDetailsDTO) {
        if (backendReceiptDetailsDTO == null) {
            return null;
        }

        BackendReceiptDetailsEntityDTO emv = backendReceiptDetailsDTO.getEmv();
        String applicationId = emv.getApplicationID();
        String applicationLabel = emv.getApplicationLabel();
        String authorizationCode = backendReceiptDetailsDTO.getAuthorizationCode();
        String terminalVerificationResult = emv.getTerminalVerificationResult();
        String transactionStatusInformation = emv.getTransactionStatusInformation();
        return new DefaultReceiptDetails(applicationId, applicationLabel, authorizationCode, terminalVerificationResult, transactionStatusInformation);
    }

    /**
     * Null gives null. The eight core line items are always added, so each of those DTO fields
     * must be non-null. The tip and DCC items are added only when present. Merchant, clearing and
     * payment detail lists are copied in order with their keys parsed through the receipt-key
     * table, so those lists must be non-null too.
     */
    public synchronized Receipt createReceiptFromBackendTransactionReceiptDTO(BackendTransactionReceiptDTO backendTransactionReceiptDTO) {
        if (backendTransactionReceiptDTO == null) {
            return null;
        }

        ReceiptImpl receipt = new ReceiptImpl();
        receipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.RECEIPT_TYPE, backendTransactionReceiptDTO.getReceiptType()));
        receipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.TRANSACTION_TYPE, backendTransactionReceiptDTO.getTransactionType()));
        receipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.IDENTIFIER, backendTransactionReceiptDTO.getIdentifier()));
        receipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.AMOUNT_AND_CURRENCY, backendTransactionReceiptDTO.getAmountAndCurrency()));
        receipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.DATE, backendTransactionReceiptDTO.getDate()));
        receipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.TIME, backendTransactionReceiptDTO.getTime()));
        receipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.STATUS_TEXT, backendTransactionReceiptDTO.getStatusText()));
        receipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.SUBJECT, backendTransactionReceiptDTO.getSubject()));

        if (backendTransactionReceiptDTO.getIncludedTipAmountAndCurrency() != null) {
            receipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.INCLUDED_TIP_AMOUNT_AND_CURRENCY, backendTransactionReceiptDTO.getIncludedTipAmountAndCurrency()));
        }
        if (backendTransactionReceiptDTO.getDccConversionRate() != null) {
            receipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.DCC_CONVERSION_RATE, backendTransactionReceiptDTO.getDccConversionRate()));
        }
        if (backendTransactionReceiptDTO.getDccConvertedAmountAndCurrency() != null) {
            receipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.DCC_CONVERTED_AMOUNT_AND_CURRENCY, backendTransactionReceiptDTO.getDccConvertedAmountAndCurrency()));
        }

        if (backendTransactionReceiptDTO.getDccDisclaimer() != null) {
            receipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.DCC_DISCLAIMER, backendTransactionReceiptDTO.getDccDisclaimer()));
        }

        for (BackendReceiptLineItemDTO backendReceiptLineItemDTO : backendTransactionReceiptDTO.getMerchantDetails()) {
            receipt.addMerchantDetail(createReceiptLineItemFromBackendReceiptLineItemDTO(
                    createReceiptLineItemKeyFromBackendKey(backendReceiptLineItemDTO.getKey()),
                    backendReceiptLineItemDTO));
        }

        for (BackendReceiptLineItemDTO backendReceiptLineItemDTO : backendTransactionReceiptDTO.getClearingDetails()) {
            receipt.addClearingDetail(createReceiptLineItemFromBackendReceiptLineItemDTO(
                    createReceiptLineItemKeyFromBackendKey(backendReceiptLineItemDTO.getKey()),
                    backendReceiptLineItemDTO));
        }

        for (BackendReceiptLineItemDTO backendReceiptLineItemDTO : backendTransactionReceiptDTO.getPaymentDetails()) {
            receipt.addPaymentDetail(createReceiptLineItemFromBackendReceiptLineItemDTO(
                    createReceiptLineItemKeyFromBackendKey(backendReceiptLineItemDTO.getKey()),
                    backendReceiptLineItemDTO));
        }

        receipt.setSignatureLineRequired(backendTransactionReceiptDTO.isSignatureLineRequired());
        receipt.setTipLineRequired(backendTransactionReceiptDTO.isTipLineRequired());

        return receipt;
    }

    /**
     * An unmatched backend key gives ReceiptLineItemKey.UNKNOWN, never null. For example,
     * "ClearingDetailsMerchantId" gives CLEARING_DETAILS_MERCHANT_IDENTIFIER and "Foo" gives
     * UNKNOWN.
     */
    public ReceiptLineItemKey createReceiptLineItemKeyFromBackendKey(String backendKey) {
        ReceiptLineItemKey receiptLineItemKey = receiptLineItemKeyLookupTable.toKey(backendKey);
        if (receiptLineItemKey != null) {
            return receiptLineItemKey;
        } else {
            return ReceiptLineItemKey.UNKNOWN;
        }
    }

    /**
     * UNKNOWN has no table entry, so rendering it falls through to the literal "UNKNOWN", as does
     * any other unmapped key.
     */
    public String createReceiptLineItemKeyString(final ReceiptLineItemKey receiptLineItemKey) {
        String string = receiptLineItemKeyLookupTable.toValue(receiptLineItemKey);
        if (string != null) {
            return string;
        } else {
            return "UNKNOWN";
        }
    }

    /**
     * The refund status goes through the status table. The process list stays null when none was
     * sent. The refund transactions list is never null and is ordered oldest first.
     */
    public synchronized RefundDetails createRefundDetailsFromDTO(BackendRefundDetailsDTO backendRefundDetailsDTO) {
        final DefaultRefundDetails defaultRefundDetails = new DefaultRefundDetails();
        defaultRefundDetails.setRefundDetailsStatus(refundDetailsStatusStringLookupTable.toKey(backendRefundDetailsDTO.getStatus()));
        defaultRefundDetails.setRefundDetailsProcesses(createRefundDetailsProcesses(backendRefundDetailsDTO.getProcess()));
        defaultRefundDetails.setRefundTransactions(createRefundTransactionList(backendRefundDetailsDTO.getRefundTransactions()));
        return defaultRefundDetails;
    }

    /**
     * Parses a refund status. The status table has no UNKNOWN entry, so an unmatched string gets
     * whatever the table yields for a missing value.
     */
    public RefundDetailsStatus createRefundDetailsStatusFromString(String statusString) {
        return refundDetailsStatusStringLookupTable.toKey(statusString);
    }

    public String createRefundDetailsStatusString(RefundDetailsStatus status) {
        return refundDetailsStatusStringLookupTable.toValue(status);
    }

    /**
     * Parses the tip adjust status of incoming transaction details.
     */
    public TipAdjustStatus createTipAdjustStatusFromString(String tipAdjustStatus) {
        return tipAdjustStatusLookupTable.toKey(tipAdjustStatus);
    }

    /**
     * Inverse of createTipAdjustStatusFromString.
     */
    public String createTipAdjustString(TipAdjustStatus status) {
        return tipAdjustStatusLookupTable.toValue(status);
    }

    /**
     * Same amount-and-currency pairing as the capture payload: both are set or neither is.
     */
    public synchronized BackendTipAdjustTransactionPayloadDTO createTipAdjustTransactionPayloadDTOFromTransactionParameters(TransactionParameters parameters) {
        BackendTipAdjustTransactionPayloadDTO tipAdjustTransactionPayloadDTO = new BackendTipAdjustTransactionPayloadDTO();
        if (parameters.getAmount() != null && parameters.getCurrency() != null) {
            tipAdjustTransactionPayloadDTO.setAmount(parameters.getAmount());
            tipAdjustTransactionPayloadDTO.setCurrency(new CurrencyWrapper(parameters.getCurrency()).getIsoCode());
        }
        return tipAdjustTransactionPayloadDTO;
    }

    /**
     * Missing metadata becomes an empty HashMap, so transaction details never expose null
     * metadata.
     */
    public synchronized TransactionDetails createTransactionDetailsFromDTO(BackendTransactionDetailsDTO backendTransactionDetailsDTO) {
        final DefaultTransactionDetails transactionDetails = new DefaultTransactionDetails();
        transactionDetails.setIncludedTipAmount(backendTransactionDetailsDTO.getIncludedTipAmount());
        transactionDetails.setApplicationFee(backendTransactionDetailsDTO.getApplicationFee());
        transactionDetails.setMetadata(backendTransactionDetailsDTO.getMetadata() == null ? new HashMap<String, String>() : backendTransactionDetailsDTO.getMetadata());
        transactionDetails.setTipAdjustStatus(this.createTipAdjustStatusFromString(backendTransactionDetailsDTO.getTipAdjustStatus()));
        return transactionDetails;
    }

    /**
     * Parses a route string. A null route is handled by the caller, which defaults it to INTERNAL.
     */
    public TransactionExecuteRoute createTransactionExecuteRouteFromString(String route) {
        return executeRouteLookupTable.toKey(route);
    }

    public String createTransactionExecuteRouteString(TransactionExecuteRoute route) {
        return executeRouteLookupTable.toValue(route);
    }

    /**
     * Central response converter. It builds the transaction from amount, currency and type, copies
     * scalar fields, then converts each optional section only when present. The created date must
     * be non-null. The previous transaction is converted recursively, so nesting depth follows the
     * backend's chain of previous transactions.
     */
    public synchronized Transaction createTransactionFromBackendTransactionDTO(BackendTransactionDTO transactionDTO) {
        final BigDecimal amount = transactionDTO.getAmount();
        final Currency currency = createCurrencyFromString(transactionDTO.getCurrency());
        final TransactionType type = createTransactionTypeFromString(transactionDTO.getType());
        final DefaultTransaction transaction = new DefaultTransaction(amount, currency, type);
        transaction.setIdentifier(transactionDTO.getIdentifier());
        transaction.setCustomIdentifier(transactionDTO.getCustomIdentifier());
        transaction.setSubject(transactionDTO.getSubject());
        transaction.setStatus(transactionStatusLookupTable.toKey(transactionDTO.getStatus()));
        transaction.setReferencedTransactionIdentifier(transactionDTO.getReferencedTransactionIdentifier());
        final String groupIdentifier = transactionDTO.getGroupIdentifier();
        transaction.setGroupIdentifier(groupIdentifier);
        transaction.setCreatedTimestamp(transactionDTO.getCreated().getTime());
        transaction.setStatementDescriptor(transactionDTO.getStatementDescriptor());
        final TransactionType internalTypeOverride = createTransactionTypeFromString(transactionDTO.getInternalTypeOverride());
        // A missing or unparsed override is stored as TransactionType.UNKNOWN rather than null.
        transaction.setInternalTypeOverride(internalTypeOverride == null ? TransactionType.UNKNOWN : internalTypeOverride);
        transaction.setCaptured(transactionDTO.isCaptured());

        final BackendTransactionDetailsDTO transactionDetailsDTO = transactionDTO.getDetails();
        if (transactionDetailsDTO != null) {
            transaction.setDetails(createTransactionDetailsFromDTO(transactionDetailsDTO));
        }

        final BackendPaymentDetailsDTO backendPaymentDetailsDTO = transactionDTO.getPaymentDetails();
        if (backendPaymentDetailsDTO != null) {
            transaction.setPaymentDetails(createPaymentDetailsFromDTO(backendPaymentDetailsDTO));
        }

        final BackendProcessingDetailsDTO backendProcessingDetailsDTO = transactionDTO.getProcessingDetails();
        if (backendProcessingDetailsDTO != null) {
            transaction.setProcessingDetails(createProcessingDetailsFromDTO(backendProcessingDetailsDTO));
        }

        final BackendReceiptDetailsDTO backendReceiptDetailsDTO = transactionDTO.getReceiptDetails();
        // Receipt details are set only when the EMV block carries an application ID, so a
        // receipt-details block without EMV data leaves the field unset.
        if (backendReceiptDetailsDTO != null && backendReceiptDetailsDTO.getEmv() != null && backendReceiptDetailsDTO.getEmv().getApplicationID() != null) {
            transaction.setReceiptDetails(createReceiptDetailsFromDTO(backendReceiptDetailsDTO));
        }

        final BackendRefundDetailsDTO backendRefundDetailsDTO = transactionDTO.getRefundDetails();
        if (backendRefundDetailsDTO != null) {
            transaction.setRefundDetails(createRefundDetailsFromDTO(backendRefundDetailsDTO));
        }

        final BackendClearingDetailsDTO backendClearingDetailsDTO = transactionDTO.getClearingDetails();
        if (backendClearingDetailsDTO != null) {
            transaction.setClearingDetails(createClearingDetailsFromDTO(backendClearingDetailsDTO));
        }

        final BackendStatusDetailsDTO backendStatusDetailsDTO = transactionDTO.getStatusDetails();
        // Status details without a description are ignored entirely, including their code.
        if (backendStatusDetailsDTO != null && backendStatusDetailsDTO.getDescription() != null) {
            transaction.setStatusDetails(createTransactionStatusDetailsFromDTO(backendStatusDetailsDTO));
        }

        final BackendCardDetailsDTO backendCardDetailsDTO = transactionDTO.getCardDetails();
        if (backendCardDetailsDTO != null) {
            transaction.setCardDetails(createCardDetailsFromDTO(backendCardDetailsDTO));
        }

        final BackendShopperDetailsDTO backendShopperDetailsDTO = transactionDTO.getShopperDetails();
        if (backendShopperDetailsDTO != null) {
            transaction.setShopperDetails(createShopperDetailsFromDTO(backendShopperDetailsDTO));
        }

        final BackendPreviousTransactionDTO previousTransaction = transactionDTO.getPreviousTransaction();
        if (previousTransaction != null) {
            // The previous transaction DTO is converted by this same method and cast back to
            // DefaultTransaction. Each level converts its own payment, refund and other sections.
            transaction.setPreviousTransaction((DefaultTransaction) createTransactionFromBackendTransactionDTO(previousTransaction));
        } else {
            transaction.setPreviousTransaction(null);
        }

        final TransactionExecuteRoute executeRoute = createTransactionExecuteRouteFromString(transactionDTO.getExecuteRoute());
        // Only a null route string defaults to INTERNAL. An unrecognised non-null string stores
        // whatever the route table returned for it.
        transaction.setExecuteRoute(transactionDTO.getExecuteRoute() == null ? TransactionExecuteRoute.INTERNAL : executeRoute);

        BackendDccDTO backendDccDTO = transactionDTO.getDccDetails();
        if (backendDccDTO != null) {
            transaction.setDccDetails(createDccDetails(backendDccDTO));
        }

        BackendTransactionVerificationResultsDTO verificationResultsDTO = transactionDTO.getVerificationResults();
        if (verificationResultsDTO != null) {
            transaction.setVerificationResults(createVerificationResultDetails(verificationResultsDTO));
        }

        BackendAvsDetailsDTO avsDetailsDTO = transactionDTO.getAvsDetails();
        if (avsDetailsDTO != null) {
            // Must run after payment details are set above: AVS details are written into the
            // transaction's payment details through the MOTO wrapper, which requires a
            // DefaultPaymentDetails.
            PaymentDetailsMotoWrapper paymentDetailsMotoWrapper = new PaymentDetailsMotoWrapper((DefaultPaymentDetails)transaction.getPaymentDetails());
            paymentDetailsMotoWrapper.setAvsDetails(createAvsDetailsFromDTO(avsDetailsDTO));
        }

        return transaction;
    }

    public synchronized Transaction createTransactionFromBackendTransactionDTO(BackendTransactionDTO transactionDTO, BackendTransactionResponseEmbeddedDTO responseEmbeddedDTO) {
        // Converts the transaction, then overlays the merchant and customer receipts from the
        // embedded block where present.
        DefaultTransaction defaultTransaction = (DefaultTransaction) createTransactionFromBackendTransactionDTO(transactionDTO);
        updateTransactionReceipts(defaultTransaction, responseEmbeddedDTO);
        return defaultTransaction;
    }

    public synchronized Transaction createTransactionFromBackendTransactionResponseDataDTO(BackendTransactionResponseDataDTO dataDTO) {
        // Passing null means no receipts are attached.
        return createTransactionFromBackendTransactionResponseDataDTO(dataDTO, null);
    }

    public synchronized Transaction createTransactionFromBackendTransactionResponseDataDTO(BackendTransactionResponseDataDTO dataDTO, BackendTransactionResponseEmbeddedDTO responseEmbeddedDTO) {
        DefaultTransaction defaultTransaction = (DefaultTransaction) createTransactionFromBackendTransactionDTO(dataDTO.getTransaction());
        // The session identifier comes from the outer response data, not from the transaction DTO.
        defaultTransaction.setSessionIdentifier(dataDTO.getIdentifier());
        updateTransactionReceipts(defaultTransaction, responseEmbeddedDTO);

        // Update DCC data if it was transfered
        if (dataDTO.getDccOptions() != null) {
            // Relies on the DCC details having been built from the transaction DTO's DCC block
            // during conversion. The cast requires them to be DefaultDccDetails, and resetting
            // replaces the candidates with the response's supported schemes.
            DefaultDccDetails dccDetails = (DefaultDccDetails) defaultTransaction.getDccDetails();
            dccDetails.resetWithCandidates(dataDTO.getDccOptions().getSupportedSchemes());
        }

        return defaultTransaction;
    }

    /**
     * Converts a list response. Embedded receipts are indexed by identifier, and each converted
     * transaction then picks up the receipts whose identifier equals its own. Output order matches
     * the input list, and transactions without a matching receipt keep none.
     */
    public synchronized List<Transaction> createTransactionListFromBackendTransactionListDTO(List<BackendTransactionDTO> backendTransactionDTOs, BackendTransactionResponseEmbeddedListsDTO responseEmbeddedListsDTO) {
        Map<String, Receipt> merchantReceiptsMap = null;
        Map<String, Receipt> customerReceiptsMap = null;

        if(responseEmbeddedListsDTO != null && responseEmbeddedListsDTO.getMerchantReceipt() != null)  {
            merchantReceiptsMap = new HashMap<>(responseEmbeddedListsDTO.getMerchantReceipt().size());
            for(BackendTransactionReceiptDTO backendTransactionReceiptDTO : responseEmbeddedListsDTO.getMerchantReceipt()) {
                Receipt receipt = createReceiptFromBackendTransactionReceiptDTO(backendTransactionReceiptDTO);
                // The receipt's IDENTIFIER line value is the join key with transaction
                // identifiers. Two receipts with the same identifier leave only the later one in
                // the map.
                merchantReceiptsMap.put(receipt.getIdentifier().getValue(), receipt);
            }
        }

        if(responseEmbeddedListsDTO != null && responseEmbeddedListsDTO.getCustomerReceipt() != null)  {
            customerReceiptsMap = new HashMap<>(responseEmbeddedListsDTO.getCustomerReceipt().size());
            for(BackendTransactionReceiptDTO backendTransactionReceiptDTO : responseEmbeddedListsDTO.getCustomerReceipt()) {
                Receipt receipt = createReceiptFromBackendTransactionReceiptDTO(backendTransactionReceiptDTO);
                customerReceiptsMap.put(receipt.getIdentifier().getValue(), receipt);
            }
        }
        List<Transaction> transactionList = new ArrayList<>(backendTransactionDTOs.size());

        for(BackendTransactionDTO backendTransactionDTO : backendTransactionDTOs) {
            DefaultTransaction transaction = (DefaultTransaction) createTransactionFromBackendTransactionDTO(backendTransactionDTO);
            if(merchantReceiptsMap != null && merchantReceiptsMap.containsKey(transaction.getIdentifier())) {
                transaction.setMerchantReceipt(merchantReceiptsMap.get(transaction.getIdentifier()));
            }
            if(customerReceiptsMap != null && customerReceiptsMap.containsKey(transaction.getIdentifier())) {
                transaction.setCustomerReceipt(customerReceiptsMap.get(transaction.getIdentifier()));
            }
            transactionList.add(transaction);
        }
        return transactionList;
    }

    /**
     * Registration from parameters. autoCapture is set only for CHARGE, and the mode is sent as
     * LIVE or TEST depending on isLive. The currency goes out as its ISO code and the details
     * block includes tipAdjustable.
     */
    public synchronized BackendTransactionRegistrationDTO createTransactionRegistrationDTOFromTransactionParameters(ProviderMode providerMode, TransactionParameters parameters) {

        BackendTransactionRegistrationDTO dto = new BackendTransactionRegistrationDTO();
        dto.setAmount(parameters.getAmount());
        dto.setCurrency(new CurrencyWrapper(parameters.getCurrency()).getIsoCode());
        dto.setCustomIdentifier(parameters.getCustomIdentifier());

        switch (parameters.getType()) {
            case CHARGE:
                dto.setAutoCapture(parameters.isAutoCapture());
                break;
            default:
                break;
        }

        dto.setType(transactionTypeLookupTable.toValue(parameters.getType()));
        dto.setReferencedTransactionIdentifier(parameters.getReferencedTransactionIdentifier());
        dto.setSubject(parameters.getSubject());
        dto.setStatementDescriptor(parameters.getStatementDescriptor());
        dto.setDetails(createTransactionDetailsDTOFromTransactionParameters(parameters));
        dto.setWorkflow(parameters.getWorkflow());
        dto.setMode(providerMode.isLive() ? ProviderMode.LIVE.name() : ProviderMode.TEST.name());

        return dto;
    }

    /**
     * Several backend strings differ from the enum names. For example, INITIALIZED_AT_SERVER
     * renders as "INITIALIZED_SERVER".
     */
    public synchronized String createTransactionStatusDetailsCodeString(TransactionStatusDetailsCodes transactionStatusDetailsCodes) {
        return transactionStatusDetailsCodesLookupTable.toValue(transactionStatusDetailsCodes);
    }

    /**
     * Parses a status-details code through the table filled first by the constructor.
     */
    public synchronized TransactionStatusDetailsCodes createTransactionStatusDetailsCodesFromString(String transactionStatusDetailsCodes) {
        return transactionStatusDetailsCodesLookupTable.toKey(transactionStatusDetailsCodes);
    }

    /**
     * The code is parsed through the table; description and developer description are copied as
     * received.
     */
    public synchronized DefaultTransactionStatusDetails createTransactionStatusDetailsFromDTO(BackendStatusDetailsDTO statusDetailsDTO) {
        final TransactionStatusDetailsCodes code = createTransactionStatusDetailsCodesFromString(statusDetailsDTO.getCode());
        final String description = statusDetailsDTO.getDescription();
        final String developerDescription = statusDetailsDTO.getDeveloperDescription();
        return new DefaultTransactionStatusDetails(code, description, developerDescription);
    }

    public TransactionType createTransactionTypeFromString(String transactionTypeString) {
        return transactionTypeLookupTable.toKey(transactionTypeString);
    }

    public String createTransactionTypeString(TransactionType transactionType) {
        return transactionTypeLookupTable.toValue(transactionType);
    }

    /**
     * Matching ignores case. Null and any unmatched string give UNKNOWN, never null.
     */
    public synchronized WhitelistAccessory.UpdateStatus createUpdateStatusFromString(String updateStatusString) {
        if (updateStatusString == null) {
            return WhitelistAccessory.UpdateStatus.UNKNOWN;
        }
        if ("INVALID".equalsIgnoreCase(updateStatusString)) {
            return WhitelistAccessory.UpdateStatus.INVALID;
        }
        if ("DEVICE_PERFORMS_CHECK".equalsIgnoreCase(updateStatusString)) {
            return WhitelistAccessory.UpdateStatus.DEVICE_PERFORMS_CHECK;
        }
        if ("OK".equalsIgnoreCase(updateStatusString)) {
            return WhitelistAccessory.UpdateStatus.OK;
        }
        return WhitelistAccessory.UpdateStatus.UNKNOWN;
    }

    /**
     * When includePaymentDetails is true, the status-details code is sent as the reason. The same
     * flag is passed as containsApprovedStatus, so true sends the AAC and false sends the TC. The
     * transaction's receipt details and status details (when the flag is set) must be non-null.
     */
    public synchronized BackendVoidFinalizeTransactionPayloadDTO createVoidFinalizeTransactionPayloadDTOFromTransaction(Transaction transaction, boolean includePaymentDetails) {
        BackendVoidFinalizeTransactionPayloadDTO voidFinalizeTransactionPayloadDTO = new BackendVoidFinalizeTransactionPayloadDTO();
        if (includePaymentDetails) {
            voidFinalizeTransactionPayloadDTO.setReason(createTransactionStatusDetailsCodeString(transaction.getStatusDetails().getCode()));
        }
        voidFinalizeTransactionPayloadDTO.setTransaction(new BackendTransactionDTO());
        voidFinalizeTransactionPayloadDTO.getTransaction().setReceiptDetails(createBackendReceiptDetailsDTO(((DefaultTransaction) transaction).getReceiptDetails()));
        voidFinalizeTransactionPayloadDTO.getTransaction().setPaymentDetails(createBackendPaymentDetailsDTO(transaction.getPaymentDetails(), includePaymentDetails));
        return voidFinalizeTransactionPayloadDTO;
    }

    /**
     * Builds whitelist entries in input order; the LinkedHashSet keeps that order. A null list
     * gives an empty set. Each reader's details block must be non-null.
     */
    public synchronized Set<WhitelistAccessory> createWhiteListAccessoriesFromBackendWhitelistReadersDTO(List<BackendWhiteListReaderDTO> backendWhitelistReaderDTOs) {
        final Set<WhitelistAccessory> accessories = new LinkedHashSet<>();

        if (backendWhitelistReaderDTOs == null) {
            return accessories;
        }

        for (BackendWhiteListReaderDTO backendWhiteListReaderDTO : backendWhitelistReaderDTOs) {
            String identifier = backendWhiteListReaderDTO.getIdentifier();
            String status = backendWhiteListReaderDTO.getStatus();
            AccessoryType accessoryType = createAccessoryTypeFromString(backendWhiteListReaderDTO.getModel());
            BackendWhiteListReaderDetailsDTO details = backendWhiteListReaderDTO.getDetails();

            String serialNumber = details.getSerialNo();
            String transactionCounter = details.getTransactionCounter();

            // The fifth constructor argument is always null; software, configuration and firmware
            // data are added through setters below.
            WhitelistAccessory whitelistAccessory = new WhitelistAccessory(serialNumber, status, identifier, accessoryType, null, transactionCounter);

            // Software requirements are attached only when a version exists. Configuration and
            // firmware below are gated on their file maps instead, so their version may be stored
            // as null.
            if (details.getRequiredSoftware() != null && details.getRequiredSoftware().getVersion() != null) {
                whitelistAccessory.setSoftwareVersion(details.getRequiredSoftware().getVersion());
                if (details.getRequiredSoftware().getFiles() != null) {
                    List<WhitelistAccessoryRequirement> requirements = createWhiteListAccessoryRequirementsFromBackendDTO(details.getRequiredSoftware().getFiles());
                    if (requirements != null) {
                        for (WhitelistAccessoryRequirement requirement : requirements) {
                            whitelistAccessory.addSoftwareRequirement(requirement);
                        }
                    }
                }
            }

            if (details.getRequiredConfiguration() != null && details.getRequiredConfiguration().getFiles() != null) {
                whitelistAccessory.setConfigurationVersion(details.getRequiredConfiguration().getVersion());
                List<WhitelistAccessoryRequirement> requirements = createWhiteListAccessoryRequirementsFromBackendDTO(details.getRequiredConfiguration().getFiles());
                if (requirements != null) {
                    for (WhitelistAccessoryRequirement requirement : requirements) {
                        whitelistAccessory.addConfigRequirement(requirement);
                    }
                }
            }

            if (details.getRequiredFirmware() != null && details.getRequiredFirmware().getFiles() != null) {
                whitelistAccessory.setFirmwareVersion(details.getRequiredFirmware().getVersion());
                List<WhitelistAccessoryRequirement> requirements = createWhiteListAccessoryRequirementsFromBackendDTO(details.getRequiredFirmware().getFiles());
                if (requirements != null) {
                    for (WhitelistAccessoryRequirement requirement : requirements) {
                        whitelistAccessory.addFirmwareRequirement(requirement);
                    }
                }
            }

            if (details.getTerminalIds() != null) {
                // Scheme keys are parsed per entry. Unparsed schemes all map to the null key,
                // which HashMap allows, so only the last such terminal ID survives.
                HashMap<PaymentDetailsScheme, String> terminalIdMap = new HashMap<>();
                for (Map.Entry<String, String> entry : details.getTerminalIds().entrySet()) {
                    PaymentDetailsScheme paymentDetailsScheme = createPaymentDetailsSchemeFromString(entry.getKey());
                    terminalIdMap.put(paymentDetailsScheme, entry.getValue());
                }
                whitelistAccessory.setTerminalIds(terminalIdMap);
            }

            // These converters never return null for status, and the required-encryption set is
            // empty rather than null when none is listed.
            whitelistAccessory.setEncryptionStatus(createEncryptionStatusFromString(details.getEncryptionStatus()));
            whitelistAccessory.setUpdateStatus(createUpdateStatusFromString(details.getUpdateStatus()));
            whitelistAccessory.setRequiredEncryption(createRequiredEncryptionsFromStrings(details.getRequiredEncryption()));

            accessories.add(whitelistAccessory);
        }

        return accessories;
    }

    /**
     * Each map entry becomes one requirement named by its key. Data and signature are
     * base64-decoded to bytes. MD5 and SHA-256 are base64-decoded and re-encoded as hex strings,
     * and stored only when decoding gives bytes. dtos must be non-null, and the list order follows
     * map iteration.
     */
    public synchronized List<WhitelistAccessoryRequirement> createWhiteListAccessoryRequirementsFromBackendDTO(Map<String, BackendAccessoryFileDTO> dtos) {

        List<WhitelistAccessoryRequirement> requirements = new ArrayList<>();

        for (Map.Entry<String, BackendAccessoryFileDTO> entry : dtos.entrySet()) {

            WhitelistAccessoryRequirement requirement = new WhitelistAccessoryRequirement(entry.getKey());
            requirement.setData(Helper.decodeBase64AsBytes(entry.getValue().getData()));

            byte[] md5 = Helper.decodeBase64AsBytes(entry.getValue().getMd5());
            if (md5 != null) {
                requirement.setMd5(ByteHelper.toHexShortString(md5));
            }

            byte[] sha256 = Helper.decodeBase64AsBytes(entry.getValue().getSha256());
            if (sha256 != null) {
                requirement.setSha256(ByteHelper.toHexShortString(sha256));
            }

            byte[] signature = Helper.decodeBase64AsBytes(entry.getValue().getSignature());
            requirement.setSignature(signature);
            requirement.setVersion(entry.getValue().getVersion());
            requirements.add(requirement);
        }

        return requirements;
    }

    /**
     * Backend model strings equal the enum names. MOCK is deliberately absent, which is why
     * createExecuteTransactionReaderDataDTO substitutes the raw type string for mock readers.
     */
    void initAccessoryTypeLookupTable() {
        accessoryTypeLookupTable = new LookupTable<>();
        accessoryTypeLookupTable.put(AccessoryType.UNKNOWN, "UNKNOWN");
        accessoryTypeLookupTable.put(AccessoryType.MIURA_SHUTTLE, "MIURA_SHUTTLE");
        accessoryTypeLookupTable.put(AccessoryType.MIURA_M007, "MIURA_M007");
        accessoryTypeLookupTable.put(AccessoryType.MIURA_M010, "MIURA_M010");
        accessoryTypeLookupTable.put(AccessoryType.VERIFONE_E105, "VERIFONE_E105");
        accessoryTypeLookupTable.put(AccessoryType.VERIFONE_E355, "VERIFONE_E355");
        accessoryTypeLookupTable.put(AccessoryType.VERIFONE_E315_VIPA, "VERIFONE_E315_VIPA");
        accessoryTypeLookupTable.put(AccessoryType.VERIFONE_E335_VIPA, "VERIFONE_E335_VIPA");
        accessoryTypeLookupTable.put(AccessoryType.VERIFONE_E355_VIPA, "VERIFONE_E355_VIPA");
        accessoryTypeLookupTable.put(AccessoryType.VERIFONE_E265_VIPA, "VERIFONE_E265_VIPA");
        accessoryTypeLookupTable.put(AccessoryType.VERIFONE_VX820_VIPA, "VERIFONE_VX820_VIPA");
        accessoryTypeLookupTable.put(AccessoryType.VERIFONE_VX690_VIPA, "VERIFONE_VX690_VIPA");
        accessoryTypeLookupTable.put(AccessoryType.VERIFONE_VX680_VIPA, "VERIFONE_VX680_VIPA");
        accessoryTypeLookupTable.put(AccessoryType.VERIFONE_VX675_VIPA, "VERIFONE_VX675_VIPA");
        accessoryTypeLookupTable.put(AccessoryType.BBPOS_CHIPPER, "BBPOS_CHIPPER");
        accessoryTypeLookupTable.put(AccessoryType.BBPOS_WISEPAD, "BBPOS_WISEPAD");
    }

    /**
     * CUSTOMER_DEVICE is the only entry whose backend string ("SHOPPER_DEVICE") differs from its
     * enum name. That mismatch is what sends that string down the coarse fallback in
     * createCustomerVerificationDetailedFromDTOString.
     */
    void initPaymentDetailsCustomerVerificationLookupTable() {
        paymentDetailsCustomerVerificationLookupTable = new LookupTable<>();
        paymentDetailsCustomerVerificationLookupTable.put(PaymentDetailsCustomerVerification.UNKNOWN, "UNKNOWN");
        paymentDetailsCustomerVerificationLookupTable.put(PaymentDetailsCustomerVerification.NONE, "NONE");
        paymentDetailsCustomerVerificationLookupTable.put(PaymentDetailsCustomerVerification.SIGNATURE, "SIGNATURE");
        paymentDetailsCustomerVerificationLookupTable.put(PaymentDetailsCustomerVerification.PIN, "PIN");
        paymentDetailsCustomerVerificationLookupTable.put(PaymentDetailsCustomerVerification.PIN_AND_SIGNATURE, "PIN_AND_SIGNATURE");
        paymentDetailsCustomerVerificationLookupTable.put(PaymentDetailsCustomerVerification.CUSTOMER_DEVICE, "SHOPPER_DEVICE");
    }

    /**
     * Three reasons. The magstripe execute path never sends UNKNOWN.
     */
    void initPaymentDetailsFallbackReasonLookupTable() {
        paymentDetailsFallbackReasonLookupTable = new LookupTable<>();
        paymentDetailsFallbackReasonLookupTable.put(PaymentDetailsFallbackReason.UNKNOWN, "UNKNOWN");
        paymentDetailsFallbackReasonLookupTable.put(PaymentDetailsFallbackReason.CARD_ERROR, "CARD_ERROR");
        paymentDetailsFallbackReasonLookupTable.put(PaymentDetailsFallbackReason.CARD_NO_MATCHING_APPLICATION, "CARD_NO_MATCHING_APPLICATION");
    }

    /**
     * The magstripe entries use shortened backend names: MAGNETIC_STRIPE is "MAGSTRIPE" and
     * MAGNETIC_STRIPE_FALLBACK is "MAGSTRIPE_AS_FALLBACK". The other sources use their enum names.
     */
    void initPaymentDetailsSourceLookupTable() {
        paymentDetailsSourceLookupTable = new LookupTable<>();
        paymentDetailsSourceLookupTable.put(PaymentDetailsSource.UNKNOWN, "UNKNOWN");
        paymentDetailsSourceLookupTable.put(PaymentDetailsSource.ICC, "ICC");
        paymentDetailsSourceLookupTable.put(PaymentDetailsSource.MAGNETIC_STRIPE, "MAGSTRIPE");
        paymentDetailsSourceLookupTable.put(PaymentDetailsSource.MAGNETIC_STRIPE_FALLBACK, "MAGSTRIPE_AS_FALLBACK");
        paymentDetailsSourceLookupTable.put(PaymentDetailsSource.MANUAL, "MANUAL");
        paymentDetailsSourceLookupTable.put(PaymentDetailsSource.NFC_ICC, "NFC_ICC");
        paymentDetailsSourceLookupTable.put(PaymentDetailsSource.NFC_MAGSTRIPE, "NFC_MAGSTRIPE");
        paymentDetailsSourceLookupTable.put(PaymentDetailsSource.BARCODE, "BARCODE");
        paymentDetailsSourceLookupTable.put(PaymentDetailsSource.QR_CODE, "QR_CODE");
    }

    /**
     * No UNKNOWN entry exists, so both receipt-key converters supply their own UNKNOWN fallback.
     */
    void initReceiptLineItemKeyLookupTable() {
        receiptLineItemKeyLookupTable = new LookupTable<>();
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.RECEIPT_TYPE, "ReceiptType");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.TRANSACTION_TYPE, "TransactionType");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.SUBJECT, "Subject");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.IDENTIFIER, "Identifier");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.AMOUNT_AND_CURRENCY, "AmountAndCurrency");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.INCLUDED_TIP_AMOUNT_AND_CURRENCY, "IncludedTipAmountAndCurrency");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.DATE, "Date");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.TIME, "Time");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.STATUS_TEXT, "StatusText");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.STATUS, "Status");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.PAYMENT_DETAILS_SCHEME_OR_LABEL, "PaymentDetailsSchemeOrLabel");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.PAYMENT_DETAILS_MASKED_ACCOUNT, "PaymentDetailsMaskedAccount");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.PAYMENT_DETAILS_SOURCE, "PaymentDetailsSource");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.PAYMENT_DETAILS_EMV_APPLICATION_ID, "PaymentDetailsEMVApplicationID");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.PAYMENT_DETAILS_ACCOUNT_SEQUENCE_NUMBER, "PaymentDetailsAccountSequenceNumber");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.PAYMENT_DETAILS_CUSTOMER_VERIFICATION, "PaymentDetailsCustomerVerification");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.CLEARING_DETAILS_TRANSACTION_IDENTIFIER, "ClearingDetailsTransactionIdentifier");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.CLEARING_DETAILS_ORIGINAL_TRANSACTION_IDENTIFIER, "ClearingDetailsOriginalTransactionIdentifier");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.CLEARING_DETAILS_AUTHORIZATION_CODE, "ClearingDetailsAuthorizationCode");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.CLEARING_DETAILS_MERCHANT_IDENTIFIER, "ClearingDetailsMerchantId");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.CLEARING_DETAILS_TERMINAL_ID, "ClearingDetailsTerminalId");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.MERCHANT_DETAILS_PUBLIC_NAME, "MerchantDetailsPublicName");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.MERCHANT_DETAILS_ADDRESS, "MerchantDetailsAddress");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.MERCHANT_DETAILS_ZIP, "MerchantDetailsZip");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.MERCHANT_DETAILS_CITY, "MerchantDetailsCity");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.MERCHANT_DETAILS_COUNTRY, "MerchantDetailsCountry");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.MERCHANT_DETAILS_CONTACT, "MerchantDetailsContact");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.MERCHANT_DETAILS_ADDITIONAL_INFORMATION, "MerchantDetailsAdditionalInformation");
    }

    /**
     * Holds four statuses and no UNKNOWN entry.
     */
    void initRefundDetailsStatusLookupTable() {
        refundDetailsStatusStringLookupTable = new LookupTable<>();
        refundDetailsStatusStringLookupTable.put(RefundDetailsStatus.NON_REFUNDABLE, "NON_REFUNDABLE");
        refundDetailsStatusStringLookupTable.put(RefundDetailsStatus.REFUNDABLE_PARTIAL_AND_FULL, "REFUNDABLE_PARTIAL_AND_FULL");
        refundDetailsStatusStringLookupTable.put(RefundDetailsStatus.REFUNDABLE_FULL_ONLY, "REFUNDABLE_FULL_ONLY");
        refundDetailsStatusStringLookupTable.put(RefundDetailsStatus.REFUNDED, "REFUNDED");
    }

    /**
     * Process strings parsed by createRefundDetailsProcesses; unmatched strings are dropped there.
     */
    void initRefundProcessLookupTable() {
        refundDetailsProcessLookupTable = new LookupTable<>();
        refundDetailsProcessLookupTable.put(RefundDetailsProcess.ANY_CARD, "ANY_CARD");
        refundDetailsProcessLookupTable.put(RefundDetailsProcess.WITHOUT_CARD, "WITHOUT_CARD");
        refundDetailsProcessLookupTable.put(RefundDetailsProcess.SAME_CARD, "SAME_CARD");
    }

    /**
     * Codes read from a refund entry's type details.
     */
    void initRefundTransactionCodeLookupTable() {
        refundTransactionCodeLookupTable = new LookupTable<>();
        refundTransactionCodeLookupTable.put(RefundTransactionCode.UNKNOWN, "UNKNOWN");
        refundTransactionCodeLookupTable.put(RefundTransactionCode.PARTIAL_CAPTURE, "PARTIAL_CAPTURE");
        refundTransactionCodeLookupTable.put(RefundTransactionCode.REFUND_AFTER_CLEARING, "REFUND_AFTER_CLEARING");
        refundTransactionCodeLookupTable.put(RefundTransactionCode.REFUND_BEFORE_CLEARING, "REFUND_BEFORE_CLEARING");
    }

    /**
     * Called first in the constructor, so it must stay first. Many strings are reworded from the
     * enum names, for example PENDING_AWAITING_FINALIZATION is "PENDING_WAITING_FOR_FINALIZATION"
     * and ERROR_INVALID_PROCESSOR_FORMAT is "ERROR_PROCESSOR_INVALID_FORMAT". Always parse and
     * render through this table.
     */
    void initTransactionStatusDetailsCodesLookupTable() {
        transactionStatusDetailsCodesLookupTable = new LookupTable<>();
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.NONE, "NONE");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.INITIALIZED_AT_SERVER, "INITIALIZED_SERVER");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.INITIALIZED_AT_PROCESSOR, "INITIALIZED_PROCESSOR");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.INITIALIZED_WITH_REPLACEMENT, "INITIALIZED_TRANSACTION_REPLACED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.PENDING_WAITING_FOR_EXECUTION, "PENDING_WAITING_FOR_EXECUTION");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.PENDING_WAITING_FOR_PROCESSOR, "PENDING_WAITING_FOR_PROCESSOR");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.PENDING_AWAITING_FINALIZATION, "PENDING_WAITING_FOR_FINALIZATION");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.APPROVED, "APPROVED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ACCEPTED_WAITING_FOR_SUBMISSION, "ACCEPTED_WAITING_FOR_SUBMISSION");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED, "DECLINED_CARD_OR_TERMINAL_DECLINED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_PROCESSOR, "DECLINED_PROCESSOR");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_INVALID_TERMINAL_SOFTWARE, "DECLINED_INVALID_TERMINAL_SOFTWARE");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_INVALID_TERMINAL_CONFIGURATION, "DECLINED_INVALID_TERMINAL_CONFIG");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_INVALID_TERMINAL, "DECLINED_INVALID_TERMINAL");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_INVALID_SESSION_EXPIRED, "DECLINED_SESSION_EXPIRED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_PIN_WRONG, "DECLINED_PIN_WRONG");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_PIN_WRONG_TOO_OFTEN, "DECLINED_PIN_WRONG_TOO_OFTEN");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_CARD_EXPIRED, "DECLINED_CARD_EXPIRED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_CARD_INVALID_SCHEME, "DECLINED_CARD_INVALID_SCHEME");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_CARD_INVALID_PAN, "DECLINED_CARD_INVALID_PAN");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_CARD_STOLEN, "DECLINED_CARD_STOLEN");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_CARD_USE_ORIGINAL, "DECLINED_CARD_USE_ORIGINAL");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_PROCESSOR_EXCEEDS_WITHDRAWAL_COUNT_LIMIT, "DECLINED_PROCESSOR_EXCEEDS_WITHDRAWAL_COUNT_LIMIT");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_PROCESSOR_INCONSISTENT_STATE, "DECLINED_PROCESSOR_INCONSISTENT_STATE");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_PROCESSOR_UNCAPTURED_CHARGES_NOT_SUPPORTED, "DECLINED_PROCESSOR_UNCAPTURED_CHARGES_NOT_SUPPORTED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_MALFORMED_REQUEST, "DECLINED_MALFORMED_REQUEST");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_MANIPULATION_SUSPECTED, "DECLINED_MANIPULATION_SUSPECTED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_CARD_BLOCKED, "DECLINED_CARD_BLOCKED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_INSUFFICIENT_FUNDS, "DECLINED_INSUFFICIENT_FUNDS");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_TRANSACTION_FREQUENCY_EXCEEDED, "DECLINED_TRANSACTION_FREQUENCY_EXCEEDED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_CARD_LOST, "DECLINED_CARD_LOST");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_INVALID_SCHEME, "DECLINED_INVALID_SCHEME");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_INVALID_AMOUNT, "DECLINED_INVALID_AMOUNT");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_INVALID_CONFIGURATION, "DECLINED_INVALID_CONFIGURATION");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_DUPLICATE_TRANSACTION, "DECLINED_DUPLICATE_TRANSACTION");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_INVALID_WORKFLOW, "DECLINED_INVALID_WORKFLOW");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_PROCESSOR_CARD_EXPIRED, "DECLINED_PROCESSOR_CARD_EXPIRED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_PROCESSOR_REFUND_NOT_POSSIBLE, "DECLINED_PROCESSOR_REFUND_NOT_POSSIBLE");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_PROCESSOR_TEMPORARILY_BLACKLISTED, "DECLINED_PROCESSOR_TEMPORARILY_BLACKLISTED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_AMOUNT_EXCEEDS_LIMIT, "DECLINED_AMOUNT_EXCEEDS_LIMIT");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_MERCHANT_REJECTED, "DECLINED_MERCHANT_REJECTED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ABORTED_SHOPPER_REMOVED_CARD, "ABORTED_SHOPPER_REMOVED_CARD");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED, "ABORTED_SHOPPER_ABORTED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED, "ABORTED_MERCHANT_ABORTED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ABORTED_PRESENT_CARD_TIMED_OUT, "ABORTED_PRESENT_CARD_TIMED_OUT");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_INVALID_PROCESSOR_FORMAT, "ERROR_PROCESSOR_INVALID_FORMAT");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_INVALID_PROCESSOR_STATUS, "ERROR_PROCESSOR_INVALID_STATUS");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_MISSING_PROCESSOR_SESSION, "ERROR_PROCESSOR_MISSING_SESSION");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_INVALID_PROCESSOR_SESSION, "ERROR_PROCESSOR_INVALID_SESSION");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_INVALID_PROCESSOR_NONCE, "ERROR_PROCESSOR_INVALID_NONCE");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_PROCESSOR_CONNECTION_ERROR, "ERROR_PROCESSOR_CONNECTION_ERROR");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_PROCESSOR_FAILED_INCONSISTENT_STATE_UNRESOLVED, "ERROR_PROCESSOR_FAILED_INCONSISTENT_STATE_UNRESOLVED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_PROCESSOR_FAILED_INCONSISTENT_STATE_RESOLVED, "ERROR_PROCESSOR_FAILED_INCONSISTENT_STATE_RESOLVED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_PROCESSOR_PAYMENT_DETAILS_EXTRACTION_FAILED, "ERROR_PROCESSOR_PAYMENT_DETAILS_EXTRACTION_FAILED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS, "ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_PROCESSOR_INVALID_CONFIGURATION, "ERROR_PROCESSOR_INVALID_CONFIGURATION");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_PROCESSOR_MALFORMED_REQUEST, "ERROR_PROCESSOR_MALFORMED_REQUEST");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_PROCESSOR_TRANSACTION_ALREADY_IN_PROGRESS, "ERROR_PROCESSOR_TRANSACTION_ALREADY_IN_PROGRESS");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_PROCESSOR_CONNECTION_NO_RESPONSE, "ERROR_PROCESSOR_CONNECTION_NO_RESPONSE");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, "ERROR_TERMINAL_ERROR");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_TERMINAL_TIMEOUT, "ERROR_TERMINAL_TIMEOUT");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_TERMINAL_BATTERY_LOW, "ERROR_TERMINAL_BATTERY_LOW");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_SERVER_INVALID_RESPONSE, "ERROR_SERVER_INVALID_RESPONSE");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_SERVER_UNAVAILABLE, "ERROR_SERVER_UNAVAILABLE");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_SERVER_TIMEOUT, "ERROR_SERVER_TIMEOUT");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_SERVER_AUTHENTICATION_FAILED, "ERROR_SERVER_AUTHENTICATION_FAILED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_SERVER_PINNING_FAILED, "ERROR_SERVER_PINNING_FAILED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_SERVER_ACCESSORY_DEACTIVATED, "ERROR_SERVER_ACCESSORY_DEACTIVATED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_SERVER_ACCESSORY_NOT_ASSIGNED_TO_MERCHANT, "ERROR_SERVER_ACCESSORY_NOT_ASSIGNED_TO_MERCHANT");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_SERVER_MALFORMED_REQUEST, "ERROR_SERVER_MALFORMED_REQUEST");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_SERVER_INVALID_TRANSACTION_TYPE, "ERROR_SERVER_INVALID_TRANSACTION_TYPE");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_SERVER_INVALID_TRANSACTION_STATUS, "ERROR_SERVER_INVALID_TRANSACTION_STATUS");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_SERVER_INVALID_REFUND_AMOUNT, "ERROR_SERVER_INVALID_REFUND_AMOUNT");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_SERVER_INVALID_TRANSACTION, "ERROR_SERVER_INVALID_TRANSACTION");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_TRANSACTION_PENDING_MANUAL_REVIEW, "ERROR_TRANSACTION_PENDING_MANUAL_REVIEW");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_TRANSACTION_UNABLE_TO_PERSIST, "ERROR_TRANSACTION_UNABLE_TO_PERSIST");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_SESSION_TIMEOUT, "ERROR_SESSION_TIMEOUT");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_APPROVED_OFFLINE, "ERROR_APPROVED_OFFLINE");
    }

    /**
     * Transaction status strings equal the enum names. Both full transactions and refund entries
     * parse their status through this table.
     */
    void initTransactionStatusLookupTable() {
        transactionStatusLookupTable = new LookupTable<>();
        transactionStatusLookupTable.put(TransactionStatus.UNKNOWN, "UNKNOWN");
        transactionStatusLookupTable.put(TransactionStatus.INITIALIZED, "INITIALIZED");
        transactionStatusLookupTable.put(TransactionStatus.PENDING, "PENDING");
        transactionStatusLookupTable.put(TransactionStatus.ACCEPTED, "ACCEPTED");
        transactionStatusLookupTable.put(TransactionStatus.APPROVED, "APPROVED");
        transactionStatusLookupTable.put(TransactionStatus.DECLINED, "DECLINED");
        transactionStatusLookupTable.put(TransactionStatus.ERROR, "ERROR");
        transactionStatusLookupTable.put(TransactionStatus.ABORTED, "ABORTED");
    }

    /**
     * Used both to parse incoming types and to render the type in registration requests.
     */
    void initTransactionTypeLookupTable() {
        transactionTypeLookupTable = new LookupTable<>();
        transactionTypeLookupTable.put(TransactionType.UNKNOWN, "UNKNOWN");
        transactionTypeLookupTable.put(TransactionType.CHARGE, "CHARGE");
        transactionTypeLookupTable.put(TransactionType.REFUND, "REFUND");
        transactionTypeLookupTable.put(TransactionType.PREAUTHORIZE, "PREAUTHORIZE");
        transactionTypeLookupTable.put(TransactionType.CREDIT, "CREDIT");
    }

    /**
     * Chooses the card-data path by source. ICC and both NFC sources take the ICC path, the two
     * magstripe sources take the magstripe path, and UNKNOWN and MANUAL take the manual path. A
     * null source, BARCODE or QR_CODE adds no card data.
     */
    public synchronized void populateCardDataIntoExecuteTransactionCardPresentDTO(BackendExecuteTransactionCardPresentDTO cardPresentDTO, DefaultTransaction transaction) {
        if (transaction.getPaymentDetails().getSource() == null) {
            return;
        }

        switch (transaction.getPaymentDetails().getSource()) {

            case NFC_ICC:
            case ICC:
            case NFC_MAGSTRIPE:
               populateIccCardDataIntoExecuteTransactionCardPresentDTO(cardPresentDTO, transaction);
                break;

            case MAGNETIC_STRIPE_FALLBACK:
            case MAGNETIC_STRIPE:
                populateMagstripeCardDataIntoExecuteTransactionCardPresentDTO(cardPresentDTO, transaction);
                break;

            case UNKNOWN:
            case MANUAL:
               populateManualCardDataIntoExecuteTransactionCardPresentDTO(cardPresentDTO, transaction);
                break;
        }
    }


}
