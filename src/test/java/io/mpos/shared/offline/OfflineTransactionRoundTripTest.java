/*
 * Builds an accepted offline EUR charge, converts it with
 * TransactionToOfflineTransactionDtoConverter, and passes the DTO through a plain Jackson map and
 * back. It then rebuilds a transaction with OfflineTransactionDtoToTransactionConverter. Both
 * converters get the same DTOConversionHelper and a UTC ISO-8601 format. One test covers a PIN
 * chip card with ARQC data. The other covers a signed magstripe card that carries a refund. Values
 * set before storage are compared with what is loaded, and defaults are checked for values the
 * test never set.
 */
package io.mpos.shared.offline;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.mpos.accessories.AccessoryType;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.accessories.DefaultAccessoryDetails;
import io.mpos.shared.offline.dto.LocalOfflineTransactionDTO;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.DefaultPaymentDetailsFactory;
import io.mpos.shared.paymentdetails.IccInformation;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsSignatureWrapper;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.transactions.DefaultRefundDetails;
import io.mpos.shared.transactions.DefaultRefundTransaction;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.DefaultTransactionStatusDetails;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.transactions.Currency;
import io.mpos.transactions.DefaultTransactionDetails;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.RefundTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * An offline transaction stored the way the local database stores it (plain mapper, document map
 * with an added "updatedAt" stamp) and read back into a transaction.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineTransactionRoundTripTest {

    /**
     * A fixed creation time in epoch milliseconds. The refund uses this value plus 60000, one
     * minute later.
     */
    private static final long CREATED = 1709630130123L;
    /**
     * A flat TLV string in hex. The chip test parses it into TLV objects and expects exactly this
     * string back after storage, so tag order and encoding must survive the round trip.
     */
    private static final String ARQC = "9F02060000000012349F2701805F2A020978";

    /**
     * One helper instance is handed to both converters in storeAndLoad.
     */
    private final DTOConversionHelper helper = new DTOConversionHelper();

    /**
     * A new format is made on every call because SimpleDateFormat holds mutable parsing state.
     */
    private static SimpleDateFormat iso8601() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The pattern writes a literal Z, so the zone must be UTC, or local times would be stored
        // with a UTC label.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Returns a 12.34 EUR charge that is accepted and waiting for submission, with identifiers, a
     * subject, metadata, an accessory and the given payment details. The chip test checks each of
     * these after loading.
     */
    private static DefaultTransaction accepted(DefaultPaymentDetails paymentDetails) {
        DefaultTransaction transaction = new DefaultTransaction(new BigDecimal("12.34"), Currency.EUR, TransactionType.CHARGE);
        transaction.setIdentifier("tx-1");
        transaction.setConfigurationToken("cfg-7");
        transaction.setCreatedTimestamp(CREATED);
        transaction.setSubject("Parcel 42");
        transaction.setCustomIdentifier("order-42");
        transaction.setStatus(TransactionStatus.ACCEPTED);
        DefaultTransactionStatusDetails statusDetails = new DefaultTransactionStatusDetails();
        // This status code is what an accepted offline charge carries before it is submitted, and
        // it must come back unchanged.
        statusDetails.setCode(TransactionStatusDetailsCodes.ACCEPTED_WAITING_FOR_SUBMISSION);
        transaction.setStatusDetails(statusDetails);
        ((DefaultTransactionDetails) transaction.getDetails()).setMetadata(Collections.singletonMap("route", "7"));
        // Only the serial number is given; the other three constructor arguments stay null.
        DefaultAccessoryDetails accessory = new DefaultAccessoryDetails("SN-1", null, null, null);
        accessory.setAccessoryType(AccessoryType.MIURA_M010);
        transaction.setAccessoryDetails(accessory);
        transaction.setPaymentDetails(paymentDetails);
        return transaction;
    }

    /** Store the way the database collection does, then read back. */
    private DefaultTransaction storeAndLoad(DefaultTransaction transaction) {
        // Produces the DTO that the database collection would store.
        LocalOfflineTransactionDTO stored = new TransactionToOfflineTransactionDtoConverter(helper, iso8601()).createLocalOfflineTransactionDTO(transaction);
        ObjectMapper mapper = new ObjectMapper();
        // The TypeReference keeps the map's generic types, which yields the same document shape
        // the collection holds.
        Map<String, Object> document = mapper.convertValue(stored, new TypeReference<Map<String, Object>>() {});
        // A plain ObjectMapper fails on unknown properties by default, so the read below only
        // passes if LocalOfflineTransactionDTO maps or ignores updatedAt.
        document.put("updatedAt", 1709630200000L);
        LocalOfflineTransactionDTO loaded = mapper.convertValue(document, LocalOfflineTransactionDTO.class);
        // Reads back with a new converter that shares the helper and uses an equal date format.
        // The flag is true in both tests.
        return (DefaultTransaction) new OfflineTransactionDtoToTransactionConverter(helper, iso8601()).createTransaction(loaded, true);
    }

    @Test
    public void chipTransactionSurvivesStorage() {
        // A Visa chip card verified by enciphered offline PIN.
        DefaultPaymentDetails details = new DefaultPaymentDetailsFactory().createPaymentDetails(PaymentDetailsScheme.VISA, PaymentDetailsSource.ICC,
                PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_ENCIPHERED);
        // The wrapper stores its values in details itself, which is why the same details object is
        // later stored and then wrapped again after loading.
        PaymentDetailsIccWrapper icc = new PaymentDetailsIccWrapper(details);
        // Of the five values, the masked number, the SRED data and the KSN are checked after
        // loading.
        icc.setIccInformation(new IccInformation("411111XXXXXX1111", "01", "2512", "5EED", "KSN1"));
        icc.setDataArqc(TLVHelper.deserializeFlatTlvObjects(ByteHelper.fromHexString(ARQC)));

        DefaultTransaction restored = storeAndLoad(accepted(details));

        // BigDecimal equals compares scale, so the amount must keep both of its decimals through
        // the map.
        assertEquals(new BigDecimal("12.34"), restored.getAmount());
        assertEquals(Currency.EUR, restored.getCurrency());
        assertEquals(TransactionType.CHARGE, restored.getType());
        assertEquals("tx-1", restored.getIdentifier());
        assertEquals("cfg-7", restored.getConfigurationToken());
        // The creation time comes back in milliseconds, with no loss through the date format.
        assertEquals(CREATED, restored.getCreatedTimestamp());
        assertEquals("Parcel 42", restored.getSubject());
        assertEquals("order-42", restored.getCustomIdentifier());
        // The metadata map is rebuilt from the document along with its single entry.
        assertEquals("7", restored.getDetails().getMetadata().get("route"));
        assertEquals(TransactionStatus.ACCEPTED, restored.getStatus());
        assertEquals(TransactionStatusDetailsCodes.ACCEPTED_WAITING_FOR_SUBMISSION, restored.getStatusDetails().getCode());
        // The mode is never set before storing, yet it loads as OFFLINE, so the reading converter
        // sets it.
        assertEquals(TransactionMode.OFFLINE, restored.getMode());
        // No refund details were set either, and the loaded transaction reports that it can only
        // be refunded in full.
        assertEquals(RefundDetailsStatus.REFUNDABLE_FULL_ONLY, restored.getRefundDetails().getStatus());

        DefaultPaymentDetails restoredDetails = (DefaultPaymentDetails) restored.getPaymentDetails();
        assertEquals(PaymentDetailsScheme.VISA, restoredDetails.getScheme());
        assertEquals(PaymentDetailsSource.ICC, restoredDetails.getSource());
        assertEquals(PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_ENCIPHERED, restoredDetails.getCustomerVerificationDetailed());
        // A new wrapper over the restored details reads the chip data back out.
        PaymentDetailsIccWrapper restoredIcc = new PaymentDetailsIccWrapper(restoredDetails);
        assertEquals("411111XXXXXX1111", restoredIcc.getIccInformation().getMaskedAccountNumber());
        assertEquals("5EED", restoredIcc.getIccInformation().getSredData());
        assertEquals("KSN1", restoredIcc.getIccInformation().getSredKSN());
        // Serializing the restored TLV list and hex-encoding it must give back the original string
        // exactly.
        assertEquals(ARQC, ByteHelper.toHexShortString(TLVHelper.serializeFlatTlvObjects(restoredIcc.getDataArqc())));
        // The accessory keeps both its type and its serial number.
        assertEquals(AccessoryType.MIURA_M010, restored.getAccessoryDetails().getAccessoryType());
        assertEquals("SN-1", restored.getAccessoryDetails().getSerialNumber());
    }

    @Test
    public void signedSwipeWithOfflineRefundSurvivesStorage() {
        // A Mastercard swipe verified by signature, which takes the magstripe and signature paths
        // instead of the chip path.
        DefaultPaymentDetails details = new DefaultPaymentDetailsFactory().createPaymentDetails(PaymentDetailsScheme.MASTERCARD, PaymentDetailsSource.MAGNETIC_STRIPE,
                PaymentDetailsCustomerVerificationDetailed.SIGNATURE);
        MagstripeInformation magstripe = new MagstripeInformation();
        magstripe.setMaskedAccountNumber("550000XXXXXX0004");
        magstripe.setSredData("AB01");
        magstripe.setSredKSN("KSN2");
        // As with the chip wrapper, the magstripe data lands in details.
        new PaymentDetailsMagstripeWrapper(details).setMagstripeInformation(magstripe);
        PaymentDetailsSignatureWrapper signature = new PaymentDetailsSignatureWrapper(details);
        signature.setType(PaymentDetailsSignatureWrapper.SignatureType.DIGITAL);
        // The signature bytes include a zero and 0xFF, so any text encoding used in storage must
        // keep arbitrary binary data intact.
        signature.setSignature(new byte[]{(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xFF});

        DefaultTransaction transaction = accepted(details);
        // A 2.00 refund created one minute later and waiting for submission. Its status and type
        // are never set here.
        DefaultRefundTransaction refund = new DefaultRefundTransaction();
        refund.setIdentifier("rf-1");
        refund.setAmount(new BigDecimal("2.00"));
        refund.setCurrency(Currency.EUR);
        refund.setCreatedTimestamp(CREATED + 60000);
        DefaultTransactionStatusDetails refundStatus = new DefaultTransactionStatusDetails();
        refundStatus.setCode(TransactionStatusDetailsCodes.ACCEPTED_WAITING_FOR_SUBMISSION);
        refund.setStatusDetails(refundStatus);
        DefaultRefundDetails refundDetails = new DefaultRefundDetails();
        // The explicit REFUNDED status must survive storage, whereas the chip test, which set no
        // refund details, got a full-only refund status.
        refundDetails.setRefundDetailsStatus(RefundDetailsStatus.REFUNDED);
        refundDetails.setRefundTransactions(Collections.<RefundTransaction>singletonList(refund));
        transaction.setRefundDetails(refundDetails);

        // The refund list is stored inside the parent's document and rebuilt along with it.
        DefaultTransaction restored = storeAndLoad(transaction);

        DefaultPaymentDetails restoredDetails = (DefaultPaymentDetails) restored.getPaymentDetails();
        assertEquals(PaymentDetailsScheme.MASTERCARD, restoredDetails.getScheme());
        MagstripeInformation restoredMagstripe = new PaymentDetailsMagstripeWrapper(restoredDetails).getMagstripeInformation();
        assertEquals("550000XXXXXX0004", restoredMagstripe.getMaskedAccountNumber());
        assertEquals("AB01", restoredMagstripe.getSredData());
        PaymentDetailsSignatureWrapper restoredSignature = new PaymentDetailsSignatureWrapper(restoredDetails);
        assertEquals(PaymentDetailsSignatureWrapper.SignatureType.DIGITAL, restoredSignature.getType());
        // Comparing the whole array shows that the zero and 0xFF bytes survived.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xFF}, restoredSignature.getSignature());

        // The parent stays ACCEPTED even though its refund details say REFUNDED.
        assertEquals(TransactionStatus.ACCEPTED, restored.getStatus());
        assertEquals(RefundDetailsStatus.REFUNDED, restored.getRefundDetails().getStatus());
        RefundTransaction restoredRefund = restored.getRefundDetails().getRefundTransactions().get(0);
        assertEquals("rf-1", restoredRefund.getIdentifier());
        assertEquals(new BigDecimal("2.00"), restoredRefund.getAmount());
        assertEquals(CREATED + 60000, restoredRefund.getCreatedTimestamp());
        // The refund's status and type were not set before storing, yet they load as ACCEPTED and
        // REFUND.
        assertEquals(TransactionStatus.ACCEPTED, restoredRefund.getStatus());
        assertEquals(TransactionType.REFUND, restoredRefund.getType());
    }
}
