/*
 * Carries the outcome of a payment: a fixed level plus optional details that package code fills in
 * through the setters. The details are the verified purchase, the game server's response text, an
 * error message, a currency code and a forwarded request text. Public callers can only read them.
 * Currency code and forward text start as empty strings and change only through the two-argument
 * setVerifiedPurchase.
 */
package com.ixrorio.kuronekopayment;

public class PaymentResult {
	
	public static enum Level {
		
		RESULT_OK,
		
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR,
		
		// KuronekoPayment 내부에서 예외적으로 발생한 케이스
		REMOTE_EXCEPTION,
		BILLING_UNSUPPORTED,			// 해당기기에서 In-App Billing을 지원하지 않음
		GET_TRANSACTION_ID_ERROR,		// 결제승인 요청에 대한 응답에서 에러가 발생함
		SIGNATURE_VERIFICATION_ERROR,
		DELIVER_ITEM_ERROR,				// 아이템 지급 요청에 대한 응답에서 에러가 발생
		NO_RESTORABLE_ITEMS;			// 復旧するトランザクションがない

		// 범위를 벗어난 index는 RESULT_ERROR
		public static Level valueOf(int what) {
			// Indexes follow declaration order, so RESULT_OK is 0 and RESULT_ERROR is 6. The 13
			// constants make 12 valid, giving NO_RESTORABLE_ITEMS, while -1 or 13 give
			// RESULT_ERROR. Inserting a constant shifts every later index.
			Level[] lvls = Level.values();
			if (what < 0 || lvls.length <= what) return RESULT_ERROR;
			else return lvls[what];
		}
	};
	
	private final Level level;
	private BillingSecurity.VerifiedPurchase vPurchase;
	private String gsResponseContent;
	private KuronekoErrorMessage errorMessage;
	private String currencyCode = "", forwardTrx = "";
	
	public PaymentResult(Level level) {
		this.level = level;
	}
	
	public Level getLevel() {
		return level;
	}
	
	void setVerifiedPurchase(BillingSecurity.VerifiedPurchase vPurchase) {
		this.vPurchase = vPurchase;
	}
	
	/** The purchase with its transaction's seqno, store price and currency and game-server request. */
	void setVerifiedPurchase(BillingSecurity.VerifiedPurchase vPurchase, TransactionInfo tranxInfo) {
		// Writes the seqno and price into the passed purchase object itself, so the caller's
		// instance changes too. tranxInfo and its product must be non-null.
		vPurchase.paymentSeq = tranxInfo.getSeqNo();
		vPurchase.price = tranxInfo.getPrice();
		currencyCode = tranxInfo.getCurrencyCode();
		forwardTrx = tranxInfo.getProduct().getReqDecriptionToGameServer();
		setVerifiedPurchase(vPurchase);
	}
	
	public BillingSecurity.VerifiedPurchase getVerifiedPurchase() {
		return vPurchase;
	}
	
	void setGameServerResponseContent(String json) {
		this.gsResponseContent = json;
	}
	
	public String getGameServerResponseContent() {
		return gsResponseContent;
	}
	
	void setErrorMessage(KuronekoErrorMessage errMsg) {
		errorMessage = errMsg;
	}
	
	public KuronekoErrorMessage getErrorMessage() {
		return errorMessage;
	}
	
	public String getCurrencyCode() {
		return currencyCode;
	}
	
	public String getForwardTrx() {
		return forwardTrx;
	}
	
	public String getDeveloperPayload() {
		// An empty string, not null, when no purchase has been set.
		return vPurchase != null ? vPurchase.developerPayload : "";
	}
}
