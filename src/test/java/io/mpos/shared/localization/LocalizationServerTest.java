/*
 * Loads the real translation assets once, then checks how LocalizationServer fills prompt
 * arguments, pads each line to the reader's width, and picks a language for a locale.
 */
package io.mpos.shared.localization;

import io.mpos.platform.AssetsLoader;
import io.mpos.shared.helper.AssetsHandler;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.transactions.Currency;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The shipped display texts (src/main/assets/i18n) as the card prompts and the status lines use them. */
public class LocalizationServerTest {

    @BeforeClass
    public static void shippedAssets() {
        // The loader reads straight from disk with no substitution. Because AssetsHandler is
        // static, this single init serves every test in the class.
        AssetsHandler.init(new AssetsLoader() {
            @Override
            public InputStream getResourceAsInputStream(String name) throws java.io.IOException {
                return new FileInputStream("src/main/assets/" + name);
            }
        });
    }

    /**
     * Builds the prompt parameters from key, locale, width and arguments, and returns one string
     * per display line.
     */
    private static String[] prompt(String key, Locale locale, int width, String... arguments) {
        return LocalizationServer.getInstance().getCenteredLocalizationArray(new LocalizationPromptParameters.Builder(key)
                .locale(locale).lineWidth(width).arguments(arguments).build());
    }

    @Test
    public void cardPromptShowsTheAmountCenteredOnTheReadersLines() {
        // The German locale gives a comma decimal separator and pads 14.6 to two decimals.
        String amount = new CurrencyWrapper(Currency.EUR, Locale.GERMANY).formatAmountAndCurrency(new BigDecimal("14.6"));
        assertEquals("14,60 EUR", amount);

        // Each line is padded to width 20. "14,60 EUR" has 9 characters, so the remaining 11
        // spaces split as 6 on the left and 5 on the right. "Karte einstecken" has 16 characters,
        // so it gets 2 spaces on each side. The de-AT locale yields the German text.
        assertArrayEquals(new String[]{"      14,60 EUR     ", "  Karte einstecken  "},
                prompt(LocalizationPrompt.INSERT_OR_SWIPE_CARD.getKey(), new Locale("de", "AT"), 20, amount));
    }

    @Test
    public void completedPromptTakesTheLocalizedStatusAndUnsupportedLocalesFallBackToEnglish() {
        // A width of 0 leaves the text unpadded, and the Japanese locale yields the English text.
        String[] status = prompt("DECLINED_PROCESSOR", Locale.JAPAN, 0);
        assertArrayEquals(new String[]{"Declined"}, status);
        // The localized status is passed in as the argument of the completed prompt, which shows
        // only that status.
        assertArrayEquals(new String[]{"Declined"}, prompt(LocalizationPrompt.COMPLETED_WITH_STATUS.getKey(), Locale.JAPAN, 0, status));
    }
}
