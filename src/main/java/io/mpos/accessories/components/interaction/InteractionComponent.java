package io.mpos.accessories.components.interaction;

import io.mpos.accessories.components.AccessoryComponent;
import io.mpos.accessories.components.interaction.parameters.AskForCardDataParameters;
import io.mpos.accessories.components.interaction.parameters.AskForConfirmationInteractionParameters;
import io.mpos.accessories.components.interaction.parameters.AskForNumberInteractionParameters;

/**
 * The component of an accessory that shows texts and takes the customer's input.
 */
public interface InteractionComponent extends AccessoryComponent {

    /**
     * Each method reports through its listener, not as a return value.
     */
    void askForCardDataWithParameters(AskForCardDataParameters parameters, AskForCardDataListener listener);

    void askForConfirmation(AskForConfirmationInteractionParameters parameters, AskForConfirmationListener listener);

    /**
     * The number comes back as a String through the listener.
     */
    void askForNumber(AskForNumberInteractionParameters parameters, AskForNumberListener listener);

    /**
     * success reports once the idle screen is shown.
     */
    void displayIdleScreen(GenericInteractionComponentListener listener);

    /**
     * @param text the text to show, one entry per line
     */
    void displayText(String[] text, GenericInteractionComponentListener listener);
}
