/*
 * Three constants naming card data fields a prompt can request.
 */
package io.mpos.accessories.components.interaction;

public enum CardDataPrompt {
    CARD_NUMBER, EXPIRY_DATE, CVV;
}
