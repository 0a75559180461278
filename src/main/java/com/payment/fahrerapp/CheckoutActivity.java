/*
 * Takes a card payment through the SDK once the screen opens. onCreate reads the provider mode and
 * merchant credentials from the shared preferences. It then either charges the current order from
 * CurrentOrder at once or waits for the pay button and an amount the user types. charge builds the
 * transaction and accessory parameters and starts the transaction; its listener relays status
 * text, application choice, signature and identity checks. On approval it stores the SDK object
 * and transaction identifier in singletons, updates the order and opens OrdersActivity; on any
 * other outcome it shows the reason and enables the button again.
 */
package com.payment.fahrerapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.transactionprovider.TransactionProcess;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessWithRegistrationListener;
import io.mpos.transactions.Currency;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;
import io.mpos.ui.shared.MposUi;

/**
 * Charges the current order (or, with no order, an amount the user types) by card through the
 * SDK, with the merchant data stored in the FahrerAppSettings preferences.
 */
public class CheckoutActivity extends AppCompatActivity {
    /**
     * SharedPrefManager uses the same preference file; here the keys payworksMode,
     * payworksMerchantId and payworksMerchantSecret are read from it.
     */
    private static final String SETTINGS_NAME = "FahrerAppSettings";

    private TextView statusText;
    private EditText amountInput;
    private Button payButton;
    private MposUi mposUi;
    /**
     * Kept so that charge can choose between the mock and the Bluetooth accessory.
     */
    private ProviderMode providerMode;
    /**
     * Null when there is no current order; then the amount comes from amountInput and no order is
     * updated on approval.
     */
    private Order order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);
        statusText = (TextView) findViewById(R.id.checkoutStatus);
        amountInput = (EditText) findViewById(R.id.checkoutAmount);
        payButton = (Button) findViewById(R.id.checkoutPayButton);

        SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
        String mode = settings.getString("payworksMode", "");
        try {
            // Upper-casing with Locale.ROOT lets "mock" match MOCK whatever the device language;
            // an empty or unknown mode makes valueOf throw.
            providerMode = ProviderMode.valueOf(mode.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            statusText.setText("Unbekannter Zahlungsmodus: " + mode);
            payButton.setEnabled(false);
            // Returning here leaves mposUi unset and attaches no click listener, so charge can
            // never be reached from this screen.
            return;
        }
        mposUi = MposUi.initialize(this, providerMode, settings.getString("payworksMerchantId", ""), settings.getString("payworksMerchantSecret", ""));

        order = CurrentOrder.getInstance().currentOrder;
        // With an order, the input and button are hidden and the charge starts at once, so the
        // user cannot change the amount.
        if (order != null) {
            amountInput.setVisibility(View.GONE);
            payButton.setVisibility(View.GONE);
            charge(BigDecimal.valueOf(order.sumToPay));
        } else {
            payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BigDecimal amount = parseAmount(amountInput.getText().toString());
                    if (amount == null) {
                        Toast.makeText(CheckoutActivity.this, "Bitte einen gültigen Betrag eingeben", Toast.LENGTH_LONG).show();
                    } else {
                        charge(amount);
                    }
                }
            });
        }
    }

    /** Reads an amount such as "12,50" or "12.50"; null when it is empty or unreadable. */
    static BigDecimal parseAmount(String text) {
        // Input made only of whitespace counts as empty and returns null before it can reach
        // BigDecimal.
        if (TextUtils.isEmpty(text.trim())) {
            return null;
        }
        try {
            // Only the comma is replaced: "12,50" becomes 12.50, while "1.234,50" turns into
            // "1.234.50" and yields null.
            return new BigDecimal(text.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void charge(BigDecimal amount) {
        // EUR is charged in cents: the reader puts the amount in cents into the card data, which must match
        amount = amount.setScale(2, BigDecimal.ROUND_HALF_UP);
        // Stays disabled for the whole transaction; only an outcome other than approved enables it
        // again.
        payButton.setEnabled(false);
        // Shown with the German decimal comma, so 12.50 appears as 12,50.
        statusText.setText("Zahlung über " + amount.toPlainString().replace('.', ',') + " EUR wird gestartet");
        TransactionParameters transactionParameters = new TransactionParameters.Builder()
                .charge(amount, Currency.EUR)
                .build();
        // MOCK mode uses a simulated accessory; every other mode connects a MIURA_MPI reader over
        // Bluetooth.
        AccessoryParameters accessoryParameters = providerMode == ProviderMode.MOCK
                ? new AccessoryParameters.Builder(AccessoryFamily.MOCK).mocked().build()
                : new AccessoryParameters.Builder(AccessoryFamily.MIURA_MPI).bluetooth().build();
        mposUi.getTransactionProvider().startTransaction(transactionParameters, accessoryParameters, new TransactionProcessWithRegistrationListener() {
            @Override
            public void onRegistered(TransactionProcess process, Transaction transaction) {
            }

            @Override
            public void onStatusChanged(TransactionProcess process, Transaction transaction, TransactionProcessDetails details) {
                // Each information entry from the SDK is shown on its own line.
                statusText.setText(TextUtils.join("\n", details.getInformation()));
            }

            @Override
            public void onApplicationSelectionRequired(final TransactionProcess process, Transaction transaction, final List<ApplicationInformation> options) {
                // Names keep the list order, so the index the dialog passes as which picks the
                // same entry from options.
                String[] names = new String[options.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = options.get(i).getApplicationName();
                }
                // The dialog cannot be cancelled, so the process only continues once the user
                // picks an application.
                new AlertDialog.Builder(CheckoutActivity.this).setTitle("Anwendung wählen").setCancelable(false)
                        .setItems(names, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                process.continueWithSelectedApplication(options.get(which));
                            }
                        }).show();
            }

            @Override
            public void onCustomerSignatureRequired(TransactionProcess process, Transaction transaction) {
                // the customer signs the printed receipt
                process.continueWithCustomerSignatureOnReceipt();
            }

            @Override
            public void onCustomerVerificationRequired(final TransactionProcess process, Transaction transaction) {
                // The dialog cannot be cancelled, so one of the two answers must be given; both
                // answers continue the process.
                new AlertDialog.Builder(CheckoutActivity.this).setMessage("Wurde die Identität des Kunden geprüft?").setCancelable(false)
                        .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                process.continueWithCustomerIdentityVerified(true);
                            }
                        })
                        .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                process.continueWithCustomerIdentityVerified(false);
                            }
                        }).show();
            }

            @Override
            public void onCompleted(TransactionProcess process, Transaction transaction, TransactionProcessDetails details) {
                // Only APPROVED counts as success; every other state goes to the else branch.
                if (details.getState() == TransactionProcessDetailsState.APPROVED) {
                    // Stored in singletons, which outlive this activity after finish.
                    CurrentMposUi.getInstance().currentMposUi = mposUi;
                    CurrentTransactionIdentifier.getInstance().currentTransactionIdentifier = transaction.getIdentifier();
                    if (order != null) {
                        order.setOrderPaid();
                        order.setOrderDelivered();
                        order.paymentType = 30;
                        order.paymentTypeName = "Kartenzahlung";
                    }
                    Toast.makeText(CheckoutActivity.this, "Zahlung erfolgreich", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(CheckoutActivity.this, OrdersActivity.class));
                    // finish removes this screen so that Back does not return to a completed
                    // payment.
                    finish();
                } else {
                    String why = TextUtils.join("\n", details.getInformation());
                    // The error detail is appended only when the SDK supplies one.
                    if (details.getError() != null) {
                        why += "\n" + details.getError().getInfo();
                    }
                    statusText.setText("Zahlung nicht erfolgt (" + details.getState() + ")\n" + why);
                    // This lets the user retry with a typed amount; when an order was charged, the
                    // button stays hidden, so no retry is offered.
                    payButton.setEnabled(true);
                }
            }
        });
    }
}
