/*
 * Loads bundled asset files through an AssetsLoader and checks each one against a SHA-256 digest
 * before handing it out. The constructor first seeds the checksum table with a fixed digest for
 * checksums.json. It then reads that file through the same checked path, so the table is verified
 * before its entries are merged in. Callers go through resolveAndCheckAsset, which opens an asset
 * once to hash it and again to return a stream positioned at the start; mapJSONAsset and
 * readAssetIntoString build on it. Names that passed are remembered so later requests skip the
 * hashing, and getInstance returns null until init has run.
 */
package io.mpos.shared.helper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapType;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.platform.AssetsLoader;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.processors.payworks.services.response.BackendObjectMapper;
import io.mpos.specs.helper.ByteHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

public final class AssetsHandler {

    private static final String TAG = "AssetsHandler";

    /**
     * Compared with String.equals against the lowercased hex digest, so it must stay lowercase or
     * every check fails.
     */
    // the SHA-256 of the checksums.json shipped in src/main/assets
    private static final String CHECKSUMS_FILE_SHA256 = "2425a6dd328668a1ed07fad110f17143109c6f06d963028bbab2cacf993ab960"; //lowercase!

    /**
     * Written once by init under the class lock but read by getInstance without one; volatile
     * makes the written instance visible to those unlocked readers.
     */
    static volatile AssetsHandler INSTANCE;
    /**
     * One Jackson mapper is shared by every JSON map read in mapJSONAssetGeneric.
     */
    static ObjectMapper mMapper= new BackendObjectMapper();
    private final AssetsLoader mAssetsLoader;

    /**
     * Asset name to expected lowercase hex SHA-256; a name missing here is reported as not found
     * by checkIntegrity even when the loader can open the file.
     */
    private final Map<String, String> mChecksums = new HashMap<>();
    /**
     * Names whose digest already matched; only touched inside the synchronized checkIntegrity.
     */
    private final Set<String> mChecked = new HashSet<>();

    /**
     * A single digest shared by all checks; digest() resets it after each asset, and MessageDigest
     * is not thread-safe, so all uses stay inside the synchronized checkIntegrity.
     */
    private MessageDigest mMessageDigest;


    private AssetsHandler(AssetsLoader assetsLoader) {
        mAssetsLoader = assetsLoader;
        try {
            mMessageDigest = MessageDigest.getInstance("SHA-256");
            // Must run after the digest is created, because reading checksums.json goes through
            // checkIntegrity.
            initChecksums();
        } catch (NoSuchAlgorithmException e) {
            //ignore
        }
    }

    public static AssetsHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Decodes the whole stream as UTF-8 in 4096-char chunks and returns the text; the stream is
     * not closed here.
     */
    private String getStringFromInputStream(BufferedInputStream bis) throws IOException {
        StringWriter writer = new StringWriter();
        InputStreamReader reader = new InputStreamReader(bis, "UTF-8");
        char[] buffer = new char[4096];
        int n;

        while ((n = reader.read(buffer)) != -1) {
            writer.write(buffer, 0, n);
        }

        return writer.toString();
    }

    /**
     * Synchronized so two racing first calls create only one instance; once set, later calls and
     * their loaders are ignored.
     */
    public synchronized static void init(AssetsLoader assetsLoader) {
        if (INSTANCE == null) {
            INSTANCE = new AssetsHandler(assetsLoader);
        }
    }


    private void initChecksums() {
        //add the checksum file's own checksum so that the file itself gets verified too
        mChecksums.put("checksums.json", CHECKSUMS_FILE_SHA256);
        // This read only passes because of the entry put just above; without it checkIntegrity
        // would reject checksums.json as unknown.
        Map<String, String> checksums = mapJSONAsset("checksums.json", String.class);
        // An entry for checksums.json inside the file itself would replace the built-in digest
        // here, after the check has already passed.
        mChecksums.putAll(checksums);
    }

    private String readStreamIntoString(InputStream inputStream) {
        // The "\A" delimiter matches only at the start of input, so next() returns the entire
        // stream as one token; an empty stream gives "".
        Scanner s = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Returns null for a null name, for a loader IOException (logged), or when the loader returns
     * no stream; otherwise wraps it in a BufferedInputStream.
     */
    private BufferedInputStream resolveAsset(String filename) {
        if (filename == null) {
            return null;
        }
        InputStream ips = null;
        try {
            ips = mAssetsLoader.getResourceAsInputStream(filename);
        } catch (IOException e) {
            Log.e(TAG, "Resource not found: " + filename);
        }
        if (ips != null) {
            return new BufferedInputStream(ips);
        } else {
            return null;
        }
    }

    /**
     * A null stream or an unknown name throws SDK_RESOURCES_NOT_FOUND. An already verified name
     * returns at once without reading the stream. Otherwise all bytes are hashed in 1024-byte
     * blocks and compared, a mismatch throws SDK_RESOURCES_MODIFIED, and a read error throws
     * SDK_RESOURCES_NOT_FOUND.
     */
    protected synchronized void checkIntegrity(String asset, BufferedInputStream bufferedInputStream) {
        if (bufferedInputStream == null || !mChecksums.containsKey(asset)) {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.SDK_RESOURCES_NOT_FOUND, "resource not found=" + asset));
        }
        if (mChecked.contains(asset)) {
            return;
        }
        try {
            byte[] buffer = new byte[1024];
            int n;
            while ((n = bufferedInputStream.read(buffer)) != -1) {
                mMessageDigest.update(buffer, 0, n);
            }
            String expectedChecksum = mChecksums.get(asset);
            // The computed hex is lowercased, so the stored values must be lowercase for equals to
            // match.
            String actualChecksum = ByteHelper.toHexShortString(mMessageDigest.digest()).toLowerCase();
            if (!expectedChecksum.equals(actualChecksum)) {
                Log.e(TAG, "checksum mismatch. asset=" + asset + " expected=" + expectedChecksum + " actual=" + actualChecksum);
                throw new MposRuntimeException(new DefaultMposError(ErrorType.SDK_RESOURCES_MODIFIED, "checksum mismatch resource=" + asset));
            }
            // Recorded only after a match, so a failed asset is hashed again on its next request.
            mChecked.add(asset);
            bufferedInputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "can't open/read given asset=" + asset, e);
            throw new MposRuntimeException(new DefaultMposError(ErrorType.SDK_RESOURCES_NOT_FOUND, "missing or malformed resource=" + asset));
        }
    }

    /**
     * Only tests that the loader can open the file; unlike resolveAndCheckAsset it needs no
     * checksum entry and does no hashing.
     */
    public boolean isAssetPresent(String filename) {
        InputStream stream = resolveAsset(filename);
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                //ignore
            }
            return true;
        }
        return false;
    }

    public <T> Map<String, T> mapJSONAsset(String filename, Class<T> classOfV) {
        // Keys are always read as strings; values are bound to classOfV.
        return mapJSONAssetGeneric(filename, String.class, classOfV);
    }

    /**
     * Builds a Map type from the two classes, so (String.class, Integer.class) parses {"a":1} into
     * a Map<String,Integer>. Integrity failures propagate from resolveAndCheckAsset, and JSON
     * parse errors become INTERNAL_INCONSISTENCY.
     */
    public <S, T> Map<S, T> mapJSONAssetGeneric(String filename, Class<S> classOfS, Class<T> classOfV) {
        BufferedInputStream stream = resolveAndCheckAsset(filename);
        String jsonData = null;
        try {
            jsonData = getStringFromInputStream(stream);
        } catch (IOException e1) {
                e1.printStackTrace();
        }
        try{
            MapType type = mMapper.getTypeFactory().constructMapType(Map.class, classOfS, classOfV);

                Map<S, T> result = mMapper.readValue(jsonData, type);
                return result;
        }catch (IOException e){
            Log.e(TAG, "failed to read map JSON from resource=" + filename, e);
            throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "failed to read payment schemes resource. reason=" + e.getLocalizedMessage());

        }
    }

    public String readAssetIntoString(String filename) {
        BufferedInputStream stream = resolveAndCheckAsset(filename);
        // Null here means the second open in resolveAndCheckAsset returned nothing after the check
        // passed.
        if (stream == null) {
            return null;
        }
        return readStreamIntoString(stream);
    }

    /**
     * The first stream is read to the end (and closed on a fresh check) by checkIntegrity, so a
     * second stream is opened to give the caller the content from the start. The caller owns the
     * returned stream.
     */
    public BufferedInputStream resolveAndCheckAsset(String filename) {
        BufferedInputStream stream = resolveAsset(filename);
        checkIntegrity(filename, stream);
        return resolveAsset(filename);
    }
}
