/*
 * Drives the order list of OrdersActivity with the demo tour loaded and checks each row's panels
 * and payment confirmations. Setup clears the CurrentDrivenTour singleton, stores demo mode and
 * the demo tour in the app preferences, starts the activity and idles the main looper so the list
 * is filled. The helpers read views from a row on screen and the matching Order from the
 * singleton. Tests assert both the visible text and the Order fields changed by a confirmation.
 */
package com.payment.fahrerapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rows of the demo tour's order list: their panels and the payment confirmations. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class OrderRowTest {

    /**
     * The order list, looked up once per test after the activity is running.
     */
    private ListView list;

    @Before
    public void openDemoTour() {
        // The singleton lives across tests in the same process, so it is cleared before the demo
        // tour is stored.
        CurrentDrivenTour.getInstance().setCurrentDrivenTour(null);
        RuntimeEnvironment.getApplication().getSharedPreferences("FahrerAppSettings", Context.MODE_PRIVATE).edit()
                .putString("modus", "demo").putString("currentDrivenTour", DemoValues.demoTour).commit();
        // setup runs the activity through create, start and resume, so the list view exists when
        // it is looked up below.
        OrdersActivity orders = Robolectric.buildActivity(OrdersActivity.class).setup().get();
        // Idling runs the posted work that fills the list, before any row is read.
        ShadowLooper.idleMainLooper();
        list = (ListView) orders.findViewById(R.id.listView);
    }

    private TextView view(int row, int id) {
        // getChildAt only covers rows that are currently laid out. The tall-screen qualifier on
        // the class keeps rows 0 and 1 on screen.
        return (TextView) list.getChildAt(row).findViewById(id);
    }

    private Order order(int row) {
        // Rows are matched to orders by index, which assumes the list shows the tour's orders in
        // order, starting from the top.
        return CurrentDrivenTour.getInstance().getCurrentDrivenTour().orders.get(row);
    }

    /** Taps Ja in the confirmation the row opened, and lets the list's refresh loop redraw the rows. */
    private void confirm(String question) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is checked before tapping, so a test fails if a different confirmation was
        // opened.
        assertEquals(question, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Three seconds of looper time let any delayed redraws run before the rows are read again.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    @Test
    public void infoCartAndStatusPanelsOpenAndClose() {
        // Opening info hides the summary and shows the three comments and the edit field; closing
        // must reverse every one of these.
        view(1, R.id.infoButton).performClick();
        assertEquals(View.GONE, view(1, R.id.summaryCommentText).getVisibility());
        assertEquals(View.VISIBLE, view(1, R.id.externalCommentEdit).getVisibility());
        assertEquals(View.VISIBLE, view(1, R.id.addExternalCommentButton).getVisibility());
        assertEquals("\"Haustür hinterm Haus3\"", view(1, R.id.externalComment).getText().toString());
        assertEquals(View.VISIBLE, view(1, R.id.externalComment).getVisibility());
        assertEquals("\"Haustür hinterm Haus2\"", view(1, R.id.internalComment).getText().toString());
        assertEquals(View.VISIBLE, view(1, R.id.internalComment).getVisibility());
        assertEquals("\"Haustür hinterm Haus1\"", view(1, R.id.comment).getText().toString());
        assertEquals(View.VISIBLE, view(1, R.id.comment).getVisibility());
        view(1, R.id.closeInfoButton).performClick();
        assertEquals(View.VISIBLE, view(1, R.id.summaryCommentText).getVisibility());
        assertEquals(View.VISIBLE, view(1, R.id.infoButton).getVisibility());
        // The close button itself is among the views that must end up GONE.
        for (int id : new int[]{R.id.closeInfoButton, R.id.externalCommentEdit, R.id.externalComment, R.id.internalComment, R.id.comment}) {
            assertEquals(View.GONE, view(1, id).getVisibility());
        }

        view(1, R.id.orderDetailsButton).performClick();
        assertEquals(View.VISIBLE, view(1, R.id.cart).getVisibility());
        // contains is used, so the cart may list other items around this one.
        assertTrue(view(1, R.id.cart).getText().toString().contains("2,60 €+Gulasch"));
        view(1, R.id.closeCartButton).performClick();
        assertEquals(View.GONE, view(1, R.id.cart).getVisibility());
        assertEquals(View.VISIBLE, view(1, R.id.orderDetailsButton).getVisibility());

        view(1, R.id.editOrderButton).performClick();
        // Row 1's status panel shows the payment as still open.
        assertEquals(View.VISIBLE, view(1, R.id.statusView).getVisibility());
        assertEquals(View.VISIBLE, view(1, R.id.paid).getVisibility());
        assertEquals("BEZAHLUNG OFFEN", view(1, R.id.paid).getText().toString());
        view(1, R.id.doneButton).performClick();
        assertEquals(View.GONE, view(1, R.id.statusView).getVisibility());
        assertEquals(View.GONE, view(1, R.id.paid).getVisibility());
        assertEquals(View.VISIBLE, view(1, R.id.editOrderButton).getVisibility());
    }

    @Test
    public void cashConfirmationMarksTheOrderPaidAndDelivered() {
        // The cash button only becomes visible after the payment type editor is opened.
        view(0, R.id.editPaymentType).performClick();
        assertEquals(View.VISIBLE, view(0, R.id.cashButton).getVisibility());
        view(0, R.id.cashButton).performClick();
        confirm("Wurde die Bestellung bar bezahlt?");

        assertTrue(order(0).isPaid);
        assertTrue(order(0).isDelivered);
        // paymentType is a boxed Integer, so the expected value is boxed too.
        assertEquals(Integer.valueOf(1), order(0).paymentType);
        assertEquals("Barzahlung", view(0, R.id.paymentType).getText().toString());
        assertEquals("BEZAHLUNG ABGESCHLOSSEN", view(0, R.id.paid).getText().toString());
        assertEquals(View.GONE, view(0, R.id.cashButton).getVisibility());
    }

    @Test
    public void ecConfirmationMarksTheOrderPaidAndDelivered() {
        view(0, R.id.editPaymentType).performClick();
        view(0, R.id.ecButton).performClick();
        confirm("Wurde die Bestellung mit dem externen EC-Kartenleser bezahlt?");

        assertTrue(order(0).isPaid);
        assertTrue(order(0).isDelivered);
        assertEquals(Integer.valueOf(2), order(0).paymentType);
        assertEquals("EC-Karte", view(0, R.id.paymentType).getText().toString());
        assertEquals(View.GONE, view(0, R.id.ecButton).getVisibility());
    }

    @Test
    public void invoiceConfirmationMarksTheOrderDelivered() {
        // In row 1 the payment type view itself opens a delivery confirmation; no payment button
        // is involved.
        view(1, R.id.paymentType).performClick();
        confirm("Wurde die Bestellung erfolgreich ausgeliefert?");

        assertTrue(order(1).isDelivered);
        // Only delivery is recorded; the order stays unpaid and its payment type reads as invoice.
        assertFalse(order(1).isPaid);
        assertEquals(Integer.valueOf(13), order(1).paymentType);
        assertEquals("Rechnung", view(1, R.id.paymentType).getText().toString());
        assertEquals("LIEFERUNG ABGESCHLOSSEN", view(1, R.id.paid).getText().toString());
    }

    @Test
    public void aRecycledRowShowsOnlyItsNewOrder() {
        view(0, R.id.editPaymentType).performClick();
        view(0, R.id.cashButton).performClick();
        confirm("Wurde die Bestellung bar bezahlt?");
        view(0, R.id.infoButton).performClick();

        // Row 0, now paid and with its info panel open, is passed to the adapter as the view to
        // reuse for row 1, the way ListView reuses a row scrolled off screen.
        View row = list.getAdapter().getView(1, list.getChildAt(0), list);

        // The reused view must show row 1's own state, with none of the paid text or open info
        // panel left over from row 0.
        assertEquals("BEZAHLUNG OFFEN", ((TextView) row.findViewById(R.id.paid)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.countdown).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.closeInfoButton).getVisibility());
    }
}
