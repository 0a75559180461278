/*
 * Loads localized display text from JSON assets and returns it as arrays of lines, padded to the
 * display width. A request goes through getCenteredLocalizationArray, then getLocalizationArray,
 * which builds a "displaySize;locale" key, loads that key's prompts and reasons files into mCache
 * on first use, then copies and centers the entry, falling back from "main.sub" to "main". Error
 * texts use a parallel path with "<width>x1" keys and files under the errors folder. The single
 * instance shares one unsynchronized HashMap cache across all callers until clearCache empties it.
 */
package io.mpos.shared.localization;

import io.mpos.shared.helper.AssetsHandler;
import io.mpos.shared.helper.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server that loads localizedPrompts files and gives back the localized arrays
 */
public class LocalizationServer {
    private static final String TAG = "I18n";

    /**
     * Both files for a key are merged into one dictionary, prompts first; a key present in both
     * ends up with the reasons text, because put overwrites.
     */
    private static final String[] LOCALIZATION_FILES_PREFIXES = {"prompts", "reasons"};
    private static final String KEY_SEPARATOR = ";";
    private static final String DEFAULT_DISPLAY_SIZE = "20x4";
    public static final int DEFAULT_SYSTEM_DISPLAY_SIZE = 40;

    private static final LocalizationServer INSTANCE = new LocalizationServer();

    private AtomicBoolean mErrorCacheInitialized = new AtomicBoolean(false);
    private Map<String, Map<String, String[]>> mCache;
    public static final Locale FALLBACK_DEFAULT = Locale.US;
    /**
     * Order matters for the language fallback: the first locale with a matching language wins, so
     * a Dutch locale from any region maps to nl_BE.
     */
    public static Locale[] supportedLocales = new Locale[]{
            Locale.US, Locale.GERMANY, Locale.FRANCE, Locale.ITALY,
            new Locale("nl", "BE"), new Locale("pt", "PT"), new Locale("es", "ES"),
            new Locale("fi", "FI"), new Locale("pl", "PL"), new Locale("sv", "SE"),
            new Locale("cs", "CZ"), new Locale("da", "DK"), new Locale("hu", "HU"),
            new Locale("lt", "LT"), new Locale("lv", "LV"), new Locale("nb", "NO")
    };

    //displaySizes supported as {numColumns, numLines}
    private static final int[][] DISPLAY_SIZES = {{40, 2}, {20, 4}};

    private LocalizationServer() {
        mCache = new HashMap<>();
    }

    public static LocalizationServer getInstance() {
        return INSTANCE;
    }

    /**
     * For example, de_DE becomes "de-DE".
     */
    public static String getInApiFormat(Locale locale) {
        return locale.toString().replace("_", "-");
    }

    /**
     * Creates centered Strings of specified length
     *
     * @param string string to be centered
     * @param length length of output String
     * @return returns centered String of specified length
     */
    public static String center(final String string, final int length) {
        // Surrounds the text with `length` spaces on each side and takes `length` characters
        // around the midpoint. For "ab" with length 6, the padded text has 14 characters and
        // offset is 7 - 3 = 4, giving "  ab  ". Text longer than `length` is cut on both sides:
        // "abcdefgh" with length 4 gives "cdef".
        final String paddedText = String.format("%" + length + "s%s%" + length + "s", "", string, "");
        float offset = (float) (paddedText.length() / 2) - (length / 2);

        return paddedText.substring((int) offset, (int) (offset + length));
    }

    public static String[] centerArrayLines(String[] lines, int lineLength) {
        // A width of zero or less, such as -1 for the "vipa" display, returns the same array
        // uncentered.
        if (lineLength <= 0) {
            return lines;
        }
        String[] linesCentered = new String[lines.length];

        for (int i = 0; i < lines.length; i++) {
            linesCentered[i] = center(lines[i], lineLength);
        }
        return linesCentered;
    }

    /**
     * Check if the given locale is supported
     *
     * @param argLocale given locale
     * @return returns the according supported locale, FALLBACK_DEFAULT if unsupported or null
     */
    public static Locale checkAndAssignLocaleWithFallbackToLanguage(Locale argLocale) {
        // Tries an exact match, then a language-only match, then en_US. For example, de_AT becomes
        // Locale.GERMANY and ja_JP becomes Locale.US.
        if (argLocale == null) {
            return FALLBACK_DEFAULT;
        }

        for (Locale locale : supportedLocales) {
            if (locale.equals(argLocale)) {
                return locale;
            }
        }

        // search for languages that match even if they don't match region
        for (Locale locale : supportedLocales) {
            if (locale.getLanguage().equals(argLocale.getLanguage())) {
                return locale;
            }
        }

        return FALLBACK_DEFAULT;
    }

    /**
     * For example, fr_CH with width 40 gives the key "40x2;fr_FR"; the key's locale part is always
     * one of supportedLocales.
     */
    private String buildKey(Locale locale, int lineLength) {
        locale = checkAndAssignLocaleWithFallbackToLanguage(locale);
        return displaySizeForAccessory(lineLength) + KEY_SEPARATOR + locale.toString();
    }

    /**
     * A key counts as loaded once its map is put in the cache, even if its asset files were
     * missing or invalid, so failed loads are not retried until clearCache.
     */
    private boolean dictionaryLoaded(String key) {
        return mCache.containsKey(key);
    }

    /**
     * Sizes are checked widest first: a width of 40 or more gives "40x2", 20 to 39 gives "20x4",
     * and anything smaller also falls back to "20x4".
     */
    private String displaySizeForAccessory(int lineLength) {
        if (lineLength == -1) {
            return "vipa";
        }

        String displaySize = DEFAULT_DISPLAY_SIZE;
        for (int[] displaySizes : DISPLAY_SIZES) {
            if (lineLength >= displaySizes[0]) {
                displaySize = displaySizes[0] + "x" + displaySizes[1];
                break;
            }
        }
        return displaySize;
    }

    /**
     * For example, ("displays", "20x4", "de_DE", "prompts") gives
     * "i18n/displays/20x4/prompts-20x4-de_DE.json".
     */
    private String generateFilePath(String folder, String displaySize, String locale, String type) {
        return "i18n/" + folder + "/" + displaySize + "/" + type + "-" + displaySize + "-" + locale + ".json";
    }

    private String[] getLocalizationArray(LocalizationPromptParameters parameters) {
        String mainPromptKey = parameters.getMainPrompt();
        String subPromptKey = parameters.getSubPrompt();
        int lineLength = parameters.getLineWidth();
        Locale locale = parameters.getLocale();

        // An empty key returns null before the cache is touched; a null key also returns null
        // below, but without the warning.
        if (mainPromptKey != null && mainPromptKey.equals("")) {
            // empty prompt key returns null
            return null;
        }

        if (mainPromptKey != null) {
            String key = buildKey(locale, lineLength);

            if (!dictionaryLoaded(key)) {
                internalLoadIntoCache(key);
            }

            // The returned lines are already a copy and already centered to lineLength.
            String[] array = internalLoadFromCache(key, mainPromptKey, subPromptKey, lineLength);

            if (array != null) {
                return array;
            } else {
                Log.w(TAG, "Could not load localization for prompt=" + mainPromptKey
                        + ", key=" + key
                        + ", locale=" + locale
                        + ", lineWidth=" + lineLength);
            }
        }

        return null;
    }

    private String[] internalLoadFromCache(String key, String promptKey) {
        Map<String, String[]> localizedDictionary = mCache.get(key);
        if (localizedDictionary == null) {
            return null;
        }

        String[] result = localizedDictionary.get(promptKey);
        if (result == null) {
            return null;
        }

        // Hands out a copy because getCenteredLocalizationArray writes substituted arguments into
        // the array; returning the cached one would change the dictionary for later callers.
        return Arrays.copyOf(result, result.length);
    }

    private String[] internalLoadFromCache(String key, String mainPromptKey, String subPromptKey, int lineLength) {
        // An empty sub-prompt counts as absent, so only the plain main key is tried.
        boolean subKeyIsPresent = subPromptKey != null && subPromptKey.length() > 0;
        String[] result;

        if (subKeyIsPresent) {
            result = internalLoadFromCache(key, String.format("%s.%s", mainPromptKey, subPromptKey));
            if (result != null) {
                return centerArrayLines(result, lineLength);
            }
            result = internalLoadFromCache(key, mainPromptKey);
            if (result != null) {
                return centerArrayLines(result, lineLength);
            }
        } else {
            result = internalLoadFromCache(key, mainPromptKey);
            if (result != null) {
                return centerArrayLines(result, lineLength);
            }
        }

        return null;
    }

    private void internalLoadIntoCache(String key) {
        // The empty map is registered before reading, so dictionaryLoaded is true even when both
        // assets fail; the split then recovers the parts, for example "40x2;de_DE" into "40x2" and
        // "de_DE".
        mCache.put(key, new HashMap<String, String[]>());
        String displaySize = key.split(KEY_SEPARATOR)[0];
        String locale = key.split(KEY_SEPARATOR)[1];

        for (String file : LOCALIZATION_FILES_PREFIXES) {
            readAssetIntoCache(key, generateFilePath("displays", displaySize, locale, file));
        }
    }

    private void readAssetIntoCache(String key, String asset) {
        String json = AssetsHandler.getInstance().readAssetIntoString(asset);

        // A JSONException is only logged, and entries already added from this asset stay in the
        // cache.
        try {
            JSONObject localizationDictionary = new JSONObject(json).getJSONObject("localization");
            Iterator<String> promptKeys = localizationDictionary.keys();
            while (promptKeys.hasNext()) {
                String localKey = promptKeys.next();
                JSONArray lines = localizationDictionary.optJSONArray(localKey);

                String[] result = new String[lines.length()];
                for (int i = 0; i < lines.length(); i++) {
                    result[i] = lines.getString(i);
                }
                mCache.get(key).put(localKey, result);
            }
        } catch (JSONException jsonEx) {
            Log.e(TAG, "Can't read asset=" + asset, jsonEx);
        }
    }

    /**
     * The next request for any key reads its assets again.
     */
    public void clearCache() {
        mCache.clear();
    }

    public String[] getCenteredLocalizationArray(LocalizationPromptParameters parameters) {
        String[] array = getLocalizationArray(parameters);
        if (array == null)
            return null;
        // replace arguments denoted by "$param$" with argument list param
        if (parameters.getArguments() != null && parameters.getArguments().length > 0) {
            for (String argument : parameters.getArguments()) {
                for (int i = 0; i < array.length; i++) {
                    String arrayEl = array[i];
                    if (arrayEl.contains("$")) {
                        array[i] = arrayEl.replaceAll("\\$.*\\$", Matcher.quoteReplacement(argument));
                        break;
                    }
                }
            }
        }

        // center all lines
        return centerArrayLines(array, parameters.getLineWidth());
    }

    public String[] getCenteredLocalizationError(LocalizationPromptParameters parameters){
        return getCenteredLocalizationError(parameters.getLocale(),parameters.getLineWidth(),parameters.getMainPrompt(),parameters.getSubPrompt());
    }

    /**
     * Error texts use their own key and file, taking the width as given rather than a
     * DISPLAY_SIZES bucket. For example, width 20 and en_US give key "20x1;en_US" and file
     * "i18n/errors/20x1/errors-20x1-en_US.json". The file is loaded only once per key, and null is
     * returned when the main key is absent, including when it is null.
     */
    public String[] getCenteredLocalizationError(Locale locale, int lineWidth, String mainPromptKey, String subPromptKey){
        String lang = checkAndAssignLocaleWithFallbackToLanguage(locale).toString();
        String key = lineWidth +"x1" + KEY_SEPARATOR + lang;
        if(!mCache.containsKey(key)){
            mCache.put(key, new HashMap<String, String[]>());
            readAssetIntoCache(key, generateFilePath("errors", lineWidth + "x1", lang, "errors"));
        }
        if(mCache.get(key).containsKey(mainPromptKey)) {
            return centerArrayLines(internalLoadFromCache(key, mainPromptKey, subPromptKey, lineWidth), lineWidth);
        }else {
            return null;
        }
    }

    /**
     * On a cache miss this reloads the whole dictionary for the key, replacing any existing map,
     * even if it was already loaded, and then checks again.
     */
    public boolean promptExists(String promptKeyString, Locale locale, int lineLength) {
        if(promptKeyString.equals("")) {
            return false;
        }
        String key = buildKey(locale, lineLength);

        if (internalLoadFromCache(key, promptKeyString) != null) {
            return true;
        }
        internalLoadIntoCache(key);

        return internalLoadFromCache(key, promptKeyString) != null;
    }

    /**
     * helper to replace some pattern in all localization lines and recenter
     */
    public String[] replaceAndRecenter(String[] lines, String toReplace, String replaceWith, int lineLength) {
        int numberLines = lines.length;
        String[] result = new String[numberLines];
        for (int i = 0; i < numberLines; i++) {
            // Each line is trimmed and stripped of every backslash before a literal, non-regex
            // replacement. For example, " Total AMT " with "AMT" replaced by "12.50" at width 20
            // becomes "Total 12.50" centered in 20 characters.
            String currentLine = lines[i].trim().replace("\\", "");
            if (!currentLine.contains(toReplace)) {
                // no replace needed
                result[i] = currentLine;
            } else {
                result[i] = currentLine.replace(toReplace, replaceWith);
            }
        }

        return centerArrayLines(result, lineLength);
    }
}
