/*
 * Describes a purchasable item built through the nested Builder. The id is fixed when the builder
 * is created, while payload, managed flag and game-server description are optional, and the flag
 * defaults to true. All fields are final, so a built Product cannot change. check enforces byte
 * limits in Shift_JIS but is not run by build, so callers must call it themselves.
 */
package com.ixrorio.kuronekopayment;

import java.io.UnsupportedEncodingException;

public class Product {
	
	private static final String SHIFT_JIS = "Shift_JIS";
	private final String id,
						 payload,
						 reqDecriptionToGameServer;
	private final boolean isManaged;
	
	private Product(Builder b) {
		id = b.id;
		payload = b.payload;
		isManaged = b.isManaged;
		reqDecriptionToGameServer = b.reqDecriptionToGameServer;
	}
	
	/** Shift_JIS로 최대 50바이트의 id */
	public String getId() {
		return id;
	}
	
	public String getPayload() {
		return payload;
	}
	
	public boolean isManaged() {
		return isManaged;
	}
	
	/** Shift_JIS로 최대 128바이트의 게임서버에 전달할 아이템설명 */
	public String getReqDecriptionToGameServer() {
		return reqDecriptionToGameServer;
	}

	public boolean check() {
		try {
			// Length counts encoded bytes, not characters: a full-width character takes two
			// Shift_JIS bytes, so 25 of them reach the 50-byte limit exactly. A null id throws
			// here.
			if (getId().getBytes(SHIFT_JIS).length > 50) return false;
			// The description is optional, so null passes; only non-null text over 128 bytes
			// fails.
			if (getReqDecriptionToGameServer() != null && getReqDecriptionToGameServer().getBytes(SHIFT_JIS).length > 128) return false;
		} catch (UnsupportedEncodingException e) { e.printStackTrace(); return false; }
			
		return true;
	}
	
	public static class Builder {
		private final String id;
		private String payload,
					   reqDecriptionToGameServer;
		private boolean isManaged = true;
		
		public Builder(String id) {
			this.id = id;
		}
		
		public Builder payload(String val) {
			payload = val; return this;
		}
		
		public Builder isManaged(boolean val) {
			isManaged = val; return this;
		}
		
		public Builder reqDecriptionToGameServer(String val) {
			reqDecriptionToGameServer = val; return this;
		}
		
		public Product build() {
			return new Product(this);
		}
	}
}
