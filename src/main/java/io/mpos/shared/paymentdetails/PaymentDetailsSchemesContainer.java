/*
 * Keeps a static table with one SchemeData row per card scheme, filled once in order by add, and
 * exposes it through a per-scheme instance whose getters read that row. A container built for
 * null, or for a scheme without a row, has no data, so its getters return null, an empty array or
 * false instead of failing. The static helpers walk the shared ORDER list or build a throwaway
 * container.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.paymentdetails.PaymentDetailsScheme;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Static facts about each card scheme: its key for the backend, display name, gateway brand and
 * method, EMV application identifiers (hex prefixes), BIN ranges on the first six PAN digits and
 * the magstripe rules of the scheme.
 */
public class PaymentDetailsSchemesContainer {

    /**
     * Visa Electron, Visa Interlink, Maestro, gh-link and the US common debit schemes use the
     * debit code; the rest use the credit code.
     */
    private static final String METHOD_CREDIT = "CC";
    private static final String METHOD_DEBIT = "DC";

    /**
     * Holds one table row. The constructor fields are fixed, while coBrandedBins and the three
     * magstripe flags are mutable so the static block can set them after the row is added.
     */
    private static final class SchemeData {
        final String name;
        final String brand;
        final String method;
        final String[] aids;
        final int[][] ranges;
        final int[][] excludes;
        /**
         * Starts empty rather than null, so getMagstripeCoBrandedBins never returns null.
         */
        int[] coBrandedBins = new int[0];
        boolean forcePin;
        boolean allowPinBypass;
        boolean limitServiceCodeChecks;

        SchemeData(String name, String brand, String method, String[] aids, int[][] ranges, int[][] excludes) {
            this.name = name;
            this.brand = brand;
            this.method = method;
            this.aids = aids;
            this.ranges = ranges;
            this.excludes = excludes;
        }
    }

    /**
     * Insertion order is the matching order of {@link #getAllValidSchemes()}: narrower schemes come
     * before the broad ones they overlap with.
     */
    private static final Map<PaymentDetailsScheme, SchemeData> SCHEMES = new EnumMap<>(PaymentDetailsScheme.class);
    /**
     * Holds the same schemes as SCHEMES in the order they were added. The EnumMap alone would
     * iterate in enum declaration order.
     */
    private static final List<PaymentDetailsScheme> ORDER = new ArrayList<>();

    static {
        // Each range row holds two six-digit bounds, lower first. Visa Electron is added before
        // Visa because its ranges lie inside Visa's 400000 to 499999; for example, 402650 is in
        // both.
        add(PaymentDetailsScheme.VISA_ELECTRON, new SchemeData("Visa Electron", "VISAELECTRON", METHOD_DEBIT,
                new String[]{"A0000000032010"},
                new int[][]{{402600, 402699}, {417500, 417500}, {440500, 440599}, {450800, 450899}, {484400, 484499}, {491300, 491399}, {491700, 491799}}, null));
        add(PaymentDetailsScheme.VISA, new SchemeData("Visa", "VISA", METHOD_CREDIT,
                new String[]{"A0000000031010"}, new int[][]{{400000, 499999}}, null));
        // This row has no BIN ranges, so getBINNumberRanges returns null for it and for every
        // other row built with null.
        add(PaymentDetailsScheme.VISA_INTERLINK, new SchemeData("Visa Interlink", "VISA", METHOD_DEBIT,
                new String[]{"A0000000033010"}, null, null));
        add(PaymentDetailsScheme.VISA_COMMON_DEBIT, new SchemeData("Visa US Common Debit", "VISA", METHOD_DEBIT,
                new String[]{"A0000000980840"}, null, null));
        add(PaymentDetailsScheme.MASTERCARD, new SchemeData("Mastercard", "MASTER", METHOD_CREDIT,
                new String[]{"A0000000041010"}, new int[][]{{510000, 559999}, {222100, 272099}}, null));
        add(PaymentDetailsScheme.MASTERCARD_COMMON_DEBIT, new SchemeData("Mastercard US Common Debit", "MASTER", METHOD_DEBIT,
                new String[]{"A0000000042203"}, null, null));
        add(PaymentDetailsScheme.AMERICAN_EXPRESS, new SchemeData("American Express", "AMEX", METHOD_CREDIT,
                new String[]{"A00000002501"}, new int[][]{{340000, 349999}, {370000, 379999}}, null));
        add(PaymentDetailsScheme.JCB, new SchemeData("JCB", "JCB", METHOD_CREDIT,
                new String[]{"A0000000651010"}, new int[][]{{352800, 358999}}, null));
        add(PaymentDetailsScheme.DINERS, new SchemeData("Diners Club", "DINERS", METHOD_CREDIT,
                new String[]{"A0000001523010"}, new int[][]{{300000, 305999}, {309500, 309599}, {360000, 369999}, {380000, 399999}}, null));
        add(PaymentDetailsScheme.UNION_PAY, new SchemeData("UnionPay", "CHINAUNIONPAY", METHOD_CREDIT,
                new String[]{"A000000333010101", "A000000333010102", "A000000333010103"}, new int[][]{{620000, 629999}, {810000, 817199}}, null));
        add(PaymentDetailsScheme.UNION_PAY_COMMON_DEBIT, new SchemeData("UnionPay US Common Debit", "CHINAUNIONPAY", METHOD_DEBIT,
                new String[]{"A000000333010108"}, null, null));
        add(PaymentDetailsScheme.DISCOVER, new SchemeData("Discover", "DISCOVER", METHOD_CREDIT,
                new String[]{"A0000001523010"}, new int[][]{{601100, 601199}, {644000, 659999}}, null));
        add(PaymentDetailsScheme.DISCOVER_COMMON_DEBIT, new SchemeData("Discover US Common Debit", "DISCOVER", METHOD_DEBIT,
                new String[]{"A0000001524010"}, null, null));
        // Maestro's 600000 to 699999 range overlaps Discover and UnionPay. The excludes repeat
        // exactly the Discover and UnionPay ranges inside it, so 601150, for example, lies in both
        // a Maestro range and a Maestro exclude.
        add(PaymentDetailsScheme.MAESTRO, new SchemeData("Maestro", "MAESTRO", METHOD_DEBIT,
                new String[]{"A0000000043060"}, new int[][]{{500000, 509999}, {560000, 589999}, {600000, 699999}},
                new int[][]{{601100, 601199}, {620000, 629999}, {644000, 659999}}));
        // This row has no brand, no AIDs and no BIN ranges, so getBrand returns null and getAids
        // returns an empty array.
        add(PaymentDetailsScheme.GH_LINK, new SchemeData("gh-link", null, METHOD_DEBIT, new String[0], null, null));

        // Maestro swipes need online PIN; UnionPay lets the shopper bypass PIN and its service
        // codes do not follow the goods and services convention.
        SCHEMES.get(PaymentDetailsScheme.MAESTRO).forcePin = true;
        // These flags are set after the add calls because SCHEMES.get needs the row to exist
        // already. A flag for a scheme added later would throw a NullPointerException.
        SCHEMES.get(PaymentDetailsScheme.UNION_PAY).allowPinBypass = true;
        SCHEMES.get(PaymentDetailsScheme.UNION_PAY).limitServiceCodeChecks = true;
        SCHEMES.get(PaymentDetailsScheme.UNION_PAY_COMMON_DEBIT).limitServiceCodeChecks = true;
    }

    /**
     * Every row must go through add so SCHEMES and ORDER stay in step. Adding a scheme twice would
     * replace its row but list it twice in ORDER.
     */
    private static void add(PaymentDetailsScheme scheme, SchemeData data) {
        SCHEMES.put(scheme, data);
        ORDER.add(scheme);
    }

    private final PaymentDetailsScheme mScheme;
    private final SchemeData mData;

    /**
     * A null scheme, or one with no row, leaves mData null, and every getter checks for that.
     */
    public PaymentDetailsSchemesContainer(PaymentDetailsScheme scheme) {
        mScheme = scheme;
        mData = scheme != null ? SCHEMES.get(scheme) : null;
    }

    /**
     * @return every scheme except UNKNOWN, in matching order
     */
    public static List<PaymentDetailsScheme> getAllValidSchemes() {
        // Returns a copy, so callers may change the list without touching ORDER.
        return new ArrayList<>(ORDER);
    }

    /**
     * @return the scheme whose backend key is the given one, or null
     */
    public static PaymentDetailsScheme schemeForKey(String key) {
        // The key is the enum constant's name, so "VISA" gives VISA. A null or unmatched key gives
        // null.
        for (PaymentDetailsScheme scheme : ORDER) {
            if (scheme.name().equals(key)) {
                return scheme;
            }
        }
        return null;
    }

    public static String schemeNameForScheme(PaymentDetailsScheme scheme) {
        // Builds a temporary container, so null or a scheme without a row gives null.
        return new PaymentDetailsSchemesContainer(scheme).getSchemeName();
    }

    /**
     * @return the key the backend uses for the scheme, or null for an unknown scheme
     */
    public String getKey() {
        return mData != null ? mScheme.name() : null;
    }

    public String getSchemeName() {
        return mData != null ? mData.name : null;
    }

    public String getBrand() {
        return mData != null ? mData.brand : null;
    }

    public String getMethod() {
        return mData != null ? mData.method : null;
    }

    public String[] getAids() {
        // Unlike the BIN getters, an unknown scheme gives an empty array here, not null.
        return mData != null ? mData.aids : new String[0];
    }

    public int[][] getBINNumberRanges() {
        return mData != null ? mData.ranges : null;
    }

    public int[][] getBINNumberExcludes() {
        return mData != null ? mData.excludes : null;
    }

    /**
     * BINs (four to six digits) of cards that carry this scheme next to another one.
     */
    public int[] getMagstripeCoBrandedBins() {
        return mData != null ? mData.coBrandedBins : new int[0];
    }

    public boolean isMagstripeForcePin() {
        return mData != null && mData.forcePin;
    }

    public boolean isMagstripeAllowPinBypass() {
        return mData != null && mData.allowPinBypass;
    }

    public boolean isMagstripeLimitServiceCodeChecks() {
        return mData != null && mData.limitServiceCodeChecks;
    }
}
