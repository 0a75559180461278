package io.mpos.operations;

import io.mpos.provider.ProviderMode;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Backend hosts by provider mode: live payments never go to a test host, and the offline modes
 * have none.
 */
public class ProviderUrlsTest {

    private final ProviderUrls urls = new ProviderUrls();

    @Test
    public void eachBackendModeHasItsOwnPrimaryHostAndLiveNeverPointsAtTest() {
        ProviderMode[] backendModes = {ProviderMode.LIVE, ProviderMode.TEST, ProviderMode.JUNGLE, ProviderMode.TEST_FIXED, ProviderMode.LIVE_FIXED};
        Set<String> primaries = new HashSet<>();
        for (ProviderMode mode : backendModes) {
            String primary = urls.getPrimaryUrl(mode);
            assertTrue(mode.name(), primary.startsWith("https://") && primary.endsWith("/"));
            assertTrue(mode.name(), primaries.add(primary));
            assertEquals(mode.name(), mode.isLive(), !primary.contains("test") && !primary.contains("jungle"));
            assertEquals(mode.name(), mode.isLive(), !urls.getSecondaryUrl(mode).contains("test") && !urls.getSecondaryUrl(mode).contains("dev"));
        }
    }

    @Test
    public void fixedModesShareTheSecondaryHostOfTheirPlainMode() {
        assertEquals(urls.getSecondaryUrl(ProviderMode.LIVE), urls.getSecondaryUrl(ProviderMode.LIVE_FIXED));
        assertEquals(urls.getSecondaryUrl(ProviderMode.TEST), urls.getSecondaryUrl(ProviderMode.TEST_FIXED));
        assertNotEquals(urls.getSecondaryUrl(ProviderMode.LIVE), urls.getSecondaryUrl(ProviderMode.TEST));
    }

    @Test
    public void mockAndUnknownModesHaveNoBackend() {
        assertNull(urls.getPrimaryUrl(ProviderMode.MOCK));
        assertNull(urls.getSecondaryUrl(ProviderMode.MOCK));
        assertNull(urls.getPrimaryUrl(ProviderMode.UNKNOWN));
        assertFalse(ProviderMode.MOCK.isLive());
    }
}
