/*
 * Bundles everything LocalizationServer needs to render one prompt: main and sub-prompt keys,
 * display line width, substitution arguments and locale. Instances are made through the nested
 * Builder, which starts from the provider-wide locale and the default width of 40 and lets callers
 * override them, often from a payment accessory or transaction. The static create methods only
 * pick the main key before handing back a Builder. equals and hashCode compare all five values,
 * using array contents for the arguments.
 */
package io.mpos.shared.localization;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.shared.provider.AbstractProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionType;

import java.util.Arrays;
import java.util.Locale;

public class LocalizationPromptParameters {
    private final String mainPrompt;
    private final String subPrompt;
    private final int lineWidth;
    private final String[] arguments;
    private final Locale locale;

    /**
     * Stores the values as given with no defaults or validation, so null keys, a null locale or a
     * null arguments array pass straight through to the server.
     */
    public LocalizationPromptParameters(String mainPrompt, String subPrompt, int lineWidth, String[] arguments, Locale locale) {
        this.mainPrompt = mainPrompt;
        this.subPrompt = subPrompt;
        this.lineWidth = lineWidth;
        this.arguments = arguments;
        this.locale = locale;
    }

    /**
     * A null prompt gives a null main key, for which the server returns null instead of lines.
     */
    public static Builder create(LocalizationPrompt localizationPrompt) {
        String mainPrompt = null;
        if (localizationPrompt != null) {
            mainPrompt = localizationPrompt.getKey();
        }
        return new Builder(mainPrompt);
    }

    public static Builder create(String mainPrompt) {
        return new Builder(mainPrompt);
    }

    /**
     * Dereferences the transaction's accessory and its display module, so both must be non-null;
     * the width and locale read here replace the Builder's defaults.
     */
    public static Builder createFromTransaction(DefaultTransaction transaction, LocalizationPrompt localizationPrompt) {
        String prompt = null;
        if (localizationPrompt != null) {
            prompt = localizationPrompt.getKey();
        }

        Builder builder = new Builder(prompt);
        builder.lineWidth(transaction.getAccessory().getDisplayModule().getLineWidth());
        builder.locale(transaction.getAccessory().getLocale());
        return builder;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocalizationPromptParameters that = (LocalizationPromptParameters) o;

        if (lineWidth != that.lineWidth) return false;
        if (mainPrompt != null ? !mainPrompt.equals(that.mainPrompt) : that.mainPrompt != null)
            return false;
        if (subPrompt != null ? !subPrompt.equals(that.subPrompt) : that.subPrompt != null)
            return false;
        // Arrays.equals compares element by element and treats two null arrays as equal, matching
        // Arrays.hashCode below.
        if (!Arrays.equals(arguments, that.arguments)) {
            return false;
        }

        return locale != null ? locale.equals(that.locale) : that.locale == null;
    }

    /**
     * Returns the stored array itself, so changes made by a caller are visible through this
     * object.
     */
    public String[] getArguments() {
        return arguments;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getMainPrompt() {
        return mainPrompt;
    }

    public String getSubPrompt() {
        return subPrompt;
    }

    @Override
    public int hashCode() {
        int result = mainPrompt != null ? mainPrompt.hashCode() : 0;
        result = 31 * result + (subPrompt != null ? subPrompt.hashCode() : 0);
        result = 31 * result + lineWidth;
        // Arrays.hashCode hashes contents, so parameters that are equal under equals also get the
        // same hash.
        result = 31 * result + Arrays.hashCode(arguments);
        result = 31 * result + (locale != null ? locale.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "LocalizationPromptParameters{" +
                "mainPrompt='" + mainPrompt + '\'' +
                ", subPrompt='" + subPrompt + '\'' +
                ", lineWidth=" + lineWidth +
                ", arguments=" + Arrays.toString(arguments) +
                ", locale=" + locale +
                '}';
    }

    /**
     * Mutable and chainable; each setter overwrites the previous value, so the last call in a
     * chain wins. For example, initFromPaymentAccessory followed by locale(x) keeps x.
     */
    public static class Builder {
        private String mainPrompt = null;
        private String subPrompt = null;
        private String[] arguments;

        private Locale locale;
        private int lineWidth;

        /**
         * Defaults are read when the Builder is created: the current AbstractProvider.sLocale and
         * a width of 40, which the server maps to the "40x2" display folder.
         */
        private Builder() {
            super();
            locale = AbstractProvider.sLocale;
            lineWidth = LocalizationServer.DEFAULT_SYSTEM_DISPLAY_SIZE;
        }

        public Builder(LocalizationPrompt localizationPrompt) {
            this();
            mainPrompt = localizationPrompt != null ? localizationPrompt.getKey() : null;
        }

        public Builder(String mainPrompt) {
            this();
            this.mainPrompt = mainPrompt;
        }

        /**
         * Arguments are used in order, each filling the first remaining line that contains '$'.
         * Calling this with no values stores an empty array, which the server treats the same as
         * no arguments.
         */
        public Builder arguments(String... arguments) {
            this.arguments = arguments;
            return this;
        }

        public LocalizationPromptParameters build() {
            return new LocalizationPromptParameters(mainPrompt, subPrompt, lineWidth, arguments, locale);
        }

        /**
         * Overwrites both the locale and the line width; the accessory and its display module must
         * be non-null.
         */
        public Builder initFromPaymentAccessory(PaymentAccessory paymentAccessory) {
            locale = paymentAccessory.getLocale();
            lineWidth = paymentAccessory.getDisplayModule().getLineWidth();

            return this;
        }

        public Builder lineWidth(int lineWidth) {
            this.lineWidth = lineWidth;
            return this;
        }

        public Builder locale(Locale locale) {
            this.locale = locale;
            return this;
        }

        public Builder subPrompt(String subPrompt) {
            this.subPrompt = subPrompt;
            return this;
        }

        /**
         * A null transaction leaves the Builder unchanged.
         */
        public Builder subPromptFromTransaction(Transaction transaction) {
            if(transaction != null) {
                return subPromptFromTransactionType(transaction.getType());
            }
            return this;
        }

        /**
         * CHARGE and null leave any earlier sub-prompt untouched instead of clearing it; any other
         * type sets the sub-prompt to its toString() text, which becomes the suffix in the
         * "<main>.<sub>" lookup.
         */
        public Builder subPromptFromTransactionType(TransactionType transactionType) {
            if(transactionType != null && transactionType != TransactionType.CHARGE) {
                this.subPrompt = transactionType.toString();
            }
            return this;
        }
    }
}
