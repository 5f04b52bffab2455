package com.ixrorio.kuronekopayment;

/**
 * Ties a sequence number to its product and listener for one purchase.
 */
final class TransactionInfo {
	private String seqNo;
	private Product product;
	private PurchaseListener listener;

	/**
	 * Stays null until setPurchasedVP is called.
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
