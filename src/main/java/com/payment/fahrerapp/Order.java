/*
 * Models one customer order read from JSON through Gson annotations, plus local state: payment,
 * delivery and payment-reported flags and a distance text. The getters format parts of the order
 * for display. The three set methods only ever change a flag to true, so this class never turns
 * one back to false. Most fields are public and may also be changed directly by callers.
 */
package com.payment.fahrerapp;

import com.google.gson.annotations.SerializedName;

import java.text.NumberFormat;

/**
 * Einzelne Bestellung
 */

public class Order {
    @SerializedName("ordersId")
    public int ordersId;
    @SerializedName("customerStringLong")
    public  String customerStringLong;
    @SerializedName("phoneNumbersString")
    public String phoneNumbersString;
    @SerializedName("customerAddressString")
    public  String customerAddressString;

    @SerializedName("orderNumberEoN")
    public String orderNumberEoN;

    @SerializedName("orderItemStringForEShopWithNewline")
    public String orderItemStringForEShopWithNewline;

    public  String TX_CODE;
    @SerializedName("sumToPay")
    public double sumToPay;

    @SerializedName("requestedDeliveryTime")
    public long requestedDeliveryTime;

    @SerializedName("orderDatetime")
    public long orderDatetime;

    @SerializedName("calculatedTimeAtCustomer")
    public long calculatedTimeAtCustomer;

    @SerializedName("comment")
    public String comment = "";

    @SerializedName("externalComment")
    public String externalComment = "";

    @SerializedName("internalComment")
    public String internalComment = "";

    @SerializedName("paymentType")
    public Integer paymentType = 0;

    @SerializedName("tip")
    public String tip;

    @SerializedName("paymentTypeName")
    public String paymentTypeName;

    @SerializedName("email")
    public String email;

    /**
     * Placeholder text shown until a caller assigns a real distance.
     */
    public String distance = "...";
    @SerializedName("isPaid")
    public boolean isPaid = false;
    @SerializedName("isPaidSended")
    public boolean isPaidSended = false;
    @SerializedName("isDelivered")
    public boolean isDelivered = false;

    /**
     * The constructor sets neither tip, TX_CODE, distance nor isPaidSended, so these keep their
     * defaults: null, null, "..." and false.
     */
    public Order(int _odersId, double _sumToPay, String _customerStringLong, String _phoneNumbersString, String _customerAddressString, String _orderNumberEoN, String _orderItemStringForEShopWithNewline, long _requestedDeliveryTime,long _orderDatetime,long _calculatedTimeAtCustomer,String _comment, String _externaComment,String _internalComment, Integer _paymentType,boolean _isPaid, boolean _isDelivered,String _paymentTypeName, String email) {
        this.ordersId = _odersId;
        this.sumToPay = _sumToPay;
        this.customerStringLong = _customerStringLong;
        this.phoneNumbersString = _phoneNumbersString;
        this.customerAddressString = _customerAddressString;
        this.orderNumberEoN = _orderNumberEoN;
        this.orderItemStringForEShopWithNewline = _orderItemStringForEShopWithNewline;
        this.requestedDeliveryTime = _requestedDeliveryTime;
        this.orderDatetime = _orderDatetime;
        this.calculatedTimeAtCustomer = _calculatedTimeAtCustomer;
        this.comment = _comment;
        this.paymentType = _paymentType;
        this.isPaid = _isPaid;
        this.isDelivered = _isDelivered;
        this.paymentTypeName = _paymentTypeName;
        this.externalComment = _externaComment;
        this.internalComment = _internalComment;
        this.email = email;
    }

    @Override
    public String toString() {
        // The sum is appended as a raw double, for example 12.5 becomes "12.5 €" on the second
        // line, not a locale-formatted amount.
        return customerStringLong + "\n"+ sumToPay +" €";
    }

    public String getCustomerStringLong() {
        return customerStringLong;
    }

    public String getCustomerFullname(){
        // Keeps only the text before the first comma, trimmed. For example, "X Y , Z 1" gives "X
        // Y". With no comma the whole string is returned trimmed, and a null customerStringLong
        // throws NullPointerException.
        String[] splittedString  = customerStringLong.split(",");

         return splittedString[0].trim();
    }

    public String getCustomerAddress(){
        // Trimmed on every call. A null address throws NullPointerException.
        return this.customerAddressString.trim();
    }

    public String getPhoneNumberString(){
        return this.phoneNumbersString;
    }

    public String getSumToPayString(){
        // Uses the device's default locale for the currency symbol and separators. For example,
        // 12.5 gives "12,50 €" under a German locale.
        NumberFormat formatter = NumberFormat.getCurrencyInstance();
        String moneyString = formatter.format(this.sumToPay);
        return moneyString;
    }

    public String getOrderComment(){
        return this.comment;
    }

    public void setOrderPaid(){
        this.isPaid = true;
    }

    public void setOrderDelivered(){
        this.isDelivered = true;
    }

    /**
     * Marks that the paid state has been reported. It is independent of isPaid, which setOrderPaid
     * sets.
     */
    public void setOrderIsPaidSended(){
        this.isPaidSended = true;
    }

}
