/*
 * Talks to the billing server by HTTPS POST with JSON bodies. getTransactionSeqNo asks for a
 * transaction sequence number, deliverItems and deliverItemsDevMode ask for item delivery, and
 * reportError sends an error log. The Domain picks the base address that each call prefixes to its
 * path. Every request goes through getResponseContent, which returns the body only for HTTP 200.
 * The first three methods wrap the parsed answer in a ServerResult whose success flag needs the
 * status string "0".
 */
package com.ixrorio.kuronekopayment;

import com.ixrorio.kuronekopayment.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerManager {
	
	private static final String TAG = "ServerManager";
	
	private static final String START_TRANSACTION_URL = "/kpauth/create";
	private static final String DELIVER_ITEM_URL = "/dist/android";
	private static final String DEV_MODE_DELIVER_ITEM_URL = "/dist/android/dev";
	private static final String ERROR_NOTIFY_URL = "/error";
	
	ServerManager() {}
	
	public static enum Domain {
		
		REAL,
		ALPHA,
		DEVELOPE;
	}
	/**
	 * Null until setDomain is called; both null and REAL select the default address.
	 */
	private Domain domain;
	
	void setDomain(Domain domain) {
		this.domain = domain;
	}
	
	private String getServerDomain() {
		
		String domain = "https://billing.example";
		if (this.domain == Domain.ALPHA) {
			domain = "https://alpha-billing.example";
		}
		else if (this.domain == Domain.DEVELOPE) {
			domain = "https://10.33.28.44";
		}
		
		return domain;
	}
	
	/**
	 * jsonContent starts as the raw body and is replaced by status:<value> whenever the reply has
	 * a status field.
	 */
	class ServerResult {
		public boolean success;
		public String transactionId;
		// Empty, not null, when the answer lists no orders.
		public List<DeliverOrder> successOrders = new ArrayList<DeliverOrder>();
		public List<DeliverOrder> failureOrders = new ArrayList<DeliverOrder>();
		public String jsonContent;
	}
	
	/**
	 * Either field stays null when its key is absent from the server's order object.
	 */
	class DeliverOrder {
		public String gameServerResponse;
		public String orderId;
	}
	
	private String getResponseContent(String requestUrl, String jsonParam) throws ConnectTimeoutException, Exception {
		
		return getResponseContent(requestUrl, jsonParam, null);
	}
	
	/**
	 * Returns null for any status other than 200; callers that then parse it with new JSONObject
	 * get an exception.
	 */
	private String getResponseContent(String requestUrl, String jsonParam, String xKpauth) throws ConnectTimeoutException, Exception {
		
		KPayLog.d(TAG, "Requesting URL = " + requestUrl + "; json param = " + jsonParam);

		String jsonString = null;
		
		HttpPost httpPost = new HttpPost(requestUrl);
		DefaultHttpClient httpClient = null;
		
		try {
			StringEntity paramEntity = new StringEntity(jsonParam, "UTF-8");
			httpPost.setEntity(paramEntity);
			// The header is sent only when a value is given, and only getTransactionSeqNo passes
			// one.
			if (xKpauth != null) {
				httpPost.setHeader("X-KPAuth", xKpauth);
			}
			HttpParams httpParams = new BasicHttpParams();
			HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
			
			// The same 10-second limit covers connecting and each wait for data, so a stalled read
			// fails after about 10 s of silence, not 10 s in total.
			int timeoutInMillis = 10000;
			HttpConnectionParams.setConnectionTimeout(httpParams, timeoutInMillis);
			HttpConnectionParams.setSoTimeout(httpParams, timeoutInMillis);
			
			httpClient = new DefaultHttpClient(httpParams);
			HttpResponse response = httpClient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == 200) { // 200ok
				HttpEntity entity = response.getEntity();
				jsonString = EntityUtils.toString(entity, "UTF-8");
			} else { 
				KPayLog.e(TAG, "HTTP StatusCode = " + response.getStatusLine().getStatusCode());
			}
		} catch(ConnectTimeoutException e) {
			httpPost.abort();  // 기다린 응답데이터를 중지 함.
			e.printStackTrace();
			throw e;
		} catch(Exception e) {
			httpPost.abort();
			e.printStackTrace();
			throw e;
		} finally {
			// A new client is built for each request and shut down here, so no connection is
			// reused between calls.
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
		return jsonString;
	}
	
	ServerResult getTransactionSeqNo(Map<String, String> jsonMap) throws ConnectTimeoutException, Exception {
		
		ServerResult serverResult = new ServerResult();
		String userId = jsonMap.get("user_id");
		JSONObject json = new JSONObject(jsonMap);
		String url = getServerDomain() + START_TRANSACTION_URL;
		// The map's user_id goes through KuronekoSecurity into the X-KPAuth header, while the
		// whole map, user_id included, becomes the body.
		String jsonString = getResponseContent(url, json.toString(), KuronekoSecurity.getEncodedUserId(userId));
		KPayLog.d(TAG, "getTransactionSeqNo jsonString = " + jsonString);
		String status = null;
		serverResult.jsonContent = jsonString;
		// This parse is not caught, so a body that is not JSON throws to the caller.
		JSONObject retJson = new JSONObject(jsonString);
		if (retJson.has("status")) {
			status = retJson.getString("status");
			
			serverResult.jsonContent = "status:" + status;
		}
		// Success needs status "0" and a trx_seq. With status "0" but no trx_seq, the summary
		// becomes status:0trx_seq:null and success stays false.
		if ("0".equals(status)) {
			if (retJson.has("trx_seq")) {
				String seqno = retJson.getString("trx_seq");
				
				serverResult.success = true;
				serverResult.transactionId = seqno;
			}
			else {
				serverResult.jsonContent += "trx_seq:null";
			}
		}
		
		return serverResult;
	}
	
	ServerResult deliverItems(String transactionSeqNo, String signedData, String signature) throws ConnectTimeoutException, Exception {
		
		ServerResult serverResult = new ServerResult();
		Map<String, String> jsonMap = new HashMap<String, String>();
		jsonMap.put("trx_seq", transactionSeqNo);
		// signedData is Base64-encoded from its default-charset bytes, while the signature is sent
		// as given; version is always the string "3".
		jsonMap.put("signed_data", Base64.encode(signedData.getBytes()));
		jsonMap.put("signature", signature);
		jsonMap.put("version", "3");
		JSONObject json = new JSONObject(jsonMap);
		
		String url = getServerDomain() + DELIVER_ITEM_URL;
		String jsonString = getResponseContent(url, json.toString());
		KPayLog.d(TAG, "deliverItems jsonString = " + jsonString);
		String status = null;
		serverResult.jsonContent = jsonString;
		// Parse errors are swallowed here. A malformed body then returns success false with
		// jsonContent still holding the raw body.
		try {
			JSONObject retJson = new JSONObject(jsonString);
			if (retJson.has("status")) {
				status = retJson.getString("status");
				
				serverResult.jsonContent = "status:" + status;
			}
			
			// optJSONArray returns null for a missing or non-array key, leaving the default empty
			// list in place.
			JSONArray retOrderArray = retJson.optJSONArray("success");
			if (retOrderArray != null && retOrderArray.length() > 0) {
				List<DeliverOrder> list = new ArrayList<DeliverOrder>();
				for (int i = 0; i < retOrderArray.length(); i++) {
					DeliverOrder order = new DeliverOrder();
					JSONObject orderJson = retOrderArray.getJSONObject(i);
					if (orderJson.has("gs_response_string")) {
						order.gameServerResponse = orderJson.getString("gs_response_string");
					}
					if (orderJson.has("order_id")) {
						order.orderId = orderJson.getString("order_id");
					}
					list.add(order);
				}
				serverResult.successOrders = list;
			}
			
			JSONArray failureOrderArray = retJson.optJSONArray("failure");
			if (failureOrderArray != null && failureOrderArray.length() > 0) {
				List<DeliverOrder> list = new ArrayList<DeliverOrder>();
				for (int i = 0; i < failureOrderArray.length(); i++) {
					DeliverOrder order = new DeliverOrder();
					JSONObject orderJson = failureOrderArray.getJSONObject(i);
					if (orderJson.has("gs_response_string")) {
						order.gameServerResponse = orderJson.getString("gs_response_string");
					}
					if (orderJson.has("order_id")) {
						order.orderId = orderJson.getString("order_id");
					}
					list.add(order);
				}
				serverResult.failureOrders = list;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Success follows the status alone, so a reply with status "0" and entries under failure
		// still reports success.
		if ("0".equals(status)) {
			serverResult.success = true;
		}
		
		return serverResult;
	}
	
	ServerResult deliverItemsDevMode(String transactionSeqNo) throws ConnectTimeoutException, Exception {
		
		ServerResult serverResult = new ServerResult();
		Map<String, String> jsonMap = new HashMap<String, String>();
		jsonMap.put("trx_seq", transactionSeqNo);
		// Signed data and signature are sent empty; only trx_seq carries a value.
		jsonMap.put("signed_data", "");
		jsonMap.put("signature", "");
		jsonMap.put("version", "3");
		JSONObject json = new JSONObject(jsonMap);
		
		String url = getServerDomain() + DEV_MODE_DELIVER_ITEM_URL;
		String jsonString = getResponseContent(url, json.toString());
		KPayLog.d(TAG, "deliverItemsDevMode jsonString = " + jsonString);
		String status = null;
		serverResult.jsonContent = jsonString;
		JSONObject retJson = new JSONObject(jsonString);
		if (retJson.has("status")) {
			status = retJson.getString("status");
			
			serverResult.jsonContent = "status:" + status;
		}
		if ("0".equals(status)) {
			serverResult.success = true;
		}
		
		try {
			// getJSONArray throws when success is missing, and the catch leaves successOrders
			// empty. A failure list in the reply is not read here.
			JSONArray retOrderArray = retJson.getJSONArray("success");
			if (retOrderArray.length() > 0) {
				List<DeliverOrder> list = new ArrayList<DeliverOrder>();
				for (int i = 0; i < retOrderArray.length(); i++) {
					DeliverOrder order = new DeliverOrder();
					JSONObject orderJson = retOrderArray.getJSONObject(i);
					if (orderJson.has("gs_response_string")) {
						order.gameServerResponse = orderJson.getString("gs_response_string");
					}
					if (orderJson.has("order_id")) {
						order.orderId = orderJson.getString("order_id");
					}
					
					list.add(order);
				}
				serverResult.successOrders = list;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return serverResult;
	}
	
	/**
	 * Every exception, including a timeout or a null or non-JSON body, is swallowed and returned
	 * as false. True means the server answered with status "0".
	 */
	boolean reportError(String jsonErrorLog) {
		
		boolean response = false;
		
		try {
			KPayLog.d(TAG, "reportError error log = " + jsonErrorLog);
			String url = getServerDomain() + ERROR_NOTIFY_URL;
			String jsonString = getResponseContent(url, jsonErrorLog);
			KPayLog.d(TAG, "reportError jsonString = " + jsonString);
			String status = null;
			JSONObject retJson = new JSONObject(jsonString);
			if (retJson.has("status")) {
				status = retJson.getString("status");
			}
			
			if ("0".equals(status)) {
				response = true;
			}
		} catch (ConnectTimeoutException e) {

		} catch (Exception e) {

		}
		
		return response;
	}
}
