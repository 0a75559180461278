/*
 * Filter for transaction queries, built through its Builder. It holds one custom identifier fixed
 * at build time, and since it has no equals override, instances compare by identity.
 */
package io.mpos.transactionprovider;

public class FilterParameters {
    private String mCustomIdentifier;

    private FilterParameters(Builder builder) {
        mCustomIdentifier = builder.customIdentifier;
    }

    public String getCustomIdentifier() {
        return mCustomIdentifier;
    }

    public static class Builder {
        private String customIdentifier;

        public FilterParameters build() {
            return new FilterParameters(this);
        }

        public Builder customIdentifier(String customIdentifier) {
            this.customIdentifier = customIdentifier;
            return this;
        }
    }
}
