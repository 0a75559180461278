/*
 * Detailed DCC outcomes; DccStatus.fromStatusDetails collapses them into four coarser statuses.
 */
package io.mpos.transactions;

public enum DccStatusDetails {
    NOT_AVAILABLE,
    APPLIED,
    NOT_APPLIED,
    NOT_APPLIED_BY_SHOPPER,
    ERROR_DCC_QUERY_SERVER,
    ERROR_DCC_QUERY_CLIENT,
    NOT_APPLIED_SAME_CURRENCY
}
