/*
 * Lists five application names as bare enum constants without extra data.
 */
package io.mpos.ui.acquirer;

public enum ApplicationName {
    MCASHIER,
    CONCARDIS,
    SECURE_RETAIL,
    YOURBRAND,
    BARCLAYCARD
}
