/*
 * Maps a ProviderMode to the base URL of a primary and a secondary backend. Each getter switches
 * on the mode on its own and returns a fixed string field.
 */
package io.mpos.operations;

import io.mpos.provider.ProviderMode;

public class ProviderUrls {
    private final String primaryLiveUrl = "https://api.primary.example/";
    private final String primaryTestUrl = "https://test.primary.example/";
    private final String primaryFixedTestUrl = "https://fixed.test.primary.example/";
    private final String primaryFixedLiveUrl = "https://fixed.api.primary.example/";
    /**
     * jungleUrl and secondaryDevStageUrl are not final, unlike the other URL fields, but nothing
     * in this class reassigns them.
     */
    private String jungleUrl = "https://jungle.vendor.example/";

    private final String secondaryLiveUrl = "https://secondary.example/";
    private final String secondaryTestUrl = "https://test.secondary.example/";
    private String secondaryDevStageUrl = "https://dev-stage.secondary.example/";

    public String getPrimaryUrl(ProviderMode providerMode) {
        switch (providerMode) {
            case LIVE:
                return primaryLiveUrl;
            case TEST:
                return primaryTestUrl;
            case JUNGLE:
                return jungleUrl;
            case TEST_FIXED:
                return primaryFixedTestUrl;
            case LIVE_FIXED:
                return primaryFixedLiveUrl;
        }
        // Reached only for a mode that the switch does not list. A null providerMode throws
        // NullPointerException at the switch instead.
        return null;
    }

    public String getSecondaryUrl(ProviderMode providerMode) {
        switch (providerMode) {
            case LIVE:
                return secondaryLiveUrl;
            case TEST:
                return secondaryTestUrl;
            case JUNGLE:
                return secondaryDevStageUrl;
            // The secondary backend has no fixed variants: TEST_FIXED reuses the test URL and
            // LIVE_FIXED reuses the live URL.
            case TEST_FIXED:
                return secondaryTestUrl;
            case LIVE_FIXED:
                return secondaryLiveUrl;
        }
        return null;
    }
}
