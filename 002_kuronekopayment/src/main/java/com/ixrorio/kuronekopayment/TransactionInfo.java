/*
 * Carries one purchase through its flow. Sequence number, product and listener are fixed at
 * construction, while the store price, currency code and verified purchase are attached later by
 * setters.
 */
package com.ixrorio.kuronekopayment;

final class TransactionInfo {
	private String seqNo;
	private Product product;
	private PurchaseListener listener;
	/**
	 * These start as "" so the getters return empty strings until setPrice runs.
	 */
	private String price = "", currencyCode = "";

	/**
	 * Null until setPurchasedVP is called.
	 */
	private BillingSecurity.VerifiedPurchase purchasedVP;

	public TransactionInfo(String seqNo, Product product, PurchaseListener listener) {
		this.seqNo = seqNo;
		this.product = product;
		this.listener = listener;
	}

	public String getSeqNo() {
		return seqNo;
	}

	public Product getProduct() {
		return product;
	}

	/** The store's price and currency for the product, "" where none was looked up. */
	public void setPrice(String price, String currencyCode) {
		this.price = price;
		this.currencyCode = currencyCode;
	}

	public String getPrice() {
		return price;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public PurchaseListener getListener() {
		return listener;
	}
	
	public void setPurchasedVP(BillingSecurity.VerifiedPurchase vp){
		this.purchasedVP = vp;
	}

	public BillingSecurity.VerifiedPurchase getPurchasedVP(){
		return this.purchasedVP;
	}
}
