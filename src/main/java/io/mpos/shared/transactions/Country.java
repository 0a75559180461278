/*
 * Lists the supported countries by two-letter code and keeps UNKNOWN as the fallback value.
 * fromString maps text to a constant and never throws.
 */
package io.mpos.shared.transactions;

public enum Country {
    UNKNOWN,
    AD,
    AE,
    AR,
    AS,
    AT,
    AU,
    AX,
    AZ,
    BE,
    BG,
    BH,
    BL,
    BQ,
    BR,
    BV,
    CA,
    CC,
    CH,
    CK,
    CO,
    CX,
    CY,
    CZ,
    DE,
    DK,
    EC,
    EE,
    EG,
    EH,
    ES,
    FI,
    FM,
    FO,
    FR,
    GB,
    GF,
    GG,
    GH,
    GL,
    GP,
    GR,
    GU,
    HK,
    HM,
    HR,
    HU,
    IE,
    IL,
    IM,
    IN,
    IO,
    IT,
    JE,
    JP,
    KI,
    KR,
    KW,
    LI,
    LU,
    LV,
    MA,
    MC,
    ME,
    MF,
    MH,
    MP,
    MQ,
    MT,
    MX,
    MY,
    NF,
    NG,
    NL,
    NO,
    NR,
    NU,
    NZ,
    OM,
    PH,
    PK,
    PL,
    PM,
    PN,
    PR,
    PT,
    PW,
    QA,
    RE,
    RO,
    RS,
    RU,
    SA,
    SE,
    SG,
    SI,
    SJ,
    SK,
    SM,
    TC,
    TF,
    TH,
    TK,
    TL,
    TN,
    TR,
    TV,
    TW,
    UA,
    UM,
    US,
    VA,
    VG,
    VI,
    VN,
    YT,
    ZA;


    /**
     * Returns UNKNOWN for null or for any text that is not an exact constant name. valueOf is
     * case-sensitive, so "DE" gives DE, while "de" or " DE" fall into the catch and give UNKNOWN.
     */
    public static Country fromString(final String countryAsString) {
        Country country = UNKNOWN;

        if (countryAsString == null) {
            return country;
        }

        try {
            country = valueOf(countryAsString);
        } catch (IllegalArgumentException innerException) {
            // unknown country
        }

        return country;
    }

}
