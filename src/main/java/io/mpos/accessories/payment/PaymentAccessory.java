/*
 * Declares what a card-reading payment accessory offers beyond a plain Accessory. It has one
 * getter for each module area, a feature set, its state and whether a card is present. It also has
 * a type, a whitelist entry and a workflow interaction that can each be set. Display calls report
 * their results through listeners, not return values.
 */
package io.mpos.accessories.payment;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.AccessoryType;
import io.mpos.accessories.payment.listener.PaymentAccessoryDisplayActionListener;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.AbstractDisplayModule;
import io.mpos.shared.accessories.modules.AbstractInteractionModule;
import io.mpos.shared.accessories.modules.AbstractLogModule;
import io.mpos.shared.accessories.modules.AbstractSecurityModule;
import io.mpos.shared.accessories.modules.AbstractStatusModule;
import io.mpos.shared.accessories.modules.AbstractSystemModule;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.workflows.WorkflowInteraction;

import java.util.EnumSet;

/**
 * An accessory that reads cards and takes part in payments. Its functions are split into modules.
 */
public interface PaymentAccessory extends Accessory {

    /**
     * Card processing, display, interaction, log, security, status and system work are each
     * reached through their own module getter, not through the accessory itself.
     */
    AbstractCardProcessingModule getCardProcessingModule();

    AbstractDisplayModule getDisplayModule();

    AbstractInteractionModule getInteractionModule();

    AbstractLogModule getLogModule();

    AbstractSecurityModule getSecurityModule();

    AbstractStatusModule getStatusModule();

    AbstractSystemModule getSystemModule();

    /**
     * An EnumSet, so each feature appears at most once and callers test for a feature with
     * contains.
     */
    EnumSet<PaymentAccessoryFeatures> getPaymentAccessoryFeatures();

    AccessoryState getState();

    /**
     * Works alongside isTypeProvidedByAccessory below, which tells whether the accessory reports
     * its type itself.
     */
    void setType(AccessoryType accessoryType);

    /**
     * @return whether the accessory reports its type itself
     */
    boolean isTypeProvidedByAccessory();

    boolean isCardPresent();

    /**
     * Read and replaced through this getter and setter pair.
     */
    WhitelistAccessory getWhitelistAccessory();

    void setWhitelistAccessory(WhitelistAccessory whitelistAccessory);

    /**
     * Read and replaced through this getter and setter pair, like the whitelist accessory above.
     */
    WorkflowInteraction getWorkflowInteraction();

    void setWorkflowInteraction(WorkflowInteraction workflowInteraction);

    /**
     * The outcome arrives later through the listener's success or failure callback. Nothing is
     * returned.
     */
    void displayIdleScreen(PaymentAccessoryDisplayActionListener listener);

    /**
     * Each array entry is one line of text. The listener is typed on the accessory and a String
     * array.
     */
    void displayText(GenericOperationSuccessFailureListener<Accessory, String[]> listener, String[] text);

    /**
     * @param value whether the idle screen is shown again a while after the card was removed
     */
    void showIdleScreenTimerAfterCardRemoval(boolean value);
}
