/*
 * Collects processing options per payment source and per scheme-and-source pair, along with sets
 * of enabled features and accessory behaviors. It answers whether a scheme and source may be used
 * and whether they use the default verification method. Options are filled in through
 * putSourceOptions and putSchemeOptions. getOptions resolves a pair by checking the
 * scheme-and-source map first, then the source map, then a shared allowed default, and finally a
 * shared blocked instance. GH_LINK and the two UNION_PAY schemes are kept out of the source and
 * default fallbacks, so only an explicit scheme-and-source entry can allow them. The getters
 * return the live maps and sets, so changes made by callers affect later lookups.
 */
package io.mpos.processing;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.helper.Log;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class ProcessingOptionsContainer {

    /**
     * Options keyed by source alone. getOptions uses them only for schemes in allowedSchemes,
     * while isSourceAllowed uses them for any scheme.
     */
    private Map<PaymentDetailsSource, ProcessingOptions> sourceOptions;
    /**
     * The most specific options, keyed by scheme and then by source. An entry here wins over every
     * other rule in getOptions, even for schemes outside allowedSchemes.
     */
    private Map<PaymentDetailsScheme, Map<PaymentDetailsSource, ProcessingOptions>> sourceSchemeOptions;
    private EnumSet<ProcessingOptions.AccessoryBehavior> accessoryBehaviors;
    private EnumSet<ProcessingOptions.Feature> features;

    /**
     * Shared fallback returned by getOptions for allowed schemes with no map entry. Callers get
     * the same object every time, so changing it changes the fallback for all later lookups.
     */
    private final ProcessingOptions defaultOptions;
    /**
     * Shared fallback for schemes outside allowedSchemes with no scheme-and-source entry. Both of
     * its statuses are BLOCKED.
     */
    private final ProcessingOptions blockedOptions;
    /**
     * Holds every scheme constant, so the first check in isSupported passes for any scheme value.
     */
    private final EnumSet<PaymentDetailsScheme> supportedSchemes;
    private final EnumSet<PaymentDetailsScheme> allowedSchemes;
    public ProcessingOptionsContainer() {
        sourceOptions = new HashMap<>();
        sourceSchemeOptions = new HashMap<>();
        accessoryBehaviors = EnumSet.noneOf(ProcessingOptions.AccessoryBehavior.class);
        features = EnumSet.noneOf(ProcessingOptions.Feature.class);
        defaultOptions = createAllowedOptions();
        blockedOptions = createBlockedOptions();
        supportedSchemes = EnumSet.allOf(PaymentDetailsScheme.class);
        allowedSchemes = EnumSet.allOf(PaymentDetailsScheme.class);
        // Removing these three schemes means that, without a scheme-and-source entry, getOptions
        // returns blockedOptions for them even when source options exist.
        allowedSchemes.remove(PaymentDetailsScheme.GH_LINK);
        allowedSchemes.remove(PaymentDetailsScheme.UNION_PAY);
        allowedSchemes.remove(PaymentDetailsScheme.UNION_PAY_COMMON_DEBIT);
    }

    /**
     * Explicitly sets the same values the ProcessingOptions constructor already assigns.
     */
    private ProcessingOptions createAllowedOptions() {
        final ProcessingOptions options = new ProcessingOptions();
        options.setStatus(ProcessingOptions.Permission.ALLOWED);
        options.setSecondaryStatus(ProcessingOptions.Permission.ALLOWED);
        options.setLimit(0);
        options.setCvm(ProcessingOptions.CvmType.DEFAULT);
        options.setAmount(BigDecimal.ZERO);
        return options;
    }

    /**
     * Differs from the allowed options only in that both statuses are BLOCKED.
     */
    private ProcessingOptions createBlockedOptions() {
        final ProcessingOptions options = new ProcessingOptions();
        options.setStatus(ProcessingOptions.Permission.BLOCKED);
        options.setSecondaryStatus(ProcessingOptions.Permission.BLOCKED);
        options.setLimit(0);
        options.setCvm(ProcessingOptions.CvmType.DEFAULT);
        options.setAmount(BigDecimal.ZERO);
        return options;
    }

    public EnumSet<ProcessingOptions.Feature> getFeatures() {
        return features;
    }

    public void addAccessoryBehavior(ProcessingOptions.AccessoryBehavior accessoryBehavior) {
        this.accessoryBehaviors.add(accessoryBehavior);
    }

    /**
     * Creates the inner source map for a scheme on first use. Calling again with the same scheme
     * and source replaces the earlier options.
     */
    public void putSchemeOptions(PaymentDetailsScheme scheme, PaymentDetailsSource source, ProcessingOptions processingOptions) {
        Map<PaymentDetailsSource, ProcessingOptions> schemeSpecificProcessingOptions;
        if (!sourceSchemeOptions.containsKey(scheme)) {
            schemeSpecificProcessingOptions = new HashMap<>();
            sourceSchemeOptions.put(scheme, schemeSpecificProcessingOptions);
        } else {
            schemeSpecificProcessingOptions = sourceSchemeOptions.get(scheme);
        }
        schemeSpecificProcessingOptions.put(source, processingOptions);
    }

    /**
     * Replaces any earlier options for the same source.
     */
    public void putSourceOptions(PaymentDetailsSource source, ProcessingOptions options) {
        sourceOptions.put(source, options);
    }

    public boolean supportsFeature(ProcessingOptions.Feature feature) {
        return this.features.contains(feature);
    }

    /**
     * Only the primary status of the resolved options counts; the secondary status, limit and
     * amount play no part. Example: a UNION_PAY scheme whose source has only source-level options
     * resolves to blockedOptions, so this logs the block and returns false.
     */
    public boolean isSupported(PaymentDetailsScheme scheme, PaymentDetailsSource source) {
        if (!supportedSchemes.contains(scheme)) {
            Log.t(ProcessingOptionsContainer.class.getSimpleName(), "The SDK currently does not support the respective scheme: " + scheme);
            return false;
        }
        if (getOptions(scheme, source).getStatus() != ProcessingOptions.Permission.ALLOWED) {
            Log.t(ProcessingOptionsContainer.class.getSimpleName(), "The server has blocked the usage of scheme " + scheme + " for source " + source);
            return false;
        }
        Log.t(ProcessingOptionsContainer.class.getSimpleName(), "The scheme " + scheme + " using source " + source + " is supported");
        return true;
    }

    /**
     * Ignores both the scheme and the scheme-and-source map. A source without its own entry falls
     * back to defaultOptions, which is ALLOWED, so an unknown source is allowed.
     */
    public boolean isSourceAllowed(PaymentDetailsSource source) {
        if (sourceOptions.containsKey(source)) {
            return ProcessingOptions.Permission.ALLOWED.equals(sourceOptions.get(source).getStatus());
        } else {
            return ProcessingOptions.Permission.ALLOWED.equals(defaultOptions.getStatus());
        }
    }

    public EnumSet<ProcessingOptions.AccessoryBehavior> getAccessoryBehaviors() {
        return this.accessoryBehaviors;
    }

    public void addFeature(ProcessingOptions.Feature feature) {
        this.features.add(feature);
    }

    /**
     * Resolves the options through getOptions. blockedOptions also carries DEFAULT, so a blocked
     * combination still returns true here.
     */
    public boolean usesDefaultCvm(PaymentDetailsScheme scheme, PaymentDetailsSource source) {
        if (getOptions(scheme, source).getCvm() != ProcessingOptions.CvmType.DEFAULT) {
            Log.t(ProcessingOptionsContainer.class.getSimpleName(), "The scheme " + scheme + " using source " + source + " should use non-default CVM");
            return false;
        }
        Log.t(ProcessingOptionsContainer.class.getSimpleName(), "The scheme " + scheme + " using source " + source + " should use default CVM");
        return true;
    }


    /**
     * The first match wins, in this order: scheme-and-source entry, source entry (allowed schemes
     * only), shared default (allowed schemes only), shared blocked options. Example: with source
     * options stored for a source and the scheme GH_LINK, the second and third branches are
     * skipped and blockedOptions is returned.
     */
    public ProcessingOptions getOptions(PaymentDetailsScheme scheme, PaymentDetailsSource source) {
        if (sourceSchemeOptions.containsKey(scheme) && sourceSchemeOptions.get(scheme).containsKey(source)) {
            return sourceSchemeOptions.get(scheme).get(source);
        } else if (sourceOptions.containsKey(source) && allowedSchemes.contains(scheme)) {
            return sourceOptions.get(source);
        } else if (allowedSchemes.contains(scheme)) {
            return defaultOptions;
        } else {
            return blockedOptions;
        }
    }

    /**
     * True when either the merchant-selection or the shopper-selection behavior has been added.
     */
    public boolean requiresCreditDebitSelection() {
        return accessoryBehaviors.contains(ProcessingOptions.AccessoryBehavior.US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_MERCHANT) ||
                accessoryBehaviors.contains(ProcessingOptions.AccessoryBehavior.US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_SHOPPER);
    }

    public Map<PaymentDetailsSource, ProcessingOptions> getSourceOptions() {
        return sourceOptions;
    }

    public Map<PaymentDetailsScheme, Map<PaymentDetailsSource, ProcessingOptions>> getSourceSchemeOptions() {
        return sourceSchemeOptions;
    }

    @Override
    public String toString() {
        // Lists the two option maps, the behaviors and the features; the fallback instances and
        // scheme sets are left out.
        final StringBuilder sb = new StringBuilder("ProcessingOptionsContainer{");
        sb.append(", mSourceSpecificOptions=").append(sourceOptions);
        sb.append(", mSourceAndSchemeSpecificOptions=").append(sourceSchemeOptions);
        sb.append(", mAccessoryBehaviors=").append(accessoryBehaviors);
        sb.append(", mFeatures=").append(features);
        sb.append('}');
        return sb.toString();
    }
}
