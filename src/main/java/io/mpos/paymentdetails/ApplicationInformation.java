package io.mpos.paymentdetails;

/**
 * Describes an application on a chip card.
 */
public interface ApplicationInformation {

    /**
     * @return the name of the application, as it can be shown to the customer
     */
    String getApplicationName();
}
