package com.ixrorio.kuronekopayment;

/** Currencies whose store prices the library reads. */
public enum KuronekoCurrency {
	JPY("JPY");

	private final String code;

	KuronekoCurrency(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
