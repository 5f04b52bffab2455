/*
 * Packs a sequence number and a payload into one "seqNo,payload" string, and splits it back into
 * the text before and after the first comma.
 */
package com.ixrorio.kuronekopayment;

/**
 * developer payload 관련 내부 유틸 기능.
 * 
 */
class BillingServiceUtils {

	/** log tag */
	private static String TAG = "BillingServiceUtils";

	static String composeDevPayload(String seqNo, String payload) {
		if (payload == null || "".equals(payload.trim())) {
			// A blank payload still leaves a comma and a space, so "12" becomes "12, " and
			// getPayload then returns " ".
			return seqNo + ", ";
		}
		return seqNo + "," + payload;
	}

	static String getSeqNoFromDevPayload(String composedDevPayload) {
		String seqNo = "";

		if (composedDevPayload == null || "".equals(composedDevPayload.trim())) {
			return seqNo;
		}

		String[] units = composedDevPayload.split(",");
		if (units != null && units.length > 0) {
			seqNo = units[0];
		}

		return seqNo;
	}

	static String getPayload(String composedDevPayload) {
		String payload = "";

		if (composedDevPayload == null || "".equals(composedDevPayload.trim())) {
			return payload;
		}

		int index = composedDevPayload.indexOf(",");
		// With no comma, or a comma at index 0, this returns "".
		if (index > 0) {
			payload = composedDevPayload.substring(index + 1);
		}

		return payload;
	}
}
