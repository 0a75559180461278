/*
 * Drives card checkout end to end under Robolectric with the SDK's mock. Each test first puts the
 * app in demo mode and enables card payment by feeding a QR payload to the payment-type scanner,
 * then works through OrdersActivity and CheckoutActivity. Checkout state lives in process-wide
 * singletons (UI object, transaction identifier, order, tour), which setup clears and the tests
 * read back. Charges finish asynchronously, so the tests poll with AppServerRule.await, which
 * idles the main looper until a condition holds or fails after 30 s.
 */
package com.payment.fahrerapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import appserver.AppServer;
import io.mpos.mock.defaults.MockConfigurationProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.payment.fahrerapp.AppServerRule.await;
import static org.robolectric.Shadows.shadowOf;

/** Card payments through CheckoutActivity and the SDK's MOCK mode, which stands in for the backend and the reader. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-h1600dp")
public class CardPaymentTest {

    @Before
    public void demoTourWithMockPayments() {
        // the mock keeps its scenario (chosen by amount) in a static; start each test from its defaults
        MockConfigurationProvider.getInstance().resetToDefaults();
        // These singletons outlive a single test; without clearing them, an earlier test's order
        // or transaction identifier would carry into the next one.
        CurrentMposUi.getInstance().currentMposUi = null;
        CurrentTransactionIdentifier.getInstance().currentTransactionIdentifier = "";
        CurrentOrder.getInstance().currentOrder = null;
        CurrentDrivenTour.getInstance().setCurrentDrivenTour(null);
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("FahrerAppSettings", Context.MODE_PRIVATE);
        // The stored deviceId is what the receipt test later expects the server message to carry.
        settings.edit().putString("modus", "demo").putString("currentDrivenTour", DemoValues.demoTour).putString("deviceId", "device-7").commit();
        QRUpdatePaymentTypesActivity scanner = Robolectric.buildActivity(QRUpdatePaymentTypesActivity.class).setup().get();
        // The scanned payload sets payworksMode to mock. The following assertion checks that the
        // scan was accepted, shown by the screen moving on to OrdersActivity.
        scanner.handleResult(new Result("{\"ecEnabled\":true,\"payworksMerchantId\":\"merchant-1\",\"payworksMerchantSecret\":\"secret-1\","
                + "\"payworksMode\":\"mock\",\"storeStreet\":\"Bahnhofstr. 1\",\"storeZipcity\":\"66606 St. Wendel\"}", null, null, BarcodeFormat.QR_CODE));
        assertEquals(OrdersActivity.class.getName(), shadowOf(scanner).getNextStartedActivity().getComponent().getClassName());
    }

    private static String status(CheckoutActivity checkout) {
        return ((TextView) checkout.findViewById(R.id.checkoutStatus)).getText().toString();
    }

    /** Runs CheckoutActivity as started by the intent and waits for the screen it opens when the charge is approved. */
    private static Intent charge(Intent checkoutIntent) {
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class, checkoutIntent).setup().get();
        // The one-element array lets the lambda store the started intent, since a lambda can only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        await("the approval", () -> (next[0] = shadowOf(checkout).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Charges the demo tour's first order (14,60 EUR, card payment) from its row's card button. */
    private Order chargeFirstOrderFromItsRow() {
        OrdersActivity orders = Robolectric.buildActivity(OrdersActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View row = ((ListView) orders.findViewById(R.id.listView)).getChildAt(0);
        // The payment-type control of row 0 is tapped before its card button. The started intent
        // must name CheckoutActivity, and the selected order must be the demo tour's first, with
        // id 11949.
        row.findViewById(R.id.editPaymentType).performClick();
        row.findViewById(R.id.geniusPayButton).performClick();
        Intent checkout = shadowOf(orders).getNextStartedActivity();
        assertEquals(CheckoutActivity.class.getName(), checkout.getComponent().getClassName());
        Order order = CurrentOrder.getInstance().currentOrder;
        assertEquals(11949, order.ordersId);

        Intent next = charge(checkout);
        assertEquals(OrdersActivity.class.getName(), next.getComponent().getClassName());
        return order;
    }

    @Test
    public void cardButtonChargesTheOrderThroughTheMock() {
        Order order = chargeFirstOrderFromItsRow();

        assertTrue(order.isPaid);
        assertEquals(Integer.valueOf(30), order.paymentType);
        assertEquals("Kartenzahlung", order.paymentTypeName);
        // After approval, the transaction identifier and the UI object stay set. The receipt test
        // shows they are cleared only once the receipt has been sent.
        assertFalse(CurrentTransactionIdentifier.getInstance().currentTransactionIdentifier.isEmpty());
        assertNotNull(CurrentMposUi.getInstance().currentMposUi);
        assertEquals("Zahlung erfolgreich", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amountTheMockDeclinesLeavesTheOrderUnpaid() {
        // The amount is the mock's decline trigger, since the mock chooses its scenario by amount.
        Order order = new Order(5, MockConfigurationProvider.TRIGGER_DECLINE_ONLINE.doubleValue(), "Max Mustermann", "068511234567",
                "Bahnhofstr. 5", "2852", "", 0, 0, 0, "", "", "", 30, false, false, "Kartenzahlung", "kunde@mail.example");
        CurrentOrder.getInstance().currentOrder = order;
        // Started without an intent, the checkout charges the order held in CurrentOrder.
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class).setup().get();
        await("the decline", () -> status(checkout).startsWith("Zahlung nicht erfolgt"));

        // The status text carries the status name in parentheses on its first line and the decline
        // text on its second. It is also passed as the assertion message, so a failure shows the
        // full text.
        assertTrue(status(checkout), status(checkout).startsWith("Zahlung nicht erfolgt (DECLINED)\nZahlung abgelehnt"));
        assertFalse(order.isPaid);
        assertNull(shadowOf(checkout).getNextStartedActivity());
        assertNull(CurrentMposUi.getInstance().currentMposUi);
    }

    @Test
    public void clearPayRefusesAnEmptyOrUnreadableAmount() {
        OrdersActivity orders = Robolectric.buildActivity(OrdersActivity.class).setup().get();
        shadowOf(orders).clickMenuItem(R.id.settings_action);
        orders.findViewById(R.id.settingsClearPayButton).performClick();
        Intent intent = shadowOf(orders).getNextStartedActivity();
        assertEquals(CheckoutActivity.class.getName(), intent.getComponent().getClassName());
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class, intent).setup().get();
        EditText amount = (EditText) checkout.findViewById(R.id.checkoutAmount);
        assertEquals(View.VISIBLE, amount.getVisibility());

        // Empty, blank, two commas and a word must each be refused before any charge: a toast
        // appears, the status stays empty, and the pay button stays enabled for another try.
        for (String typed : new String[]{"", "  ", "12,5,0", "zwölf"}) {
            amount.setText(typed);
            checkout.findViewById(R.id.checkoutPayButton).performClick();
            assertEquals("Bitte einen gültigen Betrag eingeben", ShadowToast.getTextOfLatestToast());
            assertEquals("", status(checkout));
            assertTrue(checkout.findViewById(R.id.checkoutPayButton).isEnabled());
        }
    }

    @Test
    public void receiptDialogSendsTheReceiptAndTheChangedEmail() throws Exception {
        Order order = chargeFirstOrderFromItsRow();
        // The server stub starts only after the charge and is stopped in finally, so port 443 is
        // free again for the next test.
        AppServer server = new AppServer().start(443, "stubs/appserver/server.p12", "appserver".toCharArray());
        try {
            Robolectric.buildActivity(OrdersActivity.class).setup();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText email = (EditText) dialog.findViewById(R.id.inputEmail);
            assertEquals("kunde1@mail.example", email.getText().toString());
            email.setText("neu@mail.example");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // The receipt counts as sent once the UI object is cleared. By then the transaction
            // identifier and the current order have also been reset and the dialog closed.
            await("the receipt", () -> CurrentMposUi.getInstance().currentMposUi == null);
            assertEquals("Rechnungsbeleg erfolgreich gesendet", ShadowToast.getTextOfLatestToast());
            assertEquals("", CurrentTransactionIdentifier.getInstance().currentTransactionIdentifier);
            assertNull(CurrentOrder.getInstance().currentOrder);
            assertFalse(dialog.isShowing());

            // The e-mail change reaches the server separately, so the test waits for the first
            // message. That message must carry the device id from setup, changeCustomerEmail, and
            // a payload of the order id with the new address.
            await("the e-mail upload", () -> !server.messages().isEmpty());
            AppServer.Message message = server.messages().get(0);
            assertEquals("device-7", message.deviceId);
            assertEquals("changeCustomerEmail", message.message);
            assertEquals("{\"ordersId\":" + order.ordersId + ",\"email\":\"neu@mail.example\"}", message.payload);
        } finally {
            server.stop();
        }
    }
}
