/*
 * Tests AssetsHandler's checksum verification with a loader that reads the real asset files from
 * disk but can swap one file's content for a given string. Each test calls init with such a loader
 * and then reads through getInstance. A changed asset or a changed checksum table fails with
 * SDK_RESOURCES_MODIFIED, and an asset that has no entry in checksums.json fails with
 * SDK_RESOURCES_NOT_FOUND. The static INSTANCE is cleared around every test so that each init
 * starts from nothing.
 */
package io.mpos.shared.helper;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.platform.AssetsLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/** The integrity check of the SDK's assets, run on the assets the app ships (src/main/assets). */
public class AssetsHandlerTest {

    /**
     * The path is relative, so FileInputStream resolves it against the working directory, which
     * must be the module directory.
     */
    private static final String ASSETS = "src/main/assets/";

    /** Reads the shipped assets, with one of them replaced by other content. */
    private static AssetsLoader shippedAssetsWith(final String replaced, final String content) {
        return new AssetsLoader() {
            @Override
            public InputStream getResourceAsInputStream(String name) throws java.io.IOException {
                // When replaced is null, name.equals(null) is false for every name, so every file
                // comes from disk unchanged.
                if (name.equals(replaced)) {
                    return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
                }
                return new FileInputStream(ASSETS + name);
            }
        };
    }

    private static String shipped(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get(ASSETS + name)), StandardCharsets.UTF_8);
    }

    /**
     * Passes only if read throws MposRuntimeException with the expected error type. A normal
     * return reaches fail, whose AssertionError is not caught here, and any other exception
     * propagates.
     */
    private static void assertRejected(ErrorType expected, Runnable read) {
        try {
            read.run();
            fail("accepted");
        } catch (MposRuntimeException e) {
            assertEquals(expected, e.getError().getErrorType());
        }
    }

    /**
     * The reset runs both before and after each test, so a handler set up by another test class
     * neither leaks in nor leaks out.
     */
    @Before
    @After
    public void forgetInstance() {
        AssetsHandler.INSTANCE = null;
    }

    @Test
    public void everyShippedAssetMatchesItsChecksum() {
        AssetsHandler.init(shippedAssetsWith(null, null));
        AssetsHandler handler = AssetsHandler.getInstance();
        // Only the keys of the checksum table are used: each key names an asset that must read
        // back non-empty.
        Map<String, String> checksums = handler.mapJSONAsset("checksums.json", String.class);
        assertFalse(checksums.isEmpty());
        for (String asset : checksums.keySet()) {
            assertFalse(asset, handler.readAssetIntoString(asset).isEmpty());
        }
    }

    @Test
    public void modifiedAssetIsRejected() throws Exception {
        // Changing one exponent keeps the JSON valid, so only the checksum can tell that the file
        // was altered.
        String currencies = shipped("generic/currencies.json").replace("\"exponent\": 2", "\"exponent\": 3");
        AssetsHandler.init(shippedAssetsWith("generic/currencies.json", currencies));

        // The init call above succeeded with the altered file, so the failure comes when this one
        // asset is read, not when the handler is built.
        assertRejected(ErrorType.SDK_RESOURCES_MODIFIED, () -> AssetsHandler.getInstance().readAssetIntoString("generic/currencies.json"));
        // the unmodified ones still pass
        AssetsHandler.getInstance().readAssetIntoString("generic/countries.json");
    }

    @Test
    public void modifiedChecksumTableIsRejected() throws Exception {
        // Adding a single space after a key changes the table's bytes but not its meaning, so the
        // table is guarded by more than JSON parsing.
        String checksums = shipped("checksums.json").replace("\"generic/countries.json\"", "\"generic/countries.json\" ");
        // Unlike an altered asset, an altered table makes init itself throw.
        assertRejected(ErrorType.SDK_RESOURCES_MODIFIED, () -> AssetsHandler.init(shippedAssetsWith("checksums.json", checksums)));
    }

    @Test
    public void assetWithoutChecksumIsRejected() {
        AssetsHandler.init(shippedAssetsWith("generic/extra.json", "{}"));

        // extra.json is absent from the table, so reading it fails as not found rather than as
        // modified.
        assertRejected(ErrorType.SDK_RESOURCES_NOT_FOUND, () -> AssetsHandler.getInstance().readAssetIntoString("generic/extra.json"));
    }
}
