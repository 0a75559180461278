/*
 * Four key constants; AskForConfirmationListener.success receives one of them.
 */
package io.mpos.accessories.components.interaction;

public enum ConfirmationKey {
    OK, CANCEL, BACK, NUMERIC;
}
