package com.ixrorio.kuronekopayment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Billing 시 이루어지는 영수증 처리 기능을 제공한다.
 * 
 */
public class BillingSecurity {
	private static final String TAG = "BillingSecurity";

	public enum PurchaseState {
		// Responses to requests for purchase information
		PURCHASED, CANCELED, REFUNDED;

		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length)
				return CANCELED;
			return values[index];
		}
	}

	/**
	 * 임시로 저장하는 영수증 정보이다.
	 * 
	 */
	public static class VerifiedPurchase {
		public PurchaseState purchaseState;
		public String purchaseToken;
		public String productId;
		public String orderId;
		public long purchaseTime;
		public String developerPayload;
		public String packageName;
		/** The transaction's seqno and store price, set when the purchase is reported. */
		public String paymentSeq = "", price = "";

		public VerifiedPurchase(PurchaseState state, String token, String productId,
				String orderId, long purchaseTime, String developerPayload, String packageName) {
			this.purchaseState = state;
			this.purchaseToken = token;
			this.productId = productId;
			this.orderId = orderId;
			this.purchaseTime = purchaseTime;
			this.developerPayload = developerPayload;
			this.packageName = packageName;
		}
	}

	/**
	 * 구매정보 JSON을 파싱하여 영수증 정보로 반환한다. 서명 검증은 하지 않는다.
	 * 
	 * @param signedData
	 * @return 파싱 실패 시 null
	 */
	static VerifiedPurchase verifyPurchase(String signedData) {
		VerifiedPurchase purchase = null;
		try {
			JSONObject jObject = new JSONObject(signedData);
			String orderId = jObject.optString("orderId");
			String packageName = jObject.optString("packageName");
			String productId = jObject.optString("productId");
			long purchaseTime = jObject.optLong("purchaseTime");
			int response = jObject.optInt("purchaseState");
			PurchaseState purchaseState = PurchaseState.valueOf(response);
			String developerPayload = jObject.optString("developerPayload");
			String purchaseToken = jObject.optString("token", jObject.optString("purchaseToken"));

			purchase = new VerifiedPurchase(purchaseState, purchaseToken, productId, orderId,
					purchaseTime, developerPayload, packageName);
		} catch (JSONException e) {
			KPayLog.e(TAG, "JSON exception: ", e);
			return null;
		}
		return purchase;
	}
}
