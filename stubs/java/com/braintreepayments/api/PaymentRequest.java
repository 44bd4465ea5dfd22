/*
 * Each setter stores its value and returns this; getIntent copies all four as plain string extras,
 * which a test reads directly.
 */
package com.braintreepayments.api;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Braintree's drop-in PaymentRequest (the drop-in isn't served). Its intent names the
 * drop-in's payment screen, which this app doesn't hold: no one answers it, so nothing is ever
 * paid unless a test delivers a result itself.
 */
public class PaymentRequest {
    public static final String EXTRA_CLIENT_TOKEN = "com.braintreepayments.api.dropin.EXTRA_CLIENT_TOKEN";
    public static final String EXTRA_AMOUNT = "com.braintreepayments.api.dropin.EXTRA_AMOUNT";
    public static final String EXTRA_CURRENCY = "com.braintreepayments.api.dropin.EXTRA_CURRENCY";
    public static final String EXTRA_SUBMIT_BUTTON_TEXT = "com.braintreepayments.api.dropin.EXTRA_SUBMIT_BUTTON_TEXT";

    private String clientToken;
    private String amount;
    private String currencyCode;
    private String submitButtonText;

    public PaymentRequest clientToken(String clientToken) {
        this.clientToken = clientToken;
        return this;
    }

    public PaymentRequest amount(String amount) {
        this.amount = amount;
        return this;
    }

    public PaymentRequest currencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
        return this;
    }

    public PaymentRequest submitButtonText(String submitButtonText) {
        this.submitButtonText = submitButtonText;
        return this;
    }

    public Intent getIntent(Context context) {
        return new Intent()
                .setClassName(context, "com.braintreepayments.api.BraintreePaymentActivity")
                .putExtra(EXTRA_CLIENT_TOKEN, clientToken)
                .putExtra(EXTRA_AMOUNT, amount)
                .putExtra(EXTRA_CURRENCY, currencyCode)
                .putExtra(EXTRA_SUBMIT_BUTTON_TEXT, submitButtonText);
    }
}
