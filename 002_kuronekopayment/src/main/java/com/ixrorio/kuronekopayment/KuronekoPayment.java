/*
 * Runs in-app purchases for an Android game through the store billing service and the game's
 * backend server. A purchase first asks the server for a transaction sequence number and saves it
 * with the product id in SharedPreferences, then opens KuronekoPaymentActivity with a payload
 * built from that number. The package-private handlers take the store's outcome: they verify the
 * signed data, consume the item and ask the server to deliver it. Results reach the game through
 * the listener's onPurchase, usually with the id returned by endTransactionForProduct, which also
 * clears the saved transaction. Failed consumes and error logs are kept in a local database,
 * retried or resent after the next getInstance, and a single background thread sends queued error
 * logs until releaseResource stops it.
 */
package com.ixrorio.kuronekopayment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ixrorio.kuronekopayment.util.Base64;

import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

/**
 * Singleton with a private constructor: getInstance creates it, and releaseResource drops it so
 * the next getInstance builds a fresh one.
 */
public final class KuronekoPayment {
	private static final String TAG = "KuronekoPayment";

	/**
	 * Used for the UI thread, string resources, SharedPreferences, dialogs and starting
	 * activities.
	 */
	private Activity activity;
	/**
	 * Set to true only after a successful setup in requestPurchase or restorePurchase; while it is
	 * false, requestPurchase runs setup before purchasing.
	 */
	private boolean billingSupported;
	private final BillingGameInfo gameInfo;
	/**
	 * Static so package classes reach it through getIabHelper; each constructor call replaces it
	 * and releaseResource sets it to null.
	 */
	private static KuronekoIabHelper kuronekoHelper;
	/**
	 * One thread that runs the error-log sender loop; shutdownNow in releaseResource interrupts
	 * its poll or sleep.
	 */
	private ExecutorService logExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Loop flag for the sender thread; releaseResource sets it to false before shutting the
	 * executor down.
	 */
	private boolean workerRunning = true;
	private KuronekoPaymentDatabase kuronekoDB;
	/**
	 * JSON error logs waiting to be sent. sendErrorLog and loadStoredErrorLogs fill it, the sender
	 * thread drains it, and releaseResource writes any remainder back to the database.
	 */
	private final LinkedBlockingQueue<String> errorLogList = new LinkedBlockingQueue<String>();
	private PaymentMode payMode = PaymentMode.RELEASE;
	/**
	 * The one purchase being tracked. The handlers read its seq no, product and listener, and each
	 * successful request or restore replaces it, so a second concurrent purchase would overwrite
	 * the first.
	 */
	private TransactionInfo currentTranxInfo;
	private boolean isAmazon;
	/**
	 * Prices the game supplies per product id. They reach the server only in DEVELOP mode;
	 * otherwise the store's price replaces them.
	 */
	private final Map<String, Integer> productIdPrice = new HashMap<String, Integer>();

	/**
	 * Monitor that RequestPurchaseTask holds for its whole body, so only one transaction request
	 * runs at a time.
	 */
	private final Object lock = new Object[0];

	/**
	 * Keys in the "UserDefault" preferences that hold the one transaction which can be restored.
	 */
	private static final String KP_TRANSACTION_ID = "KP_TRX_ID";
	private static final String KP_PRODUCT_ID = "KP_PRD_ID";
	/**
	 * Maps product id to transaction id. It is static and rebuilt on each getInstance from the
	 * saved preferences, and it is read and written only under synchronized(this).
	 */
	private static Map<String, Object> _trxIdWithProduct;
	/**
	 * The saved transaction pair loaded by getInstance; restorePurchase uses it, and
	 * endTransactionForProduct empties it.
	 */
	private static String _transactionId;
	private static String _productId;

	/**
	 * Chosen with setPaymentMode and read when RequestPurchaseTask runs.
	 */
	public enum PaymentMode {
		RELEASE, QA, DEVELOP
	}

	/**
	 * Order matters: the database must be open and its consume-log table upgraded before tokens
	 * are read, and the helper must exist before processAllConsumeLogs, whose retries use
	 * getIabHelper. Stored logs are queued before the sender starts, so they are sent first.
	 */
	private KuronekoPayment(Activity context, BillingGameInfo gameInfo) {
		activity = context;
		this.gameInfo = gameInfo;

		kuronekoDB = new KuronekoPaymentDatabase(context.getApplicationContext());
		kuronekoDB.checkUpgradeConsumeLogTbl();
		kuronekoHelper = new KuronekoIabHelper(context, this);
		processAllConsumeLogs();

		loadStoredErrorLogs();
		startErrorLogSender();
	}

	/**
	 * Moves every saved error-log row into the queue. Rows are deleted only when at least one was
	 * read, because the queue now owns them and releaseResource writes unsent ones back.
	 */
	private void loadStoredErrorLogs() {
		Cursor cursor = kuronekoDB.queryAllLogs();
		for (boolean moreData = cursor.moveToFirst(); moreData; moreData = cursor.moveToNext()) {
			errorLogList.add(cursor.getString(cursor.getColumnIndex("jsonLog")));
		}
		cursor.close();

		if (errorLogList.size() > 0) {
			kuronekoDB.deleteAllLog();
		}
	}

	/**
	 * The retries need the billing service, so they start once its setup is done. Rows are deleted
	 * before the retries start. Each retry that fails inserts its own row again, so the table never
	 * holds duplicates.
	 */
	private void processAllConsumeLogs() {
		// Each entry is ordered item id, token, seq no, which matches ConsumeItemTask's productId,
		// purchaseToken, seqNo parameters.
		final List<String[]> consumeLogs = new ArrayList<String[]>();
		Cursor cursor = kuronekoDB.queryAllTokens();
		for (boolean moreData = cursor.moveToFirst(); moreData; moreData = cursor.moveToNext()) {
			String token = cursor.getString(cursor.getColumnIndex("token"));
			String seqno = cursor.getString(cursor.getColumnIndex("seqno"));
			String itemid = cursor.getString(cursor.getColumnIndex("itemid"));
			consumeLogs.add(new String[] { itemid, token, seqno });
		}
		cursor.close();

		if (consumeLogs.size() > 0) {
			whenBillingReady(new Runnable() {
				@Override
				public void run() {
					kuronekoDB.delAllConsumeLog();

					for (String[] params : consumeLogs) {
						new ConsumeItemTask().execute(params);
					}
				}
			});
		}
	}

	/** Runs the task at once if the billing service is bound, else after a setup that succeeds. */
	private void whenBillingReady(final Runnable task) {
		if (getIabHelper().mService != null) {
			task.run();
			return;
		}
		getIabHelper().startSetup(new KuronekoIabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(PaymentResult result) {
				// When setup fails the task never runs; for processAllConsumeLogs this leaves the
				// rows in the table, because their deletion happens inside the task.
				if (result.getLevel() == PaymentResult.Level.RESULT_OK) task.run();
			}
		});
	}

	/**
	 * Counts rows by stepping the cursor; releaseResource uses the count to number new rows after
	 * the existing ones.
	 */
	private int getErrorLogCount() {
		int result = 0;
		Cursor cursor = kuronekoDB.queryAllLogs();
		for (boolean moreData = cursor.moveToFirst(); moreData; moreData = cursor.moveToNext()) {
			result++;
		}
		cursor.close();
		return result;
	}

	/**
	 * Later calls ignore gameInfo for construction but still reload the saved transaction,
	 * replacing the static map with a single entry. Example: saved "T1" and "P1" give the map {P1:
	 * T1}; with nothing saved, both values are empty strings.
	 */
	public static KuronekoPayment getInstance(Activity context, BillingGameInfo gameInfo) {
		if (_instance == null) {
			_instance = new KuronekoPayment(context, gameInfo);
		}

		// 復旧用
		SharedPreferences userDefault = context.getSharedPreferences("UserDefault", Context.MODE_PRIVATE);
		_transactionId = userDefault.getString(KP_TRANSACTION_ID, "");
		_productId = userDefault.getString(KP_PRODUCT_ID, "");
		_trxIdWithProduct = new HashMap<String, Object>();
		_trxIdWithProduct.put(_productId, _transactionId);

		return _instance;
	}

	/**
	 * Returns null after releaseResource until getInstance runs again.
	 */
	static KuronekoIabHelper getIabHelper() {
		return kuronekoHelper;
	}

	private static KuronekoPayment _instance;

	/**
	 * Shared by every instance; setServerDomain changes the endpoint for all later calls.
	 */
	private static ServerManager serverManager = new ServerManager();

	/**
	 * Rejects a null product, a null or empty id, or a product whose check() fails; in those cases
	 * requestPurchase returns false without calling the listener.
	 */
	private boolean acceptRequest(Product product, PurchaseListener listener) {
		if (product != null && product.getId() != null && !"".equals(product.getId()) && product.check()) {
			return true;
		}
		return false;
	}

	/**
	 * The outer loop repeats the drain until workerRunning turns false; each drain ends when the
	 * queue stays empty for 5 s.
	 */
	private void startErrorLogSender() {
		logExecutor.execute(new Runnable() {

			@Override
			public void run() {
				while (workerRunning) {
					sendQueuedErrorLogs();
				}
			}

			private void sendQueuedErrorLogs() {
				String errorLog = null;
				try {
					// If a send fails, the log goes back to the tail and the thread sleeps 10 s.
					// During a server outage each log is therefore retried about every 10 s, in
					// queue order.
					while ((errorLog = errorLogList.poll(5000, TimeUnit.MILLISECONDS)) != null) {
						boolean result = serverManager.reportError(errorLog);
						if (!result) {
							errorLogList.add(errorLog);
							errorLog = null;
							Thread.sleep(10000);
						}
						// Cleared after each send or requeue, so an interrupt only requeues a log
						// that is not in the queue.
						errorLog = null;
					}
				} catch (InterruptedException e) {
					if (errorLog != null) {
						errorLogList.add(errorLog);
					}
				}
			}
		});
	}

	/**
	 * Only enqueues the log; the sender thread does the network call, so this is cheap on the UI
	 * thread.
	 */
	private void sendErrorLog(String errorLog) {
		errorLogList.add(errorLog);
	}

	/**
	 * Builds the JSON error report. note1 holds the level name, note2 the message cut to 128
	 * chars, note3 the game-server request string and notedate1 the current time. level_code is
	 * set by level: -60 for store and verification failures, -61 for user cancel, and
	 * -20/-21/-22/-30 for delivery errors. Other levels get no level_code.
	 */
	private String getErrorLog(String seqNo, Product product, PaymentResult billResult) {
		Map<String, String> result = new HashMap<String, String>();
		result.put("trx_seq", seqNo);
		result.put("notedate2", "");
		result.put("notedate3", "");

		PaymentResult.Level level = billResult.getLevel();
		result.put("note1", level.toString());
		KuronekoErrorMessage errorMsg = billResult.getErrorMessage();
		if (errorMsg != null) {
			String message = errorMsg.getErrorMessage();
			if (message != null) {
				// Example: a 200-character message keeps only its first 128 characters.
				if (message.length() > 128) {
					message = message.substring(0, 128);
				}
				result.put("note2", message);
			} else {
				result.put("note2", "");
			}
		} else {
			result.put("note2", "");
		}

		result.put("note3", product.getReqDecriptionToGameServer());
		result.put("notedate1", getFormatDatetime());

		if (level == PaymentResult.Level.RESULT_BILLING_UNAVAILABLE
				|| level == PaymentResult.Level.RESULT_DEVELOPER_ERROR || level == PaymentResult.Level.RESULT_ERROR
				|| level == PaymentResult.Level.RESULT_ITEM_UNAVAILABLE
				|| level == PaymentResult.Level.RESULT_SERVICE_UNAVAILABLE
				|| level == PaymentResult.Level.SIGNATURE_VERIFICATION_ERROR
				|| level == PaymentResult.Level.REMOTE_EXCEPTION) {
			result.put("level_code", "-60");
		} else if (level == PaymentResult.Level.RESULT_USER_CANCELED) {
			result.put("level_code", "-61");
		} else if (level == PaymentResult.Level.DELIVER_ITEM_ERROR) {

			// Delivery errors are split by the exception DeliverItemTask recorded: connect timeout
			// -20, socket timeout -21, any other exception -22. No exception means the server
			// answered without success, which gives -30.
			if (errorMsg != null) {
				Exception exception = errorMsg.getException();
				if (exception != null) {
					if (exception instanceof ConnectTimeoutException) {
						result.put("level_code", "-20");
					} else if (exception instanceof SocketTimeoutException) {
						result.put("level_code", "-21");
					} else {
						result.put("level_code", "-22");
					}
				} else {
					result.put("level_code", "-30");
				}
			} else {
				result.put("level_code", "-30");
			}

		}
		return new JSONObject(result).toString();
	}

	/**
	 * Fourteen digits in the default time zone, e.g. "yyyyMMddHHmmss". It is called from both
	 * background and UI threads, so a new formatter is made per call because SimpleDateFormat is
	 * not thread-safe.
	 */
	private String getFormatDatetime() {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		return df.format(new Date());
	}

	/**
	 * Static flag, so it applies to every instance.
	 */
	public static void enableLog(boolean enable) {
		KPayLog.debug = enable;
	}

	/**
	 * memberId is stored before either path and is sent as user_id. If billing is not yet
	 * supported, the method returns what startSetup returns, and the purchase or a
	 * BILLING_UNSUPPORTED result follows in the setup callback; otherwise it starts the task and
	 * returns true.
	 */
	public boolean requestPurchase(final Product product, String memberId, final PurchaseListener listener) {

		if (acceptRequest(product, listener)) {
			gameInfo.setMemberId(memberId);

			if (!billingSupported) {
				final KuronekoIabHelper.OnIabSetupFinishedListener setupListener = new KuronekoIabHelper.OnIabSetupFinishedListener() {
					@Override
					public void onIabSetupFinished(PaymentResult result) {
						PaymentResult.Level retLevel = result.getLevel();
						if (retLevel == PaymentResult.Level.RESULT_OK) {
							billingSupported = true;
							new RequestPurchaseTask().execute(product, listener);
						} else {
							// The setup failure is reported as BILLING_UNSUPPORTED with the
							// setup's exception copied over, and with an empty transaction id
							// because none was started.
							PaymentResult ret = new PaymentResult(PaymentResult.Level.BILLING_UNSUPPORTED);
							KuronekoErrorMessage errorMsg = new KuronekoErrorMessage();
							errorMsg.setErrorMessage(getLocalizeString("error_message_billing_unsupported"));
							if (result.getErrorMessage() != null) {
								errorMsg.setException(result.getErrorMessage().getException());
							}
							ret.setErrorMessage(errorMsg);
							listener.onPurchase("", ret);
						}
					}
				};

				return getIabHelper().startSetup(setupListener);
			} else {
				new RequestPurchaseTask().execute(product, listener);
				return true;
			}
		}
		return false;
	}

	/** 途中で止まったトランザクションの復旧をする */
	public void restorePurchase(String payload, String gsRequest, final PurchaseListener listener) {

		// Nothing saved: nothing to restore.
		if (TextUtils.isEmpty(_transactionId) || TextUtils.isEmpty(_productId)) {
			listener.onPurchase("", new PaymentResult(PaymentResult.Level.NO_RESTORABLE_ITEMS));
			return;
		}

		// The product is rebuilt from the saved id; a null payload or gsRequest becomes an empty
		// string.
		Product product = new Product.Builder(_productId).payload(payload == null ? "" : payload)
				.reqDecriptionToGameServer(gsRequest == null ? "" : gsRequest).build();
		// Set before setup so that handlePurchaseState, reached from RestorePurchaseTask, checks
		// and ends the saved transaction and reports to this listener.
		currentTranxInfo = new TransactionInfo(_transactionId, product, listener);

		final KuronekoIabHelper.OnIabSetupFinishedListener setupListener = new KuronekoIabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(PaymentResult result) {
				PaymentResult.Level retLevel = result.getLevel();
				if (retLevel == PaymentResult.Level.RESULT_OK) {
					billingSupported = true;
					new RestorePurchaseTask().execute(listener);
				} else {
					PaymentResult ret = new PaymentResult(PaymentResult.Level.BILLING_UNSUPPORTED);
					KuronekoErrorMessage errorMsg = new KuronekoErrorMessage();
					errorMsg.setErrorMessage(getLocalizeString("error_message_billing_unsupported"));
					if (result.getErrorMessage() != null) {
						errorMsg.setException(result.getErrorMessage().getException());
					}
					ret.setErrorMessage(errorMsg);
					listener.onPurchase("", ret);
				}
			}
		};

		// Setup runs unconditionally here, even when billingSupported is already true.
		getIabHelper().startSetup(setupListener);
	}

	// custom asynctask
	/**
	 * 未消費アイテムを取得する
	 * 
	 */
	private class RestorePurchaseTask extends AsyncTask<Object, Void, Void> {

		public RestorePurchaseTask() {}

		@Override
		protected Void doInBackground(Object... params) {
			try {
				String continueToken = null;

				Bundle ownedItems = getIabHelper().mService.getPurchases(KuronekoIabHelper.INAPP_BILLING_VER,
						activity.getPackageName(), KuronekoIabHelper.ITEM_TYPE_INAPP, continueToken);

				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				boolean restored = false;

				for (int idx = 0; idx < purchaseDataList.size(); idx++) {
					BillingSecurity.VerifiedPurchase purchase = BillingSecurity.verifyPurchase(purchaseDataList
							.get(idx));

					// At purchase time the payload is composeDevPayload(transactionId,
					// gamePayload), so purchases of the saved transaction carry a payload that
					// starts with its id.
					if (purchase.developerPayload.startsWith(_transactionId)) {
						if (!TextUtils.isEmpty(purchaseDataList.get(idx)) || !TextUtils.isEmpty(signatureList.get(idx))) {
							// isTestItem is false, so the signature and seq-no checks run as for a
							// live purchase.
							handlePurchaseState(purchaseDataList.get(idx), signatureList.get(idx), false);
							restored = true;
						}
					}
				}
				if (!restored) {
					final PurchaseListener listener = (PurchaseListener) params[0];
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onPurchase(_transactionId, new PaymentResult(PaymentResult.Level.NO_RESTORABLE_ITEMS));
						}
					});
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	// custom asynctask
	/**
	 * 1. request purchased item 2. get develop payload
	 * 
	 */
	private class RequestPurchaseTask extends AsyncTask<Object, Void, Void> {

		public RequestPurchaseTask() {
		}

		@Override
		protected Void doInBackground(Object... params) {

			// The product's price comes from productIdPrice or "", and the currency is "" until
			// the store lookup replaces both.
			synchronized (lock) {
				final Product product = (Product) params[0];
				final PurchaseListener listener = (PurchaseListener) params[1];

				String productId = product.getId();
				// Example: after putProductIdPrice("gem", 120) the price sent is "120"; for an id
				// that was never put, it is "".
				String price = productIdPrice.containsKey(productId) ? String.valueOf(productIdPrice.get(productId)) : "";
				String currencyCode = "";

				// DEVELOP skips the store lookup: it sends the price the game put for the product
				// (or "") and "" as currency.
				if (payMode != PaymentMode.DEVELOP) {
					SkuDetails result = null;
					try {
						// A lookup exception is treated like a missing item:
						// RESULT_ITEM_UNAVAILABLE with an empty id, and no transaction is
						// requested.
						result = getIabHelper().querySkuDetails(productId);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (result == null) {

						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								PaymentResult result = new PaymentResult(PaymentResult.Level.RESULT_ITEM_UNAVAILABLE);
								KuronekoErrorMessage errorMsg = new KuronekoErrorMessage();
								String msg = getLocalizeString("error_message_item_unavailable");
								errorMsg.setErrorMessage(msg);
								result.setErrorMessage(errorMsg);

								listener.onPurchase("", result);
							}
						});
						return null;
					}
					price = result.getPrice();
					currencyCode = result.getCurrencyCode();
				}
				// Final copies so the UI-thread runnable can read the values.
				final String skuPrice = price, skuCurrencyCode = currencyCode;

				try {

					// Request body for a new transaction number; store_code and os_code are fixed
					// at "2".
					HashMap<String, String> jsonMap = new HashMap<String, String>();
					jsonMap.put("store_code", "2");
					jsonMap.put("prod_id", productId);
					jsonMap.put("game_id", gameInfo.getGameId());
					jsonMap.put("device_name", Build.MODEL);
					jsonMap.put("user_id", gameInfo.getMemberId());
					jsonMap.put("pf_code", gameInfo.getPlatformCode());
					jsonMap.put("pf_version", gameInfo.getPlatformVersion());
					jsonMap.put("os_code", "2");
					jsonMap.put("os_version", Build.VERSION.RELEASE);
					jsonMap.put("gs_request_string", product.getReqDecriptionToGameServer());
					jsonMap.put("price", price);
					jsonMap.put("currency", currencyCode);

					// Blocking network call on this background thread; an exception skips to the
					// catch and yields GET_TRANSACTION_ID_ERROR.
					final ServerManager.ServerResult serverResult = serverManager.getTransactionSeqNo(jsonMap);

					// Saved before the UI step, so a purchase interrupted after this point leaves
					// its id for restorePurchase; startTransaction ignores an empty id.
					startTransaction(serverResult.transactionId, productId);

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// The stored id must equal the server's id for this product; if the
							// map holds another id or none, the request fails as
							// GET_TRANSACTION_ID_ERROR.
							String transactionId = getTransactionForProduct(product.getId());

							if (serverResult != null && serverResult.success && product != null
									&& serverResult.transactionId.compareTo(transactionId) == 0) {

								KPayLog.d(TAG, "processing product id " + product.getId()
										+ " and current transactionId = " + transactionId);

								currentTranxInfo = new TransactionInfo(transactionId, product, listener);
								currentTranxInfo.setPrice(skuPrice, skuCurrencyCode);
								// DEVELOP asks the server to deliver with no store purchase. QA
								// buys the first test item id instead of the real one, and RELEASE
								// buys the real product. Both store modes prefix the game's
								// payload with the transaction id so handlePurchaseState can later
								// match the seq no.
								if (payMode == PaymentMode.DEVELOP) {
									KPayLog.d(TAG, "DEVELOP mode is executing.");

									new DeliverItemTaskDevMode().execute(currentTranxInfo, product.getId());

								} else if (payMode == PaymentMode.QA) {
									Product qaProduct = new Product.Builder(
											KuronekoIabHelper.GOOGLE_TEST_ITEM_IDS[0])
											.isManaged(product.isManaged())
											.payload(product.getPayload())
											.reqDecriptionToGameServer(product.getReqDecriptionToGameServer()).build();

									KPayLog.d(TAG, "QA mode is executing.");
									String payload = BillingServiceUtils.composeDevPayload(transactionId,
											qaProduct.getPayload());
									startKuronekoActivity(qaProduct.getId(), payload);

								} else {
									String payload = BillingServiceUtils.composeDevPayload(transactionId,
											product.getPayload());
									startKuronekoActivity(product.getId(), payload);
								}

							} else {
								String productId = (product != null ? product.getId() : "");
								// Ends whatever is stored for the product; the id passed to the
								// listener is null when nothing was stored.
								transactionId = endTransactionForProduct(productId);

								PaymentResult result = new PaymentResult(
										PaymentResult.Level.GET_TRANSACTION_ID_ERROR);
								KuronekoErrorMessage errorMsg = new KuronekoErrorMessage();
								String msg = getLocalizeString("error_message_get_transaction_id");
								errorMsg.setErrorMessage(msg);
								result.setErrorMessage(errorMsg);

								listener.onPurchase(transactionId, result);
							}
						}
					});

				} catch (final Exception e) {
					e.printStackTrace();
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							PaymentResult result = new PaymentResult(PaymentResult.Level.GET_TRANSACTION_ID_ERROR);
							KuronekoErrorMessage errorMsg = new KuronekoErrorMessage();
							errorMsg.setException(e);
							String msg = getLocalizeString("error_message_get_transaction_id");
							errorMsg.setErrorMessage(msg);
							result.setErrorMessage(errorMsg);

							listener.onPurchase("", result);
						}
					});

				}
				return null;
			}
		}

	}

	/**
	 * Passes the product id and payload as extras. It is started from the activity, so no new-task
	 * flag is needed.
	 */
	private void startKuronekoActivity(String productId, String payload) {
		Intent intent = new Intent();
		intent.setClass(activity.getApplicationContext(), KuronekoPaymentActivity.class);
		intent.putExtra("com.ixrorio.kuronekopayment.productid", productId);
		intent.putExtra("com.ixrorio.kuronekopayment.payload", payload);

		activity.startActivity(intent);
	}

	/**
	 * Reports a remote failure of the billing call as REMOTE_EXCEPTION, queues its error log
	 * (level_code -60) and ends the transaction. currentTranxInfo must already be set.
	 */
	void handlePurchaseResult(RemoteException e) {
		PaymentResult pResult = new PaymentResult(PaymentResult.Level.REMOTE_EXCEPTION);
		KuronekoErrorMessage errorMsg = new KuronekoErrorMessage();
		errorMsg.setException(e);
		errorMsg.setErrorMessage(getLocalizeString("error_message_in_app_billing"));
		pResult.setErrorMessage(errorMsg);

		sendErrorLog(getErrorLog(currentTranxInfo.getSeqNo(), currentTranxInfo.getProduct(), pResult));

		currentTranxInfo.getListener().onPurchase(endTransactionForProduct(currentTranxInfo.getProduct().getId()),
				pResult);
	}

	/**
	 * Three cases: ALREADY_OWNED consumes the leftover item and then requests the purchase again;
	 * ITEM_NOT_OWNED does nothing; any other code is mapped to a level, logged and reported with
	 * the transaction ended.
	 */
	void handlePurchaseResult(int responseCode) {

		if (responseCode == KuronekoIabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
			// consume the already-owned item left over from a failed ConsumeItemTask
			if (!TextUtils.isEmpty(currentTranxInfo.getSeqNo())) {
				String seqno = currentTranxInfo.getSeqNo();
				// A token exists here only if a failed ConsumeItemTask saved it under this seq no.
				String purchaseToken = kuronekoDB.queryToken(seqno);
				if (!TextUtils.isEmpty(purchaseToken)) {

					final Product product = currentTranxInfo.getProduct();

					Runnable consumeSuccess = new Runnable() {

						@Override
						public void run() {
							new RequestPurchaseTask().execute(product, currentTranxInfo.getListener());
						}
					};

					Runnable consumeFail = new Runnable() {

						@Override
						public void run() {
							KPayLog.d(TAG, "BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED. and consuming process is failed.");
							handlePurchaseResult(KuronekoIabHelper.BILLING_RESPONSE_RESULT_ERROR);
						}
					};

					// The row is deleted before the retry, and a failed consume inserts it again,
					// so at most one row exists per seq no.
					kuronekoDB.delConsumeLog(seqno);
					// On success RequestPurchaseTask runs again and fetches a fresh transaction
					// id; on failure the purchase is reported as a generic billing error.
					new ConsumeItemTask().execute(product.getId(), purchaseToken, seqno, consumeSuccess, consumeFail);
				} else {
					final Product product = currentTranxInfo.getProduct();

					Runnable success = new Runnable() {

						@Override
						public void run() {
							new RequestPurchaseTask().execute(product, currentTranxInfo.getListener());
						}
					};

					Runnable fail = new Runnable() {

						@Override
						public void run() {
							handlePurchaseResult(KuronekoIabHelper.BILLING_RESPONSE_RESULT_ERROR);
						}
					};

					// Without a saved token, the task asks the store for owned purchases and runs
					// success only if one of them is this product and consuming it succeeds.
					new QueryPurchasedItemsTask().execute(product, success, fail);
				}
			}
		} else if (responseCode != KuronekoIabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED) {

			PaymentResult pResult = new PaymentResult(PaymentResult.Level.valueOf(responseCode));

			// The default message is the generic billing one; cancel and item-unavailable get
			// their own messages.
			String msg = getLocalizeString("error_message_in_app_billing");
			if (pResult.getLevel() == PaymentResult.Level.RESULT_USER_CANCELED) {
				msg = getLocalizeString("error_message_user_canceled");
			} else if (pResult.getLevel() == PaymentResult.Level.RESULT_ITEM_UNAVAILABLE) {
				msg = getLocalizeString("error_message_item_unavailable");
			}

			KuronekoErrorMessage errorMessage = new KuronekoErrorMessage();
			errorMessage.setErrorMessage(msg);
			pResult.setErrorMessage(errorMessage);

			sendErrorLog(getErrorLog(currentTranxInfo.getSeqNo(), currentTranxInfo.getProduct(), pResult));
			currentTranxInfo.getListener().onPurchase(endTransactionForProduct(currentTranxInfo.getProduct().getId()),
					pResult);
		}
	}

	/**
	 * Consumes the item left owned, as in the ALREADY_OWNED branch, but both outcomes report
	 * USER_CANCELED instead of retrying the purchase. Nothing happens when the seq no is empty.
	 */
	void handlePurchaseResultItemOwned() {

		if (!TextUtils.isEmpty(currentTranxInfo.getSeqNo())) {
			String seqno = currentTranxInfo.getSeqNo();
			String purchaseToken = kuronekoDB.queryToken(seqno);
			if (!TextUtils.isEmpty(purchaseToken)) {

				final Product product = currentTranxInfo.getProduct();

				Runnable reportCanceled = new Runnable() {

					@Override
					public void run() {
						handlePurchaseResult(KuronekoIabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED);
					}
				};
				kuronekoDB.delConsumeLog(seqno);
				new ConsumeItemTask().execute(product.getId(), purchaseToken, seqno, reportCanceled, reportCanceled);
			} else {
				final Product product = currentTranxInfo.getProduct();

				Runnable reportCanceled = new Runnable() {

					@Override
					public void run() {
						handlePurchaseResult(KuronekoIabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED);
					}
				};
				new QueryPurchasedItemsTask().execute(product, reportCanceled, reportCanceled);
			}
		}
	}

	void handlePurchaseState(String signedData, String signature) {
		handlePurchaseState(signedData, signature, false);
	}

	/**
	 * isTestItem true skips the signature, package and seq-no checks. Each rejection reports
	 * SIGNATURE_VERIFICATION_ERROR and ends the transaction.
	 */
	void handlePurchaseState(String signedData, String signature, boolean isTestItem) {

		try {
			if (!isTestItem) {
				BillingGameInfo.Security security = gameInfo.getSecurity();

				// Verification uses the Security object the game supplied in BillingGameInfo.
				if (!security.verify(signedData, signature)) {
					PaymentResult pResult = new PaymentResult(PaymentResult.Level.SIGNATURE_VERIFICATION_ERROR);
					KuronekoErrorMessage errorMsg = new KuronekoErrorMessage();
					errorMsg.setErrorMessage(getLocalizeString("error_message_signature_verify"));
					pResult.setErrorMessage(errorMsg);

					currentTranxInfo.getListener().onPurchase(
							endTransactionForProduct(currentTranxInfo.getProduct().getId()), pResult);
					return;
				}

				BillingSecurity.VerifiedPurchase purchase = BillingSecurity.verifyPurchase(signedData);

				// check more sequence no
				if (!purchase.packageName.equals(activity.getPackageName())
						|| !BillingServiceUtils.getSeqNoFromDevPayload(purchase.developerPayload).equals(
								currentTranxInfo.getSeqNo())) {
					PaymentResult pResult = new PaymentResult(PaymentResult.Level.SIGNATURE_VERIFICATION_ERROR);
					KuronekoErrorMessage errorMsg = new KuronekoErrorMessage();
					errorMsg.setErrorMessage(getLocalizeString("error_message_signature_verify"));
					pResult.setErrorMessage(errorMsg);

					currentTranxInfo.getListener().onPurchase(
							endTransactionForProduct(currentTranxInfo.getProduct().getId()), pResult);
					return;
				}
			}

			BillingSecurity.VerifiedPurchase purchase = BillingSecurity.verifyPurchase(signedData);
			// States other than PURCHASED are reported as RESULT_OK with the purchase attached and
			// no consume or delivery, so the listener tells them apart by the purchase's state.
			if (purchase.purchaseState != BillingSecurity.PurchaseState.PURCHASED) {
				KPayLog.d(TAG, purchase.orderId + " is returned. and PurchaseState is " + purchase.purchaseState);
				PaymentResult pResult = new PaymentResult(PaymentResult.Level.RESULT_OK);
				// getPayload strips the seq-no prefix, so the listener sees only the game's own
				// payload.
				purchase.developerPayload = BillingServiceUtils.getPayload(purchase.developerPayload);
				pResult.setVerifiedPurchase(purchase, currentTranxInfo);
				KPayLog.d(TAG, "Notice: developerPayload:" + purchase.developerPayload);

				currentTranxInfo.getListener().onPurchase(
						endTransactionForProduct(currentTranxInfo.getProduct().getId()), pResult);
				return;
			}

			// 1. ConsumeItem
			new ConsumeItemTask().execute(currentTranxInfo.getProduct().getId(), purchase.purchaseToken,
					currentTranxInfo.getSeqNo());

			// 2. DeliverItem
			currentTranxInfo.setPurchasedVP(purchase);
			// The purchase is stored on the TransactionInfo first, because DeliverItemTask reads
			// it from there.
			new DeliverItemTask().execute(currentTranxInfo, signedData, signature);

		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, such as malformed purchase data, is reported as a generic billing
			// error through handlePurchaseResult.
			handlePurchaseResult(KuronekoIabHelper.BILLING_RESPONSE_RESULT_ERROR);
		}
	}

	// custom asynctask
	/**
	 * 1. request deliver to server 2. get response from server 3. on failure,
	 * ask the user to retry or cancel
	 * 
	 */
	private class DeliverItemTask extends AsyncTask<Object, Void, Void> {

		@Override
		protected Void doInBackground(Object... obj) {
			final TransactionInfo tranxInfo = (TransactionInfo) obj[0];
			final String signedData = (String) obj[1];
			final String signature = (String) obj[2];

			ServerManager.ServerResult serverResult = null;
			// The result starts as DELIVER_ITEM_ERROR, and the catch blocks record the exception,
			// so getErrorLog maps it to -20, -21 or -22, or to -30 when the server answered
			// without success.
			final PaymentResult pResult = new PaymentResult(PaymentResult.Level.DELIVER_ITEM_ERROR);
			final KuronekoErrorMessage errorMsg = new KuronekoErrorMessage();
			pResult.setErrorMessage(errorMsg);
			try {
				serverResult = serverManager.deliverItems(tranxInfo.getSeqNo(), signedData, signature);
			} catch (ConnectTimeoutException cte) {
				cte.printStackTrace();
				pResult.getErrorMessage().setException(cte);
			} catch (SocketTimeoutException socketEx) {
				socketEx.printStackTrace();
				pResult.getErrorMessage().setException(socketEx);
			} catch (Exception e) {
				e.printStackTrace();
				pResult.getErrorMessage().setException(e);
			}

			if (serverResult == null || serverResult.success == false) {
				pResult.getErrorMessage().setErrorMessage(getLocalizeString("error_message_item_deliver"));

				final String deliverErrorLog = getErrorLog(tranxInfo.getSeqNo(), tranxInfo.getProduct(), pResult);
				// The pending delivery error is kept under the fixed key Integer.MAX_VALUE,
				// replacing any earlier one. If the app dies while the dialog is open,
				// loadStoredErrorLogs sends it after the next start.
				kuronekoDB.deleteLog(Integer.MAX_VALUE);
				kuronekoDB.insertErrorLog(Integer.MAX_VALUE, deliverErrorLog);

				String pkgName = activity.getPackageName();
				Resources res = activity.getResources();
				String title = activity.getString(res
						.getIdentifier("deliver_dialog_title", "string", pkgName));
				String msg = activity.getString(res.getIdentifier(
						"deliver_dialog_message", "string", pkgName));

				// The dialog cannot be cancelled, so the user must pick retry or cancel.
				final AlertDialog.Builder builder = createDialog(title, msg);

				String retry = activity.getString(res
						.getIdentifier("deliver_dialog_retry_button", "string", pkgName));
				builder.setPositiveButton(retry, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The retry resends the same signed data and signature in a new task, and
						// may show this dialog again.
						new DeliverItemTask().execute(tranxInfo, signedData, signature);
					}
				});

				String cancel = activity.getString(res
						.getIdentifier("deliver_dialog_cancel_button", "string", pkgName));

				// The server's order lists are kept for the cancel dialog; both are null when the
				// server gave no answer.
				final List<ServerManager.DeliverOrder> deliveredOrders = (serverResult != null ? serverResult.successOrders : null);
				final List<ServerManager.DeliverOrder> undeliveredOrders = (serverResult != null ? serverResult.failureOrders : null);

				builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cancelDeliverDialog(tranxInfo, pResult, deliverErrorLog, deliveredOrders, undeliveredOrders);
					}
				});

				// doInBackground runs off the UI thread, so the dialog is created and shown
				// through runOnUiThread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				});
			} else {

				final List<ServerManager.DeliverOrder> deliveredOrders = serverResult.successOrders;

				final BillingSecurity.VerifiedPurchase vp = tranxInfo.getPurchasedVP();
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The payload splits into the seq no and the game's payload; the game's
						// payload replaces it before the listener sees the purchase.
						String payload = vp.developerPayload;
						String savedSeqNo = BillingServiceUtils.getSeqNoFromDevPayload(payload);
						String devPayload = BillingServiceUtils.getPayload(payload);
						vp.developerPayload = devPayload;

						// A seq-no mismatch is only logged; delivery is still reported as
						// successful.
						if (!tranxInfo.getSeqNo().equals(savedSeqNo)) {
							SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
							KPayLog.d(TAG, "Notice: orderId:" + vp.orderId + " was not confirmed at "
									+ df.format(new Date(vp.purchaseTime)));
						}
						if (tranxInfo.getListener() != null) {
							PaymentResult pResult = new PaymentResult(PaymentResult.Level.RESULT_OK);
							// Attaches the game-server response of the delivered order with the
							// same order id, if one exists.
							for (ServerManager.DeliverOrder dvOrder : deliveredOrders) {
								if (vp.orderId.equals(dvOrder.orderId)) {
									pResult.setGameServerResponseContent(dvOrder.gameServerResponse);
									break;
								}
							}

							KPayLog.d(TAG, "Notice: developerPayload:" + vp.developerPayload);
							pResult.setVerifiedPurchase(vp, tranxInfo);
							tranxInfo.getListener().onPurchase(
									endTransactionForProduct(tranxInfo.getProduct().getId()), pResult);
						}
					}
				});
			}

			return null;
		}

		/**
		 * Shows a final notice; its OK button sends the saved error log, deletes its row and ends
		 * the transaction with DELIVER_ITEM_ERROR.
		 */
		private void cancelDeliverDialog(
				final TransactionInfo tranxInfo, 
				final PaymentResult pResult, 
				final String deliverErrorLog, 
				final List<ServerManager.DeliverOrder> deliveredOrders,
				final List<ServerManager.DeliverOrder> undeliveredOrders) {

			String pkgName = activity.getPackageName();
			Resources res = activity.getResources();
			String title = activity.getString(res
					.getIdentifier("deliver_dialog_title", "string", pkgName));
			String msg = activity.getString(res
					.getIdentifier("error_message_item_deliver_cancel", "string", pkgName));

			AlertDialog.Builder builder = createDialog(title, msg);

			String ok = activity.getString(res
					.getIdentifier("deliver_dialog_ok_button", "string", pkgName));
			builder.setNegativeButton(ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					sendErrorLog(deliverErrorLog);
					kuronekoDB.deleteLog(Integer.MAX_VALUE);

					BillingSecurity.VerifiedPurchase vp = tranxInfo.getPurchasedVP();
					String payload = vp.developerPayload;
					String savedSeqNo = BillingServiceUtils.getSeqNoFromDevPayload(payload);

					if (deliveredOrders != null) {
						for (ServerManager.DeliverOrder dvOrder : deliveredOrders) {
							if (vp.orderId.equals(dvOrder.orderId)) {
								if (tranxInfo.getSeqNo().equals(savedSeqNo)) {
									SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
									KPayLog.d(TAG, "Notice: orderId:" + vp.orderId
											+ " is delivered successfully at " + df.format(new Date(vp.purchaseTime)));
								}
							}
						}
					}

					if (undeliveredOrders != null) {
						for (ServerManager.DeliverOrder dvOrder : undeliveredOrders) {
							if (vp.orderId.equals(dvOrder.orderId)) {
								if (tranxInfo.getSeqNo().equals(savedSeqNo)) {
									SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
									KPayLog.d(TAG, "Notice: orderId:" + vp.orderId
											+ " is delivered unsuccessfully at "
											+ df.format(new Date(vp.purchaseTime)));
									// Only an undelivered order that matches this purchase and seq
									// no attaches the purchase to the result, with its payload
									// stripped.
									vp.developerPayload = BillingServiceUtils.getPayload(vp.developerPayload);
									KPayLog.d(TAG, "Notice: developerPayload:" + vp.developerPayload);
									pResult.setVerifiedPurchase(vp, tranxInfo);
								}
							}
						}
					}

					tranxInfo.getListener().onPurchase(
							endTransactionForProduct(tranxInfo.getProduct().getId()), pResult);
				}
			});

			// Called from a click listener, which already runs on the UI thread, so the dialog is
			// shown directly.
			AlertDialog dialog = builder.create();
			dialog.show();
		}

	}

	// custom asynctask
	/**
	 * 개발 모드에서 실제 결제 없이 아이템 지급을 요청함
	 * 
	 */
	private class DeliverItemTaskDevMode extends AsyncTask<Object, Void, Void> {

		@Override
		protected Void doInBackground(Object... obj) {
			final TransactionInfo tranxInfo = (TransactionInfo) obj[0];
			final String productId = (String) obj[1];

			ServerManager.ServerResult serverResult = null;
			final PaymentResult pResult = new PaymentResult(PaymentResult.Level.DELIVER_ITEM_ERROR);
			final KuronekoErrorMessage errorMsg = new KuronekoErrorMessage();
			pResult.setErrorMessage(errorMsg);
			try {
				// Only the seq no is sent; there is no store purchase or signature in this mode.
				serverResult = serverManager.deliverItemsDevMode(tranxInfo.getSeqNo());
			} catch (ConnectTimeoutException cte) {
				pResult.getErrorMessage().setException(cte);
			} catch (SocketTimeoutException socketEx) {
				pResult.getErrorMessage().setException(socketEx);
			} catch (Exception e) {
				pResult.getErrorMessage().setException(e);
			}

			if (serverResult == null || serverResult.success == false) {
				pResult.getErrorMessage().setErrorMessage(getLocalizeString("error_message_item_deliver"));

				final String deliverErrorLog = getErrorLog(tranxInfo.getSeqNo(), tranxInfo.getProduct(), pResult);

				kuronekoDB.deleteLog(Integer.MAX_VALUE);
				kuronekoDB.insertErrorLog(Integer.MAX_VALUE, deliverErrorLog);

				// Same non-cancelable dialog that createDialog builds, assembled inline.
				final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setCancelable(false);

				String pkgName = activity.getPackageName();
				Resources res = activity.getResources();
				String title = activity.getString(res
						.getIdentifier("deliver_dialog_title", "string", pkgName));
				builder.setTitle(title);
				String msg = activity.getString(res.getIdentifier(
						"deliver_dialog_message", "string", pkgName));
				builder.setMessage(msg);

				String retry = activity.getString(res
						.getIdentifier("deliver_dialog_retry_button", "string", pkgName));
				builder.setPositiveButton(retry, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						new DeliverItemTaskDevMode().execute(tranxInfo, productId);
					}
				});

				String cancel = activity.getString(res
						.getIdentifier("deliver_dialog_cancel_button", "string", pkgName));

				builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cancelDeliverDialog(tranxInfo, pResult, deliverErrorLog);
					}
				});

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				});
			} else {
				final List<ServerManager.DeliverOrder> deliveredOrders = serverResult.successOrders;
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						PaymentResult pResult = new PaymentResult(PaymentResult.Level.RESULT_OK);
						// Only the first delivered order's game-server response is passed on.
						if (deliveredOrders.size() > 0) {
							pResult.setGameServerResponseContent(deliveredOrders.get(0).gameServerResponse);
						}
						// A PURCHASED record is built locally from the product id, the current
						// time, the game's payload and this package, with the other two fields
						// left empty.
						BillingSecurity.VerifiedPurchase purchased = new BillingSecurity.VerifiedPurchase(
								BillingSecurity.PurchaseState.PURCHASED, "", tranxInfo.getProduct().getId(), "",
								System.currentTimeMillis(), tranxInfo.getProduct().getPayload(), activity
										.getPackageName());
						pResult.setVerifiedPurchase(purchased, tranxInfo);

						tranxInfo.getListener().onPurchase(
								endTransactionForProduct(tranxInfo.getProduct().getId()), pResult);
					}
				});
			}

			return null;
		}

		/**
		 * On OK, sends the saved error log, deletes its row and ends the transaction with the
		 * DELIVER_ITEM_ERROR result.
		 */
		private void cancelDeliverDialog(
				final TransactionInfo tranxInfo, 
				final PaymentResult pResult,
				final String deliverErrorLog) {
			String pkgName = activity.getPackageName();
			Resources res = activity.getResources();
			String title = activity.getString(res
					.getIdentifier("deliver_dialog_title", "string", pkgName));
			String msg = activity.getString(res
					.getIdentifier("error_message_item_deliver_cancel", "string", pkgName));

			AlertDialog.Builder builder = createDialog(title, msg);

			String ok = activity.getString(res
					.getIdentifier("deliver_dialog_ok_button", "string", pkgName));
			builder.setNegativeButton(ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					sendErrorLog(deliverErrorLog);
					kuronekoDB.deleteLog(Integer.MAX_VALUE);
					tranxInfo.getListener().onPurchase(
							endTransactionForProduct(tranxInfo.getProduct().getId()), pResult);
				}
			});

			AlertDialog dialog = builder.create();
			dialog.show();
		}

	}

	/**
	 * Parameters are product id, purchase token, seq no, an optional success Runnable and an
	 * optional failure Runnable. The chosen Runnable is returned from the background step and run
	 * on the UI thread in onPostExecute.
	 */
	private class ConsumeItemTask extends AsyncTask<Object, Void, Runnable> {

		@Override
		protected Runnable doInBackground(Object... params) {

			String productId = (String) params[0];
			String purchaseToken = (String) params[1];
			String seqNo = (String) params[2];

			boolean consumed = getIabHelper().consume(productId, purchaseToken);
			if (!consumed) {

				// for reconsuming
				if (!TextUtils.isEmpty(seqNo)) {
					long insert = kuronekoDB.insertConsumeLog(seqNo, productId, purchaseToken);

					if (insert > 0) {
						KPayLog.d(TAG, "SeqNo = " + seqNo + " and its purchaseToken is inserted.");
					} else {
						KPayLog.d(TAG, "SeqNo = " + seqNo + " and its purchaseToken is not inserted.");
					}
				}

				// When fewer callbacks were passed, none runs.
				if (params.length >= 5) {
					return (Runnable) params[4];
				}
			} else {
				if (params.length >= 4) {
					return (Runnable) params[3];
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Runnable result) {
			if (result != null) {
				result.run();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Consumes every owned purchase up to and including the first one whose id matches the
	 * product, and only that one carries the callbacks. Fail is returned when nothing matched or
	 * on RemoteException. An empty list or any other exception runs neither callback.
	 */
	private class QueryPurchasedItemsTask extends AsyncTask<Object, Void, Runnable> {

		@Override
		protected Runnable doInBackground(Object... params) {
			Product product = (Product) params[0];
			Runnable success = (Runnable) params[1];
			Runnable fail = (Runnable) params[2];

			try {
				ArrayList<String> purchasedDataList = getIabHelper().queryPurchases();
				if (purchasedDataList.size() > 0) {
					boolean isSameId = false;

					for (String purchasedData : purchasedDataList) {
						BillingSecurity.VerifiedPurchase purchased = BillingSecurity.verifyPurchase(purchasedData);
						if (product.getId().equals(purchased.productId)) {
							new ConsumeItemTask().execute(purchased.productId, purchased.purchaseToken, "", success,
									fail);
							isSameId = true;
							// Purchases after the match are left unconsumed in this pass.
							break;
						} else {
							new ConsumeItemTask().execute(purchased.productId, purchased.purchaseToken, "");
						}
					}

					if (!isSameId) {
						return fail;
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				return fail;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Runnable result) {
			if (result != null) {
				result.run();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Order: notify package receivers, dispose the helper, stop the sender, save unsent logs,
	 * close the database, then drop the singleton.
	 */
	public void releaseResource() {
		KPayLog.d(TAG, "releaseResource");

		// broadcast a release request within this package
		if (activity != null) {
			Intent intent = new Intent("com.ixrorio.kuronekopayment.release.resource");
			String packageName = activity.getApplicationContext().getPackageName();
			intent.setPackage(packageName);
			intent.putExtra("com.ixrorio.kuronekopayment.key.release.resource", Base64.encode(packageName.getBytes()));
			activity.sendBroadcast(intent);
		}

		kuronekoHelper.dispose();

		// The flag ends the outer loop, and shutdownNow interrupts a pending poll or sleep; the
		// sender's catch puts back a log it was holding.
		workerRunning = false;
		logExecutor.shutdownNow();

		// New rows are numbered after the current count. Example: with 3 rows stored and 2 logs
		// queued, the logs get indexes 4 and 5.
		if (errorLogList.size() > 0) {
			int index = getErrorLogCount();

			for (String log : errorLogList) {
				long rowId = kuronekoDB.insertErrorLog(++index, log);
				KPayLog.d(TAG, "insertErrorLog::" + rowId);
			}
		}

		kuronekoDB.close();

		// The next getInstance builds a new instance and helper.
		_instance = null;
		kuronekoHelper = null;
		System.gc();
	}

	/** Only Google Play is served here (store_code "2"); the flag is kept for the game. */
	public void setIsAmazon(boolean isAmazon) {
		this.isAmazon = isAmazon;
	}

	/**
	 * Replaces any earlier price for the same id; in DEVELOP mode the int is sent as its decimal
	 * string.
	 */
	public void putProductIdPrice(String productId, int price) {
		productIdPrice.put(productId, price);
	}

	public void clearProductIdPriceMap() {
		productIdPrice.clear();
	}

	/** Consumes a purchase the game holds; a failed consume is kept under paymentSeq for a retry at the next start. */
	public void consumePurchase(boolean isAmazon, final String paymentSeq, final String productId,
			final String purchaseToken, String developerPayload) {
		// Waits for billing setup if needed; if setup fails, nothing is consumed or saved.
		whenBillingReady(new Runnable() {
			@Override
			public void run() {
				new ConsumeItemTask().execute(productId, purchaseToken, paymentSeq);
			}
		});
	}

	/** The game's pause: nothing is held open between calls, so there is nothing to stop. */
	public void pause() {
	}

	/**
	 * serverManager is static, so the domain applies to all later server calls.
	 */
	public void setServerDomain(ServerManager.Domain domain) {
		serverManager.setDomain(domain);
	}

	/**
	 * 결제 모드 설정함. 기본: PaymentMode.RELEASE RELEASE = 실제 결제 모드 QA = 테스트 아이템으로
	 * 결제하는 모드 DEVELOP = 결제 없이 아이템 지급을 요청하는 개발 모드
	 */
	public void setPaymentMode(PaymentMode mode) {
		// Read when each RequestPurchaseTask runs, not when a purchase completes.
		payMode = mode;
		KPayLog.d(TAG, payMode + " mode is set.");
	}

	/**
	 * Combines string resources with the game id, member id, transaction id and current time, then
	 * opens a mail chooser addressed to the fixed support mailbox.
	 */
	public void sendSupportMailToIxrorioCS(String gameId, String memberId, String transactionId) {

		String pkgName = activity.getPackageName();
		Resources res = activity.getResources();
		final String subject = activity.getString(res.getIdentifier("deliver_mail_subject", "string",
				pkgName));
		String text = activity.getString(res.getIdentifier("deliver_mail_text", "string", pkgName));
		String title = activity.getString(res.getIdentifier("deliver_mail_intent_title", "string",
				pkgName));

		final String mailText = text + "\n\nGameID:" + gameId + "\nMemberID:" + memberId + "\nTransactionID:"
				+ transactionId + "\nDate:" + getFormatDatetime();

		sendMail("cs-support@mail.example", subject, mailText, title);
	}

	/**
	 * Same appended details as the support mail, but with the address, subject and body text the
	 * caller supplies.
	 */
	public void sendSupportMailToOtherCS(String gameId, String memberId, String transactionId, String mailAddress,
			String mailSubject, String mailText) {

		String pkgName = activity.getPackageName();
		Resources res = activity.getResources();
		String title = activity.getString(res.getIdentifier("deliver_mail_intent_title", "string",
				pkgName));

		final String text = mailText + "\n\nGameID:" + gameId + "\nMemberID:" + memberId + "\nTransactionID:"
				+ transactionId + "\nDate:" + getFormatDatetime();

		sendMail(mailAddress, mailSubject, text, title);
	}

	/**
	 * ACTION_SENDTO with a mailto URI, shown through a chooser titled from resources.
	 */
	private void sendMail(String mailAddress, String mailSubject, String mailText, String intentTitle) {
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setType("message/rfc822");
		intent.setData(Uri.parse("mailto:" + mailAddress));
		intent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
		intent.putExtra(Intent.EXTRA_TEXT, mailText);

		activity.startActivity(Intent.createChooser(intent, intentTitle));
	}

	/**
	 * Looks up the string by resource name in the app's package. A missing name gives identifier
	 * 0, and getString then throws Resources.NotFoundException.
	 */
	private String getLocalizeString(String resId) {

		String pkgName = activity.getPackageName();
		Resources res = activity.getResources();

		return activity.getString(res.getIdentifier(resId, "string", pkgName));
	}

	/**
	 * Not cancelable, so the back key or an outside touch cannot dismiss it without a choice.
	 */
	private AlertDialog.Builder createDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);

		builder.setTitle(title);
		builder.setMessage(message);

		return builder;
	}

	/**
	 * An empty id is ignored and returns false. Otherwise the map keeps one entry per product, but
	 * the preferences hold only the latest pair, and commit writes it before the method returns.
	 */
	private boolean startTransaction(String transactionId, String productID) {
		if (!TextUtils.isEmpty(transactionId)) {
			synchronized (this) {
				_trxIdWithProduct.put(productID, transactionId);

				SharedPreferences userDefault = activity.getSharedPreferences("UserDefault", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = userDefault.edit();
				editor.putString(KP_TRANSACTION_ID, transactionId);
				editor.putString(KP_PRODUCT_ID, productID);
				editor.commit();

			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns "" when the product has no entry.
	 */
	private String getTransactionForProduct(String productID) {

		synchronized (this) {
			Object trxId = _trxIdWithProduct.get(productID);
			if (trxId != null) {
				return (String) trxId;
			} else {
				return "";
			}
		}
	}

	/**
	 * Only a non-empty entry is removed, and that removal also clears the saved preferences and
	 * the restore fields. The return value is the entry as found, which may be null or "", e.g.
	 * null for a product that never started a transaction.
	 */
	private String endTransactionForProduct(String productID) {
		String transactionId = null;

		synchronized (this) {
			transactionId = (String) _trxIdWithProduct.get(productID);
			if (!TextUtils.isEmpty(transactionId)) {
				_trxIdWithProduct.remove(productID);

				SharedPreferences userDefault = activity.getSharedPreferences("UserDefault", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = userDefault.edit();
				editor.remove(KP_TRANSACTION_ID);
				editor.remove(KP_PRODUCT_ID);
				editor.commit();

				_transactionId = "";
				_productId = "";
			}
		}
		return transactionId;
	}
}
