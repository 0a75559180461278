package io.mpos.provider;

/**
 * The environment a {@link Provider} works against.
 */
public enum ProviderMode {
    /** No mode known; a provider cannot be created with it. */
    UNKNOWN,
    /** Works against a local simulation, no backend is contacted. */
    MOCK,
    /** The test backend. */
    TEST,
    /** The live backend. */
    LIVE,
    /** The development stage backend. */
    JUNGLE,
    /** The test backend on its fixed host. */
    TEST_FIXED,
    /** The live backend on its fixed host. */
    LIVE_FIXED;

    /**
     * @return true if real payments are processed in this mode
     */
    public boolean isLive() {
        // Only the two live modes count; MOCK, TEST, TEST_FIXED, JUNGLE and UNKNOWN all return
        // false.
        return this == LIVE || this == LIVE_FIXED;
    }
}
