/*
 * Copies basic card data from a flat list of EMV TLV items into the payment-detail objects. For
 * each tag, the first matching primitive item in the list is used.
 * extractGenericDataToIccInformation fills sequence number, expiry date, cardholder name, masked
 * track 2 and masked account number. extractGenericDataToIccWrapper chooses the application
 * identifier and application name. Its last naming fallback reads the masked account number and
 * masked track 2 from the wrapper's IccInformation, so filling that object first gives the
 * fallback card data to work with.
 */
package io.mpos.specs.helper;

import io.mpos.shared.paymentdetails.IccInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.provider.CardHelper;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagApplicationExpiryDate;
import io.mpos.specs.emv.TagApplicationIdentifier;
import io.mpos.specs.emv.TagApplicationLabel;
import io.mpos.specs.emv.TagApplicationPrimaryAccountNumber;
import io.mpos.specs.emv.TagApplicationPrimaryAccountNumberSequenceNumber;
import io.mpos.specs.emv.TagCardholderName;
import io.mpos.specs.emv.TagCardholderNameExtended;
import io.mpos.specs.emv.TagDedicatedFileName;
import io.mpos.specs.emv.TagIssuerCodeTableIndex;
import io.mpos.specs.emv.TagPreferredApplicationNameISOLatin1;
import io.mpos.specs.emv.TagTrack2EquivalentData;

import java.util.List;

public class GenericEmvExtractor {

	/**
	 * A field is written only when its tag is found, so fields for absent tags keep their earlier
	 * values. The cardholder name is the one exception and is always written.
	 */
	public static void extractGenericDataToIccInformation(IccInformation iccInformation,
			List<TlvObject> items) {
		// basic information only
		PrimitiveTlv sequenceNumberTLV = TLVHelper.findFirstPrimitiveItemInArray(
				TagApplicationPrimaryAccountNumberSequenceNumber.TAG_BYTES, items);
		if (sequenceNumberTLV != null) {
			String sequenceNumber = TagApplicationPrimaryAccountNumberSequenceNumber.wrap(
					sequenceNumberTLV).getValueAsString();
			iccInformation.setCardSequenceNumber(sequenceNumber);
		}

		PrimitiveTlv expiryDateTLV = TLVHelper.findFirstPrimitiveItemInArray(
				TagApplicationExpiryDate.TAG_BYTES, items);
		if (expiryDateTLV != null) {
			String expiryDate = TagApplicationExpiryDate.wrap(expiryDateTLV).getExpiryDate();
			iccInformation.setExpirationDate(expiryDate);

		}

		// The extended cardholder name takes precedence. The plain cardholder name tag is
		// consulted only when the extended tag is missing or its value comes back null.
		PrimitiveTlv cardholderNameExtendedTlv = TLVHelper.findFirstPrimitiveItemInArray(
				TagCardholderNameExtended.TAG_BYTES, items);
		String cardholderName = null;
		if (cardholderNameExtendedTlv != null) {
			cardholderName = TagCardholderNameExtended.wrap(cardholderNameExtendedTlv)
					.getValueAsString();
		}
		if (cardholderName == null) {
			PrimitiveTlv cardholderNameTlv = TLVHelper.findFirstPrimitiveItemInArray(
					TagCardholderName.TAG_BYTES, items);
			if (cardholderNameTlv != null) {
				cardholderName = TagCardholderName.wrap(cardholderNameTlv).getValueAsString();
			}
		}

		// This runs whether or not a name was found, so a previously set name is replaced with
		// null when neither name tag is present.
		iccInformation.setCardholderName(cardholderName);

		PrimitiveTlv cardTrack2Tlv = TLVHelper.findFirstPrimitiveItemInArray(
				TagTrack2EquivalentData.TAG_BYTES, items);
		if (cardTrack2Tlv != null) {
			String serializedTrackData = TagTrack2EquivalentData.wrap(cardTrack2Tlv)
					.getValueAsString();
			// Only the masked form produced by CardHelper is stored; the raw track 2 string never
			// reaches iccInformation.
			iccInformation.setMaskedTrack2(CardHelper.maskTrack2Data(serializedTrackData));
		}

		PrimitiveTlv maskedAccountNumberTlv = TLVHelper.findFirstPrimitiveItemInArray(
				TagApplicationPrimaryAccountNumber.TAG_BYTES, items);
		if (maskedAccountNumberTlv != null) {
			String primaryAccountNumber = TagApplicationPrimaryAccountNumber.wrap(
					maskedAccountNumberTlv).getValueAsString();
			// As with track 2, only the masked account number is stored.
			iccInformation.setMaskedAccountNumber(CardHelper.maskAccountNumber(primaryAccountNumber));
		}
	}

	public static void extractGenericDataToIccWrapper(PaymentDetailsIccWrapper iccWrapper,
			List<TlvObject> items) {
		PrimitiveTlv dfNameTlv = TLVHelper.findFirstPrimitiveItemInArray(TagDedicatedFileName.TAG_BYTES,
				items);
		PrimitiveTlv aidTlv = TLVHelper.findFirstPrimitiveItemInArray(TagApplicationIdentifier.TAG_BYTES,
				items);
		PrimitiveTlv applicationLabelTlv = TLVHelper
				.findFirstPrimitiveItemInArray(TagApplicationLabel.TAG_BYTES, items);
		PrimitiveTlv applicationPreferredNameTlv = TLVHelper.findFirstPrimitiveItemInArray(
				TagPreferredApplicationNameISOLatin1.TAG_BYTES, items);
		PrimitiveTlv issuerCodeTableIndexTlv = TLVHelper.findFirstPrimitiveItemInArray(
				TagIssuerCodeTableIndex.TAG_BYTES, items);

		byte[] aid = null;

		// The dedicated file name is preferred over the application identifier tag. Either one
		// counts only if isTlvNotNullAndContainsValue accepts it, so aid stays null when neither
		// does.
		if (TLVHelper.isTlvNotNullAndContainsValue(dfNameTlv)) {
			aid = dfNameTlv.getValue();
		} else if (TLVHelper.isTlvNotNullAndContainsValue(aidTlv)) {
			aid = aidTlv.getValue();
		}

		String applicationName = null;
		// The ISO Latin1 preferred name is used only when both tags pass the check and the issuer
		// code table index, read as a string, equals "1" ignoring case. Failing that, the
		// application label is used.
		if (TLVHelper.isTlvNotNullAndContainsValue(applicationPreferredNameTlv)
				&& TLVHelper.isTlvNotNullAndContainsValue(issuerCodeTableIndexTlv)
				&& "1".equalsIgnoreCase(TagIssuerCodeTableIndex.wrap(issuerCodeTableIndexTlv)
						.getValueAsString())) {
			applicationName = TagPreferredApplicationNameISOLatin1.wrap(applicationPreferredNameTlv)
					.getValueAsString();
		} else if (TLVHelper.isTlvNotNullAndContainsValue(applicationLabelTlv)) {
			applicationName = TagApplicationLabel.wrap(applicationLabelTlv).getValueAsString();
		} else {
			// This fallback dereferences getIccInformation(), so the wrapper must hold one
			// whenever neither name tag is usable. aid may be null here.
			applicationName = CardHelper.nameForAID(aid, iccWrapper.getIccInformation()
					.getMaskedAccountNumber(), iccWrapper.getIccInformation().getMaskedTrack2());
		}

		// An identifier already on the wrapper is kept when no AID source was found.
		if (aid != null) {
			iccWrapper.setApplicationIdentifier(aid);
		}
		// A name already set on the wrapper wins over every source chosen above.
		if (iccWrapper.getApplicationName() == null) {
			iccWrapper.setApplicationName(applicationName);
		}
	}

}
