/*
 * Binds each Order in the adapter's list to one expandable row showing customer, times, sum,
 * payment state, a delivery countdown and comments, and wires the row's buttons. These buttons
 * open navigation, the dialer and the cart, toggle the status and payment panels, confirm cash,
 * card-terminal or invoice outcomes, and start CheckoutActivity for in-app card payment. Dialog
 * answers write straight into the shared Order objects, and in-app checkout hands its order over
 * through the CurrentOrder singleton. updateOrders swaps in the current tour's orders and triggers
 * a rebind. uploadCustomerComment posts a driver comment from a background thread and appends it
 * to the order when the server answers 201.
 */
package com.payment.fahrerapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Adapter over a list of orders addressed purely by position; the row layout carries several
 * hidden panels that the click listeners built in getView open and close.
 */
public class myOrderItemAdapter extends BaseAdapter {
    /**
     * Cast to Activity when starting the checkout screen and when posting toasts from the upload
     * thread, so the adapter has to be built with an Activity as its context.
     */
    Context context;
    /**
     * The list is kept as given, not copied, so later changes to it appear once
     * notifyDataSetChanged runs; updateOrders replaces this reference with the current tour's
     * list.
     */
    ArrayList<Order> data;
    /**
     * Static and reassigned by each constructor call; getView uses it only when the list offers no
     * row to reuse.
     */
    private static LayoutInflater inflater = null;
    /**
     * Preferences file read here for the "phone" switch, the card-checkout credentials and the
     * "deviceId" sent with comment uploads.
     */
    public static final String SETTINGS_NAME = "FahrerAppSettings";

    /**
     * Stores the context and list and looks up the layout inflater once, so getView never fetches
     * the system service itself.
     */
    public myOrderItemAdapter(Context context, ArrayList<Order> data) {
        this.context = context;
        this.data = data;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        // Row count follows the list size at call time, so a list changed without
        // notifyDataSetChanged can disagree with what the ListView has drawn.
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself, so ids shift whenever orders are inserted or removed
        // ahead of a row.
        return i;
    }

    /**
     * Reuses or inflates a row, looks up its views, fills texts from data.get(position), registers
     * every listener, resets recycled panels, then applies status, times and fonts before
     * returning the row.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row keeps the visibilities from its last use, so getView closes the info and
        // cart panels again when it rebinds a recycled row.
        View view;
        if (convertView == null) {
            // Inflated without a parent, and only when the ListView hands over no recycled row to
            // fill again.
            view = inflater.inflate(R.layout.listview_layout_gp, null);
        } else {
            view = convertView;
        }
        // All three typefaces are loaded from assets on every bind and captured by the listeners
        // and formatting code below.
        final Typeface lightFont = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Light.ttf");
        final Typeface boldFont = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Semibold.ttf");
        final Typeface iconFont = Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf");

        // Final alias of the row so the anonymous listeners can reach its context and window
        // token.
        final View contextView = view;
        final TextView customer, customerAdress, orderDatetime, orderDeliveryDatetime, orderSumToPay, name, infoButton, phoneButton, adress, start, end, sum, countdown, paymentType, editPaymentType, navigationButton, editOrderButton, geniusPayButton,
                ecButton, cashButton, paid, paidIcon, sended, sendedIcon, commentView, comment, externalCommentView, externalComment, addExternalCommentButton, internalCommentView, internalComment, doneButton, closeInfoButton, orderDetailsButton, cartView, statusView, cart, closeCartButton, summaryCommentText;
        final View line0, line1, line2, line4, line5;
        final EditText externalCommentEdit;
        // Views are looked up on each bind rather than cached, so each listener registered below
        // captures this row's views and this position.
        customer = (TextView) view.findViewById(R.id.customer);
        customerAdress = (TextView) view.findViewById(R.id.customerAdress);
        orderDatetime = (TextView) view.findViewById(R.id.orderDatetime);
        orderDeliveryDatetime = (TextView) view.findViewById(R.id.orderDeliveryDatetime);
        orderSumToPay = (TextView) view.findViewById(R.id.orderSumToPay);
        name = (TextView) view.findViewById(R.id.name);
        infoButton = (TextView) view.findViewById(R.id.infoButton);
        phoneButton = (TextView) view.findViewById(R.id.phoneButton);
        adress = (TextView) view.findViewById(R.id.adress);
        start = (TextView) view.findViewById(R.id.start);
        end = (TextView) view.findViewById(R.id.end);
        sum = (TextView) view.findViewById(R.id.sum);
        countdown = (TextView) view.findViewById(R.id.countdown);
        paymentType = (TextView) view.findViewById(R.id.paymentType);
        editPaymentType = (TextView) view.findViewById(R.id.editPaymentType);
        navigationButton = (TextView) view.findViewById(R.id.navigationButton);
        editOrderButton = (TextView) view.findViewById(R.id.editOrderButton);
        geniusPayButton = (TextView) view.findViewById(R.id.geniusPayButton);
        ecButton = (TextView) view.findViewById(R.id.ecButton);
        cashButton = (TextView) view.findViewById(R.id.cashButton);
        line0 = view.findViewById(R.id.line0);
        line1 = view.findViewById(R.id.line1);
        line2 = view.findViewById(R.id.line2);
        line4 = view.findViewById(R.id.line4);
        line5 = view.findViewById(R.id.line5);
        paid = (TextView) view.findViewById(R.id.paid);
        paidIcon = (TextView) view.findViewById(R.id.paidIcon);
        sended = (TextView) view.findViewById(R.id.sended);
        sendedIcon = (TextView) view.findViewById(R.id.sendedIcon);
        commentView = (TextView) view.findViewById(R.id.commentView);
        comment = (TextView) view.findViewById(R.id.comment);
        externalCommentView = (TextView) view.findViewById(R.id.externalCommentView);
        externalComment = (TextView) view.findViewById(R.id.externalComment);
        externalCommentEdit = (EditText) view.findViewById(R.id.externalCommentEdit);
        addExternalCommentButton = (TextView) view.findViewById(R.id.addExternalCommentButton);
        internalCommentView = (TextView) view.findViewById(R.id.internalCommentView);
        internalComment = (TextView) view.findViewById(R.id.internalComment);
        doneButton = (TextView) view.findViewById(R.id.doneButton);
        closeInfoButton = (TextView) view.findViewById(R.id.closeInfoButton);
        orderDetailsButton = (TextView) view.findViewById(R.id.orderDetailsButton);
        cartView = (TextView) view.findViewById(R.id.cartView);
        statusView = (TextView) view.findViewById(R.id.statusView);
        cart = (TextView) view.findViewById(R.id.cart);
        closeCartButton = (TextView) view.findViewById(R.id.closeCartButton);
        summaryCommentText = (TextView) view.findViewById(R.id.summaryCommentText);

        // Label texts are set in code on every bind instead of coming from the layout.
        name.setText("Name:");
        adress.setText("Adresse:");
        start.setText("Eingang:");
        end.setText("Ankunft:");
        sum.setText("Summe:");

        // The dial button is shown only when the "phone" setting is true; with no stored value it
        // defaults to false and the button is GONE.
        phoneButton.setVisibility(context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE).getBoolean("phone", false) == true ? View.VISIBLE : View.GONE);


        // collect the non-empty comments for the summary line, joined by " - "
        ArrayList<String> fulltextList = new ArrayList<String>();
        // Comments are gathered in the order external, internal, general; for example external
        // "Klingel defekt" and general "2. OG" join to "Klingel defekt - 2. OG".
        if (data.get(position).externalComment != null && !data.get(position).externalComment.equals("")) {
            fulltextList.add(data.get(position).externalComment);
            externalComment.setText("\"" + data.get(position).externalComment + "\"");
        }
        if (data.get(position).internalComment != null && !data.get(position).internalComment.equals("")) {
            fulltextList.add(data.get(position).internalComment);
        }
        if (data.get(position).comment != null && !data.get(position).comment.equals("")) {
            fulltextList.add(data.get(position).comment);
        }

        String commentSummary = TextUtils.join(" - ", fulltextList);
        // When no comment is non-empty the joined string is empty and the row shows a prompt to
        // add one instead.
        summaryCommentText.setText(!TextUtils.isEmpty(commentSummary) ? commentSummary : "Kommentar hinzufügen");


        /**
         *  Click listeners
         */

        // navigation: open the customer address in a maps app
        navigationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The geo URI with coordinates 0,0 and a q parameter asks a maps app to search for
                // the address; spaces become plus signs, so "Hauptstr 5" becomes
                // "geo:0,0?q=Hauptstr+5".
                Uri gmapIntentUri = Uri.parse("geo:0,0?q=" + data.get(position).customerAddressString.replace(" ", "+"));
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmapIntentUri);
                context.startActivity(mapIntent);
            }
        });

        // show order details
        orderDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cart text is taken from the order when the panel opens; "&nbsp;" is removed
                // without a space, so "2x&nbsp;Pizza" shows as "2xPizza".
                String ordersDetailString = data.get(position).orderItemStringForEShopWithNewline;
                cart.setText(ordersDetailString.replace("&nbsp;", ""));
                orderDetailsButton.setVisibility((View.GONE));
                line5.setVisibility((View.VISIBLE));
                cartView.setVisibility(View.VISIBLE);
                cart.setVisibility(View.VISIBLE);
                closeCartButton.setVisibility(View.VISIBLE);
            }
        });

        // hide order details
        closeCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderDetailsButton.setVisibility((View.VISIBLE));
                line5.setVisibility((View.GONE));
                cartView.setVisibility(View.GONE);
                cart.setVisibility(View.GONE);
                closeCartButton.setVisibility(View.GONE);
            }
        });
        // Tapping the cart header collapses the panel exactly like the close button; getView also
        // calls this listener to reset a recycled row, so it must be registered before that reset.
        cartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderDetailsButton.setVisibility((View.VISIBLE));
                line5.setVisibility((View.GONE));
                cartView.setVisibility(View.GONE);
                cart.setVisibility(View.GONE);
                closeCartButton.setVisibility(View.GONE);
            }
        });

        // call customer
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against a null entry in the list before reading its phone numbers.
                if (data.get(position) != null) {
                    String phoneNum = data.get(position).phoneNumbersString;
                    // ACTION_DIAL only opens the dialer with the number filled in; the driver
                    // still has to start the call.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNum, null));
                    context.startActivity(callIntent);
                }
            }
        });


        // Opens the status panel: hides the edit button and shows both separators, the paid and
        // sent lines with their icons, the done button and the panel header.
        final View.OnClickListener editOrderListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editOrderButton.setVisibility(View.GONE);
                line1.setVisibility(View.VISIBLE);
                line2.setVisibility(View.VISIBLE);
                paid.setVisibility(View.VISIBLE);
                paidIcon.setVisibility(View.VISIBLE);
                sended.setVisibility(View.VISIBLE);
                sendedIcon.setVisibility(View.VISIBLE);
                doneButton.setVisibility(View.VISIBLE);
                statusView.setVisibility(View.VISIBLE);
            }
        };
        editOrderButton.setOnClickListener(editOrderListener);

        // Reverses editOrderListener exactly, returning the row to the collapsed status view.
        final View.OnClickListener doneListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editOrderButton.setVisibility(View.VISIBLE);
                line1.setVisibility(View.GONE);
                line2.setVisibility(View.GONE);
                paid.setVisibility(View.GONE);
                paidIcon.setVisibility(View.GONE);
                sended.setVisibility(View.GONE);
                sendedIcon.setVisibility(View.GONE);
                doneButton.setVisibility(View.GONE);
                statusView.setVisibility(View.GONE);
            }
        };
        doneButton.setOnClickListener(doneListener);
        // Tapping the status header closes the panel with the same steps as the done button.
        statusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editOrderButton.setVisibility(View.VISIBLE);
                line1.setVisibility(View.GONE);
                line2.setVisibility(View.GONE);
                paid.setVisibility(View.GONE);
                paidIcon.setVisibility(View.GONE);
                sended.setVisibility(View.GONE);
                sendedIcon.setVisibility(View.GONE);
                doneButton.setVisibility(View.GONE);
                statusView.setVisibility(View.GONE);
            }
        });

        // Uploads the typed comment only if there is text, but always clears the field and hides
        // the keyboard.
        addExternalCommentButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (externalCommentEdit.getText().length() > 0) {
                    // The upload runs on its own thread and appends to order.externalComment only
                    // after the server answers.
                    uploadCustomerComment(data.get(position), externalCommentEdit.getText().toString(), v);
                }
                externalCommentEdit.setText("");
                hideKeyboardFrom(context, contextView);
                // This runs before the upload thread finishes, so it shows the comment as it stood
                // before the new one was appended; the appended text appears when the row is bound
                // again.
                externalComment.setText("\"" + data.get(position).externalComment + "\"");
            }
        });


        // Card-terminal payment: a paid order only gets a toast; otherwise a dialog asks whether
        // the external card reader was used, and "Nein" does nothing.
        final View.OnClickListener ecListener = new View.OnClickListener() {
            public void onClick(View v) {
                final Order order = data.get(position);
                if (order.isPaid) {
                    Toast.makeText(contextView.getContext(), "Diese Bestellung wurde bereits bezahlt", Toast.LENGTH_SHORT).show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(contextView.getContext());
                    builder.setMessage("Wurde die Bestellung mit dem externen EC-Kartenleser bezahlt?")
                            .setCancelable(true)
                            .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Confirming marks the order both paid and delivered and
                                    // records payment type 2 with its display name; these writes
                                    // go straight into the shared Order object.
                                    order.setOrderPaid();
                                    order.setOrderDelivered();
                                    order.paymentTypeName = "EC-Karte";
                                    order.paymentType = 2;
                                    // Each button flips its own visibility; since they were opened
                                    // together from the payment menu, one flip closes all three.
                                    geniusPayButton.setVisibility(geniusPayButton.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                                    ecButton.setVisibility(ecButton.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                                    cashButton.setVisibility(cashButton.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                                }
                            })
                            .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        };
        ecButton.setOnClickListener(ecListener);

        // In-app card payment: a paid order only gets a toast; otherwise the merchant id, secret
        // and mode must all be non-empty before checkout starts.
        final View.OnClickListener geniusPayListener = new View.OnClickListener() {
            public void onClick(View v) {
                final Order order = data.get(position);
                if (order.isPaid) {
                    Toast.makeText(contextView.getContext(), "Diese Bestellung wurde bereits bezahlt", Toast.LENGTH_SHORT).show();
                } else {
                    // check payworks credentials
                    String payworksMerchantId = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE).getString("payworksMerchantId", "");
                    String payworksMerchantSecret = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE).getString("payworksMerchantSecret", "");
                    String payworksMode = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE).getString("payworksMode", "");

                    if (TextUtils.isEmpty(payworksMerchantId) || TextUtils.isEmpty(payworksMerchantSecret) || TextUtils.isEmpty(payworksMode)) {
                        Toast.makeText(contextView.getContext(), "Payworks Anmeldedaten nicht vorhanden", Toast.LENGTH_LONG).show();
                    } else {
                        Intent checkoutIntent = new Intent(contextView.getContext(), CheckoutActivity.class);
                        // The order is handed to the checkout screen through the CurrentOrder
                        // singleton instead of intent extras, so it has to be set before
                        // startActivity.
                        CurrentOrder.getInstance().currentOrder = order;

                        // The payment menu is closed before the checkout screen opens, with the
                        // same three flips used by the other payment buttons.
                        geniusPayButton.setVisibility(geniusPayButton.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                        ecButton.setVisibility(ecButton.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                        cashButton.setVisibility(cashButton.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

                        ((Activity) context).startActivity(checkoutIntent);
                    }
                }
            }
        };
        geniusPayButton.setOnClickListener(geniusPayListener);

        // Cash payment: same flow as the card-terminal button, but confirming records payment type
        // 1 named "Barzahlung".
        final View.OnClickListener cashListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Order order = data.get(position);
                if (order.isPaid) {
                    Toast.makeText(contextView.getContext(), "Diese Bestellung wurde bereits bezahlt", Toast.LENGTH_SHORT).show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(contextView.getContext());
                    builder.setMessage("Wurde die Bestellung bar bezahlt?")
                            .setCancelable(true)
                            .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    order.setOrderPaid();
                                    order.setOrderDelivered();
                                    order.paymentTypeName = "Barzahlung";
                                    order.paymentType = 1;
                                    geniusPayButton.setVisibility(geniusPayButton.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                                    ecButton.setVisibility(ecButton.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                                    cashButton.setVisibility(cashButton.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                                }
                            })
                            .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        };
        cashButton.setOnClickListener(cashListener);

        // The icon next to the payment name opens or closes the three payment buttons, unless the
        // order is paid or is an invoice order (type 13) already delivered.
        editPaymentType.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Order order = data.get(position);
                // The same test decides the checked icon further down, so the menu stays locked
                // exactly when the row shows as finished.
                if (order.isPaid || (order.isDelivered && data.get(position).paymentType == 13)) {
                    return;
                } else {
                    geniusPayButton.setVisibility(geniusPayButton.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    ecButton.setVisibility(ecButton.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    cashButton.setVisibility(cashButton.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            }
        });

        // Tapping the payment name acts on the order's current payment type; a paid order skips
        // the switch and only offers to confirm delivery.
        paymentType.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Order order = data.get(position);
                if (order.isPaid) {
                    // Paid and delivered leaves nothing to confirm, so only a toast appears.
                    if (order.isDelivered) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(contextView.getContext(), "Diese Bestellung wurde bereits ausgeliefert", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        // Paid but not yet delivered: "Ja" marks the order delivered without
                        // touching its payment fields.
                        AlertDialog.Builder builder = new AlertDialog.Builder(contextView.getContext());
                        builder.setMessage("Wurde die Bestellung ausgeliefert?")
                                .setCancelable(true)
                                .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        order.setOrderDelivered();
                                    }
                                })
                                .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                } else {
                    // Each known code repeats the flow of its own button: 1 cash, 2 card terminal,
                    // 13 invoice, 30 in-app checkout; any other code ignores the tap.
                    switch (order.paymentType) {
                        case 1:
                            if (order.isPaid) {
                                Toast.makeText(contextView.getContext(), "Diese Bestellung wurde bereits bezahlt", Toast.LENGTH_SHORT).show();
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(contextView.getContext());
                                // Same cash confirmation as cashListener, but it leaves the
                                // payment buttons' visibility unchanged.
                                builder.setMessage("Wurde die Bestellung bar bezahlt?")
                                        .setCancelable(true)
                                        .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                order.setOrderPaid();
                                                order.setOrderDelivered();
                                                order.paymentTypeName = "Barzahlung";
                                                order.paymentType = 1;
                                            }
                                        })
                                        .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                            break;
                        case 2:
                            if (order.isPaid) {
                                Toast.makeText(contextView.getContext(), "Diese Bestellung wurde bereits bezahlt", Toast.LENGTH_SHORT).show();
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(contextView.getContext());
                                // Same card-terminal confirmation as ecListener, again without
                                // toggling the payment buttons.
                                builder.setMessage("Wurde die Bestellung mit dem externen EC-Kartenleser bezahlt?")
                                        .setCancelable(true)
                                        .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                order.setOrderPaid();
                                                order.setOrderDelivered();
                                                order.paymentTypeName = "EC-Karte";
                                                order.paymentType = 2;
                                            }
                                        })
                                        .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                            break;
                        // Invoice orders are never marked paid here, only delivered; the status
                        // code below treats a delivered type-13 order as complete.
                        case 13:
                            if (order.isDelivered) {
                                Toast.makeText(contextView.getContext(), "Diese Bestellung wurde bereits ausgeliefert", Toast.LENGTH_SHORT).show();
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(contextView.getContext());
                                // Confirming delivery keeps the order on type 13 and sets the
                                // display name "Rechnung".
                                builder.setMessage("Wurde die Bestellung erfolgreich ausgeliefert?")
                                        .setCancelable(true)
                                        .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                order.setOrderDelivered();
                                                order.paymentTypeName = "Rechnung";
                                                order.paymentType = 13;
                                            }
                                        })
                                        .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                            break;
                        // Type 30 runs the same credential check and CurrentOrder handover as
                        // geniusPayListener, without closing the payment buttons.
                        case 30:
                            if (order.isPaid) {
                                Toast.makeText(contextView.getContext(), "Diese Bestellung wurde bereits bezahlt", Toast.LENGTH_SHORT).show();
                            } else {
                                // check payworks credentials
                                SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
                                String payworksMerchantId = settings.getString("payworksMerchantId", "");
                                String payworksMerchantSecret = settings.getString("payworksMerchantSecret", "");
                                String payworksMode = settings.getString("payworksMode", "");

                                if (TextUtils.isEmpty(payworksMerchantId) || TextUtils.isEmpty(payworksMerchantSecret) || TextUtils.isEmpty(payworksMode)) {
                                    Toast.makeText(contextView.getContext(), "Payworks Anmeldedaten nicht vorhanden", Toast.LENGTH_LONG).show();
                                } else {
                                    Intent checkoutIntent = new Intent(contextView.getContext(), CheckoutActivity.class);
                                    CurrentOrder.getInstance().currentOrder = order;
                                    ((Activity) context).startActivity(checkoutIntent);
                                }
                            }
                            break;
                        default:
                            break;
                    }

                }
            }
        });

        // Opens the info panel: swaps the info button and comment summary for the close button and
        // flips the comment input, add button and separator.
        final View.OnClickListener showInfoListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoButton.setVisibility(View.GONE);
                summaryCommentText.setVisibility(View.GONE);
                closeInfoButton.setVisibility(View.VISIBLE);
                // These visibilities are flipped rather than set, so they depend on the row
                // starting collapsed; getView's reset of recycled rows keeps that true.
                externalCommentView.setVisibility(externalCommentView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                externalCommentEdit.setVisibility(externalCommentEdit.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                addExternalCommentButton.setVisibility(addExternalCommentButton.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                line0.setVisibility(line0.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                // The external and internal comment views are shown only when their text is
                // non-empty and forced GONE otherwise, so an empty comment never leaves a blank
                // block.
                if (data.get(position).externalComment != null && !data.get(position).externalComment.equals("")) {
                    externalComment.setVisibility(externalComment.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                } else {
                    externalComment.setVisibility(View.GONE);
                }
                if (data.get(position).internalComment != null && !data.get(position).internalComment.equals("")) {
                    internalComment.setText("\"" + data.get(position).internalComment + "\"");
                    line4.setVisibility(line4.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    internalCommentView.setVisibility(internalCommentView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    internalComment.setVisibility(internalComment.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                } else {
                    line4.setVisibility(View.GONE);
                    internalCommentView.setVisibility(View.GONE);
                    internalComment.setVisibility(View.GONE);
                }
                // The general comment is set and shown outright, not flipped, whenever it is
                // non-empty.
                if (data.get(position).comment != null && !data.get(position).comment.equals("")) {
                    comment.setText("\"" + data.get(position).comment + "\"");
                    comment.setVisibility(View.VISIBLE);
                    commentView.setVisibility(View.VISIBLE);
                } else {
                    comment.setVisibility(View.GONE);
                    commentView.setVisibility(View.GONE);
                }
            }
        };
        infoButton.setOnClickListener(showInfoListener);

        // Returns every info-panel view to its collapsed state by setting, not flipping, so
        // calling it twice does no harm.
        final View.OnClickListener hideInfoListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoButton.setVisibility(View.VISIBLE);
                summaryCommentText.setVisibility(View.VISIBLE);
                closeInfoButton.setVisibility(View.GONE);
                externalCommentView.setVisibility(View.GONE);
                externalCommentEdit.setVisibility(View.GONE);
                externalComment.setVisibility(View.GONE);
                addExternalCommentButton.setVisibility(View.GONE);
                internalCommentView.setVisibility(View.GONE);
                internalComment.setVisibility(View.GONE);
                commentView.setVisibility(View.GONE);
                comment.setVisibility(View.GONE);
                line4.setVisibility(View.GONE);
                line0.setVisibility(View.GONE);
            }
        };
        closeInfoButton.setOnClickListener(hideInfoListener);
        // Both resets reuse the listeners defined above, so those listeners must be registered
        // before this block runs.
        if (convertView != null) {
            hideInfoListener.onClick(closeInfoButton);
            cartView.callOnClick();
        }


        // The name is underlined to mark it as tappable; its listener above acts on the order's
        // payment type.
        paymentType.setText(data.get(position).paymentTypeName);
        paymentType.setPaintFlags(paymentType.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Payment status
        restoreLayoutText(editPaymentType, paidIcon, paid, sendedIcon, sended);
        // A row counts as finished when the order is paid or is a delivered invoice order; for
        // example type 13, delivered and unpaid shows "LIEFERUNG ABGESCHLOSSEN" instead of
        // "BEZAHLUNG ABGESCHLOSSEN".
        if (data.get(position).isPaid || (data.get(position).isDelivered && data.get(position).paymentType == 13)) {
            String icon = context.getResources().getString(R.string.fa_icon_checked);
            editPaymentType.setText(icon);
            editPaymentType.setTextColor(context.getResources().getColor(R.color.checked));
            paidIcon.setText(icon);
            paidIcon.setTextColor(context.getResources().getColor(R.color.checked));
            String text = "BEZAHLUNG ABGESCHLOSSEN";
            if (data.get(position).isDelivered && data.get(position).paymentType == 13) {
                text = "LIEFERUNG ABGESCHLOSSEN";
            }
            paid.setText(text);
            // INVISIBLE rather than GONE keeps the countdown's space in the layout, so the row
            // does not shift when an order is finished.
            countdown.setVisibility(View.INVISIBLE);
        } else {
            countdown.setVisibility(View.VISIBLE);
        }

        // Payment sent to server
        if (data.get(position).isPaidSended) {
            String icon = context.getResources().getString(R.string.fa_icon_checked);
            sendedIcon.setText(icon);
            sended.setText("DATEN ÜBERMITTELT");
            sendedIcon.setTextColor(context.getResources().getColor(R.color.checked));

        }

        // Names and addresses come from the Order's own formatting methods and are shown
        // upper-cased.
        customer.setText(data.get(position).getCustomerFullname().toUpperCase());
        customerAdress.setText(data.get(position).getCustomerAddress().toUpperCase());

        // Pattern "kk" counts hours 1 to 24, so a time fifteen minutes after midnight formats as
        // "24:15", not "00:15".
        SimpleDateFormat timeFormat = new SimpleDateFormat("kk:mm");
        // The formatter is given the device's current default time zone, so times display in local
        // clock time.
        TimeZone tz = Calendar.getInstance().getTimeZone();
        timeFormat.setTimeZone(tz);

        String orderTime = "";
        Long timeNow = Calendar.getInstance().getTime().getTime();
        Long orderDeliveryTime = 0L;
        //check if requested delivery time is zero
        if (data.get(position).requestedDeliveryTime == 0) {
            orderTime = timeFormat.format(new Date(data.get(position).orderDatetime));
            orderDeliveryDatetime.setText(timeFormat.format(new Date(data.get(position).calculatedTimeAtCustomer)));
            orderDeliveryDatetime.setTypeface(lightFont);
            orderDeliveryTime = new Date(data.get(position).calculatedTimeAtCustomer).getTime();
        } else {
            orderTime = timeFormat.format(new Date(data.get(position).orderDatetime));
            orderDeliveryDatetime.setText(timeFormat.format(new Date(data.get(position).requestedDeliveryTime)));
            orderDeliveryDatetime.setTextColor(context.getResources().getColor(R.color.foodgenius_red));
            orderDeliveryDatetime.setTypeface(boldFont);
            orderDeliveryTime = new Date(data.get(position).requestedDeliveryTime).getTime();
        }


        orderDatetime.setText(orderTime);

        // Negative or zero means the target time has passed; integer division drops partial
        // minutes, so 90 seconds left shows "noch 1 min." and 150 seconds late shows "2 min. zu
        // spät".
        Long timeDifference = orderDeliveryTime - timeNow;
        if (timeDifference <= 0) {
            // Dividing by a negative minute length turns a late difference into a positive count;
            // a difference of exactly zero shows "0 min. zu spät".
            countdown.setText((timeDifference / (-1000 * 60)) + " min. zu spät");
            countdown.setTextColor(context.getResources().getColor(R.color.foodgenius_red));
        } else {
            countdown.setText("noch " + (timeDifference / (1000 * 60)) + " min.");
        }


        // The amount text comes ready-formatted from the Order.
        orderSumToPay.setText(data.get(position).getSumToPayString());

        // Fonts are applied after all texts are set; icon views get the icon font so their glyph
        // strings render as symbols.
        orderDatetime.setTypeface(lightFont);
        orderSumToPay.setTypeface(boldFont);
        customer.setTypeface(boldFont);
        name.setTypeface(lightFont);
        adress.setTypeface(lightFont);
        start.setTypeface(lightFont);
        end.setTypeface(lightFont);
        sum.setTypeface(lightFont);
        countdown.setTypeface(lightFont);
        commentView.setTypeface(lightFont);
        comment.setTypeface(boldFont);
        paid.setTypeface(boldFont);
        sended.setTypeface(boldFont);
        paidIcon.setTypeface(iconFont);
        sendedIcon.setTypeface(iconFont);
        navigationButton.setTypeface(iconFont);
        editPaymentType.setTypeface(iconFont);
        geniusPayButton.setTypeface(boldFont);
        ecButton.setTypeface(boldFont);
        cashButton.setTypeface(boldFont);
        infoButton.setTypeface(iconFont);
        phoneButton.setTypeface(iconFont);
        addExternalCommentButton.setTypeface(iconFont);
        externalCommentView.setTypeface(lightFont);
        externalComment.setTypeface(boldFont);
        externalCommentEdit.setTypeface(lightFont);
        internalCommentView.setTypeface(lightFont);
        internalComment.setTypeface(boldFont);
        cartView.setTypeface(boldFont);
        cart.setTypeface(lightFont);
        closeCartButton.setTypeface(iconFont);
        closeInfoButton.setTypeface(iconFont);
        doneButton.setTypeface(iconFont);
        statusView.setTypeface(boldFont);
        summaryCommentText.setTypeface(boldFont);

        return view;
    }

    /**
     * Puts back the text and colour that each view had when its row was first bound, so a
     * recycled row starts from the layout's state again.
     */
    private static void restoreLayoutText(TextView... views) {
        for (TextView v : views) {
            if (v.getTag() instanceof Object[]) {
                Object[] defaults = (Object[]) v.getTag();
                v.setText((CharSequence) defaults[0]);
                v.setTextColor((ColorStateList) defaults[1]);
            } else {
                // A fresh row stores its layout text and colour list, for example "OFFEN" in grey,
                // and later binds put exactly these back.
                v.setTag(new Object[]{v.getText(), v.getTextColors()});
            }
        }
    }

    /**
     * Hides the soft keyboard for the window that the given view belongs to; flag 0 requests no
     * special hide behaviour.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Switches to the orders of the current driven tour and redraws; with no tour set the old list
     * and rows stay as they are.
     */
    public void updateOrders() {
        if (CurrentDrivenTour.getInstance().getCurrentDrivenTour() != null) {
            this.data = CurrentDrivenTour.getInstance().getCurrentDrivenTour().orders;
            this.notifyDataSetChanged();
        }
    }

    /**
     * Posts the comment on a new thread so the network call stays off the UI thread; each result
     * toast is posted back with runOnUiThread because toasts need the main thread.
     */
    private void uploadCustomerComment(final Order order, final String comment, final View v) {
        Thread uploadThread = new Thread(new Runnable() {
            public void run() {
                // add device id to url
                String deviceId = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE).getString("deviceId", "");
                URL url;
                try {
                    // The device id from the settings is appended as given as the only query
                    // parameter.
                    url = new URL("https://msg.orders.example/message/?deviceId=" + deviceId);
                    HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
                    urlConn.setDoOutput(true);
                    urlConn.setDoInput(true);
                    urlConn.setRequestProperty("Content-Type", "application/json");
                    urlConn.setRequestMethod("POST");
                    // The payload is a JSON object encoded as a string inside the outer object,
                    // e.g.
                    // {"message":"changeOrderComment","payload":"{\"ordersId\":...,\"comment\":\"...\"}"}.
                    JSONObject requestBody = new JSONObject();
                    JSONObject payloadData = new JSONObject();
                    payloadData.put("ordersId", order.ordersId);
                    payloadData.put("comment", comment);
                    requestBody.put("message", "changeOrderComment");
                    requestBody.put("payload", payloadData.toString());
                    OutputStreamWriter wr = new OutputStreamWriter(urlConn.getOutputStream());
                    wr.write(requestBody.toString());
                    wr.flush();
                    // Reading the response code finishes the request and blocks this thread until
                    // the server replies.
                    int responseCode = urlConn.getResponseCode();
                    // Only HTTP 201 counts as success; any other code, and any exception, shows
                    // the same retry toast and leaves the order unchanged.
                    if (responseCode == HttpURLConnection.HTTP_CREATED) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(v.getContext(), "Kommentar erfolgreich hochgeladen", Toast.LENGTH_SHORT).show();
                            }
                        });
                        // A new comment is appended after a slash; existing "A" plus "B" becomes
                        // "A/B", and an empty or null comment is replaced outright.
                        if (order.externalComment != null && !order.externalComment.isEmpty()) {
                            order.externalComment = order.externalComment + "/" + comment;
                        } else {
                            order.externalComment = comment;
                        }
                    } else {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(v.getContext(), "Fehler beim Hochladen des Kommentar. Erneut versuchen.", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(v.getContext(), "Fehler beim Hochladen des Kommentar. Erneut versuchen.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        uploadThread.start();
    }
}
