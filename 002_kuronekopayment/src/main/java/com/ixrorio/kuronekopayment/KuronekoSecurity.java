package com.ixrorio.kuronekopayment;

import com.ixrorio.kuronekopayment.util.Base64;

/** Builds the X-KPAuth header value that identifies the member to the payment server. */
class KuronekoSecurity {

	static String getEncodedUserId(String userId) {
		if (userId == null) return "";
		return Base64.encode(userId.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}
}
