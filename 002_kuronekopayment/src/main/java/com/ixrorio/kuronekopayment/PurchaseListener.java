package com.ixrorio.kuronekopayment;

/** Hears the end of a purchase or restore: the transaction id and its result. */
public interface PurchaseListener {
	void onPurchase(String transactionId, PaymentResult result);
}
