/*
 * Stands in for the accessory's log storage without holding any log: neither deleteLog nor getLog
 * invokes its listener, so callers waiting on either callback get no answer.
 */
package io.mpos.mock.cardprocessing;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.shared.accessories.modules.AbstractLogModule;
import io.mpos.shared.accessories.modules.listener.LogDeleteListener;
import io.mpos.shared.accessories.modules.listener.LogGetListener;

public class MockLogModule extends AbstractLogModule {

    public MockLogModule(PaymentAccessory accessory) {
        super(accessory);
    }

    @Override
    public void deleteLog(final LogDeleteListener listener) {

    }

    @Override
    public void getLog(final LogGetListener listener) {
    }

}
