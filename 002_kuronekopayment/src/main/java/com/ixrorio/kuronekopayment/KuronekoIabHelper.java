package com.ixrorio.kuronekopayment;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * googleplay In-App Billing API를 호출하여 처리 결과를 KuronekoPayment에 전달하는 구현체이다.
 * 
 */
class KuronekoIabHelper {
	
	/** log name */
	private static String TAG = "KuronekoIabHelper";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;

	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;

	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/**
	 * 응답코드를 나타내는 상수이다.
	 */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";

	// Keys for the responses from InAppBillingService

	/**
	 * 상품목록을 나타내는 응답상수
	 */
	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";

	/**
	 * buy intent에 대한 응답상수
	 */
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";

	/**
	 * 아이템 구매 정보에 대한 응답상수
	 */
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

	/**
	 * 구매 정보의 서명에 대한 응답상수
	 */
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

	/**
	 * 아이템에 대한 응답상수
	 */
	public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";

	/**
	 * 사용자가 구매한 상품에 대한 상세 정보 응답상수
	 */
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";

	/**
	 * 사용자가 구매한 상품 정보의 서명 목록을 나타내는 응답상수
	 */
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

	/**
	 * 다음 조회 결과를 위한 continuation token 응답상수
	 */
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	/**
	 * item type을 나타내는 상수 (실제 아이템)
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * Google 제공 In Billing Programming에서 설명하는 in-app version
	 */
	public static final int INAPP_BILLING_VER = 3;

	/**
	 * 상품목록을 조회할때 rpc호출 시 사용되는 상수
	 */
	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	/**
	 * 상품목록을 조회할때 rpc호출 시 사용하는 상수
	 */
	public static final String GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";

	/**
	 * GooglePlay에서 정책상 구매테스트를 하기 위해서 제공하는 정적 아이템 목록
	 */
	public static final String[] GOOGLE_TEST_ITEM_IDS = new String[] {
			"android.test.purchased", "android.test.canceled",
			"android.test.refunded", "android.test.item_unavailable" };

	/**
	 * 요청코드
	 */
	static final int KURONEKO_REQUEST_CODE = 708010807;

	// productId intent extra key for purchaseGoods activity
	/**
	 * Activity 시작 시 intent에 상품아이디를 담기 위한 상수
	 */
	static final String INTENT_EXTRA_KEY_PRODUCTID = "com.ixrorio.kuronekopayment.productid";

	// development intent extra key for purchaseGoods activity
	/**
	 * Activity 시작 시 intent에 payload를 담기 위한 상수.
	 */
	static final String INTENT_EXTRA_KEY_DEVLOAD = "com.ixrorio.kuronekopayment.payload";
	
	// intent action for releasing resources
	/**
	 * 리소스 해제를 요청하는 액션 이름.
	 */
	static final String ACTION_RELEASE_RESOURCE = "com.ixrorio.kuronekopayment.release.resource";
	
	// extra key for releasing resources
	/**
	 * 메모리등의 리소스를 해제하는 명령을 나타내기 위한 상수
	 */
	static final String EXTRAS_KEY_RELEASE_RESOURCE = "com.ixrorio.kuronekopayment.key.release.resource";
	
	/**
	 * 서비스 바인딩에 사용하는 application context.
	 */
	Context context;

	/**
	 * In-App Billing Provider Service
	 */
	IInAppBillingService mService;

	/**
	 * Service가 생성될때 필요한 connection 객체
	 */
	ServiceConnection mServiceConn;

	/**
	 * 처리 결과를 전달받는 payment 객체.
	 */
	private KuronekoPayment kuroneko;

	/**
	 * 초기화 생성자
	 * 
	 * @param ctx
	 *            context
	 * @param kuroneko
	 */
	KuronekoIabHelper(Context ctx, KuronekoPayment kuroneko) {
		context = ctx.getApplicationContext();
		this.kuroneko = kuroneko;
	}

	/**
	 * 빌링서버를 초기화하고, 초기화가 완료된 이후에 결과를 콜백으로 통보한다.<br> 
	 * 이메소드를 사용한다면 초기화 status 가 결과로 넘어옴.<br> 
	 * 정상적인 시나리오라면 이 메소드를 통해 초기화한 이후부터 
	 * 결제 Activity를 사용할 수 있으며 실패시에도 다시 재시도를 해주어야 한다.
	 * 
	 * @return boolean status
	 */
	boolean startSetup(final OnIabSetupFinishedListener listener) {
		// Connection to IAB service
		KPayLog.d(TAG, "Starting in-app billing setup.");
		mServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				KPayLog.d(TAG, "Billing service disconnected.");
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				KPayLog.d(TAG, "Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(service);

				// IsBillingSupported V.3 지원여부 체크
				String packageName = context.getPackageName();
				try {
					KPayLog.d(TAG, "Checking for in-app billing 3 support.");

					// check for in-app billing v3 support
					int response = mService.isBillingSupported(INAPP_BILLING_VER, packageName,
							ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						/*
						 * SUCCESS(0), SERVICE_UNAVAILABLE(2),
						 * BILLING_UNAVAILABLE(3), DEVELOPER_ERROR(5)
						 */
						if (listener != null) {
							KPayLog.d(TAG, "Error checking for billing v3 support.");
							PaymentResult result = new PaymentResult(
									PaymentResult.Level.RESULT_BILLING_UNAVAILABLE);
							listener.onIabSetupFinished(result);
						}
						return;
					}

					KPayLog.d(TAG, "In-app billing version 3 supported for " + packageName);
					if (listener != null) {
						PaymentResult result = new PaymentResult(PaymentResult.Level.RESULT_OK);
						listener.onIabSetupFinished(result);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					
					if (listener != null) {
						PaymentResult result = new PaymentResult(
								PaymentResult.Level.REMOTE_EXCEPTION);
						KuronekoErrorMessage errorMessage = new KuronekoErrorMessage();
						errorMessage.setException(e);
						result.setErrorMessage(errorMessage);
						listener.onIabSetupFinished(result);
					}
				}
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		if (!context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
			return context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		}
		
		// 결제 서비스를 찾을 수 없는 경우
		PaymentResult result = new PaymentResult(PaymentResult.Level.RESULT_BILLING_UNAVAILABLE);
		if (listener != null) {
			listener.onIabSetupFinished(result);
		}
		return false;
	}

	/**
	 * 상품 구매 flow를 시작한다.
	 * 
	 * @param activity
	 *            purchaseGoods activity 인텐트에 대상
	 * @param productId
	 *            구매상품을 나타내는 아이디
	 * @param payload
	 *            구매 요청에 함께 전달하는 developer payload
	 */
	void launchPurchaseFlow(KuronekoPaymentActivity activity, String productId, String payload) {
		try {
			KPayLog.d(TAG, "Constructing buy intent for " + productId);
			Bundle buyIntentBundle = mService.getBuyIntent(KuronekoIabHelper.INAPP_BILLING_VER,
					context.getPackageName(), productId, ITEM_TYPE_INAPP, payload);
			int response = getResponseCodeFromBundle(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				KPayLog.d(TAG, "Unable to buy item, Error response: " + getResponseDesc(response));
				activity.finish();
				kuroneko.handlePurchaseResult(response);
				return;
			}

			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			KPayLog.d(TAG, "Launching buy intent for " + productId + ". Request code: "
					+ KURONEKO_REQUEST_CODE);
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
					KURONEKO_REQUEST_CODE, new Intent(), 0, 0, 0);
		} catch (RemoteException e) {
			KPayLog.d(TAG, "RemoteException while launching purchase flow for sku "
					+ productId);
			e.printStackTrace();
			activity.finish();
			kuroneko.handlePurchaseResult(e);
		} catch (IntentSender.SendIntentException e) {
			KPayLog.d(TAG, "SendIntentException while launching purchase flow for sku " + productId);
			e.printStackTrace();
			activity.finish();
			kuroneko.handlePurchaseResult(BILLING_RESPONSE_RESULT_ERROR);
		}
	}

	/**
	 * 상품이 구매되었을때 callback.
	 * 
	 * @param activity
	 * @param resultCode
	 *            purchaseGoods activity에서 전달되는 결과코드
	 * @param data
	 *            purchaseGoods fragment 또는 다른 activity에서 전달되는 데이터.
	 */
	void handleActivityResult(KuronekoPaymentActivity activity, int resultCode, Intent data) {
		if (data == null) {
			KPayLog.d(TAG, "Null data in IAB activity result.");
			activity.finish();
			kuroneko.handlePurchaseResult(BILLING_RESPONSE_RESULT_ERROR);
			return;
		}

		int responseCode = getResponseCodeFromIntent(data);
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			KPayLog.d(TAG, "Successful resultcode from purchase activity.");
			KPayLog.d(TAG, "Purchase data: " + purchaseData);
			KPayLog.d(TAG, "Data signature: " + dataSignature);
			KPayLog.d(TAG, "Extras: " + data.getExtras());
			if (TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(dataSignature)) {
				boolean isTestItem = false;
				if (!TextUtils.isEmpty(purchaseData)) {
					BillingSecurity.VerifiedPurchase purchase = BillingSecurity.verifyPurchase(purchaseData);
					for (String itemId : GOOGLE_TEST_ITEM_IDS) {
						if (itemId.equals(purchase.productId)) {
							isTestItem = true;
							break;
						}
					}
				}
				if (!isTestItem) {
					KPayLog.d(TAG, "BUG: either purchaseData or dataSignature is null.");
					activity.finish();
					kuroneko.handlePurchaseResult(BILLING_RESPONSE_RESULT_ERROR);
				} else {
					activity.finish();
					kuroneko.handlePurchaseState(purchaseData, dataSignature, isTestItem);
				}
				return;
			}
			activity.finish();
			kuroneko.handlePurchaseState(purchaseData, dataSignature);

		} else if (resultCode == Activity.RESULT_OK) {
			// result code was OK, but in-app billing response was not OK.
			KPayLog.d(TAG, "Result code was OK but in-app billing response was not OK: "
					+ getResponseDesc(responseCode));
			activity.finish();
			kuroneko.handlePurchaseResult(responseCode);

		} else if (resultCode == Activity.RESULT_CANCELED) {
			KPayLog.d(TAG, "Purchase canceled - Response: " + getResponseDesc(responseCode));
			activity.finish();
			if (responseCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
				// 이미 구매하여 소비처리되지 않은 상품이 있는 경우
				kuroneko.handlePurchaseResultItemOwned();
			} else {
				// user canceled.
				kuroneko.handlePurchaseResult(BILLING_RESPONSE_RESULT_USER_CANCELED);
			}

		} else {
			KPayLog.d(TAG, "Purchase failed. Result code: " + Integer.toString(resultCode)
					+ ". Response: " + getResponseDesc(responseCode));
			activity.finish();
			kuroneko.handlePurchaseResult(responseCode);
		}
	}

	/**
	 * 상품을 소비한다.<br>
	 * GooglePlay에 대한 호출은 network 상태이므로, 메인스레드 이외의 백그라운드 스레드에서 호출해야 한다.
	 * 
	 * @param sku
	 *            상품식별자
	 * @param purchaseToken
	 *            구매 토큰
	 * @return RemoteException이 발생한 경우에만 false
	 */
	boolean consume(String sku, String purchaseToken) {
		try {
			int response = mService.consumePurchase(INAPP_BILLING_VER, context.getPackageName(),
					purchaseToken);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				KPayLog.d(TAG, "Successfully consumed sku: " + sku);
			} else if (response == BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED) {
				KPayLog.d(TAG, "consuming sku " + sku + ". " + getResponseDesc(response));
			} else {
				KPayLog.d(TAG, "Error consuming consuming sku " + sku + ". "
						+ getResponseDesc(response));
			}
		} catch (RemoteException e) {
			return false;
		}
		return true;
	}

	/**
	 * 현재 사용자가 보유하고 있는 상품에 대한 조회를 한다. GooglePlay에 대한 호출은 network 상태이므로, 메인스레드 이외의
	 * 백그라운드 스레드에서 호출해야 한다.
	 * 
	 * @return 구매정보 목록
	 * @throws RemoteException
	 */
	ArrayList<String> queryPurchases() throws RemoteException {
		// Query purchases
		ArrayList<String> result = new ArrayList<String>();

		// If there are more purchases available, continuationToken will contain
		// a token you can use to
		// get the next page of results.
		String continueToken = null;
		do {
			KPayLog.d(TAG, "Calling getPurchases with continuation token: " + continueToken);
			Bundle ownedItems = mService.getPurchases(INAPP_BILLING_VER, context.getPackageName(),
					ITEM_TYPE_INAPP, continueToken);

			int response = getResponseCodeFromBundle(ownedItems);
			KPayLog.d(TAG, "Owned items response: " + String.valueOf(response));
			if (response != BILLING_RESPONSE_RESULT_OK) {
				KPayLog.d(TAG, "getPurchases() failed: " + getResponseDesc(response));
				return result;
			}
			if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST)
					|| !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
					|| !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
				KPayLog.d(TAG, "Bundle returned from getPurchases() doesn't contain required fields.");
				return result;
			}

			ArrayList<String> ownedSkus = ownedItems.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
			ArrayList<String> purchaseDataList = ownedItems
					.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems
					.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);

			for (int i = 0; i < purchaseDataList.size(); ++i) {
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				String sku = ownedSkus.get(i);

				KPayLog.d(TAG, "getPurchases()::" + purchaseData);
			}

			result.addAll(purchaseDataList);

			continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
			KPayLog.d(TAG, "Continuation token: " + continueToken);
		} while (!TextUtils.isEmpty(continueToken));

		return result;
	}

	/**
	 * 상품정보를 조회한다. GooglePlay에 대한 호출은 network 상태이므로, 메인스레드 이외의 백그라운드 스레드에서 호출해야 한다.
	 * 
	 * @param productId
	 *            상품아이디
	 * @return 일치하는 상품정보, 없으면 null
	 * @throws RemoteException
	 * @throws JSONException
	 */
	SkuDetails querySkuDetails(String productId) throws RemoteException, JSONException {
		KPayLog.d(TAG, "Querying SKU details.");
		ArrayList<String> skuList = new ArrayList<String>();
		skuList.add(productId);
		
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
		Bundle skuDetails = mService.getSkuDetails(KuronekoIabHelper.INAPP_BILLING_VER, context.getPackageName(),
				KuronekoIabHelper.ITEM_TYPE_INAPP, querySkus);

		if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
			int response = getResponseCodeFromBundle(skuDetails);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				KPayLog.d(TAG, "getSkuDetails() failed: " + getResponseDesc(response));
			} else {
				KPayLog.d(TAG, "getSkuDetails() returned a bundle with neither an error nor a detail list.");
			}
			return null;
		}

		ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
		SkuDetails d = null;
		for (String thisResponse : responseList) {
			SkuDetails skuDetail = new SkuDetails(thisResponse);
			KPayLog.d(TAG, "Got sku details: " + skuDetail);

			if (productId.equals(skuDetail.getSku())) {
				d = skuDetail;
				break;
			}
		}
		return d;
	}

	/**
	 * 응답에 대한 결과를 메시지 블록으로 반환한다.
	 * 
	 * @param code
	 *            결과코드
	 * @return 결과 메시지
	 */
	static String getResponseDesc(int code) {
        String[] iab_msgs = ("0:OK/1:User Canceled/2:Unknown/" +
                        "3:Billing Unavailable/4:Item unavailable/" +
                        "5:Developer Error/6:Error/7:Item Already Owned/" +
                        "8:Item not owned").split("/");
        String[] igp_msgs = ("0:OK/-1001:Remote exception during initialization/" +
                        "-1002:Bad response received/" +
                        "-1003:Purchase signature verification failed/" +
                        "-1004:Send intent failed/" +
                        "-1005:User cancelled/" +
                        "-1006:Unknown purchase response/" +
                        "-1007:Missing token/" +
                        "-1008:Unknown error").split("/");

        if (code >= 0 && code < iab_msgs.length) {
            return iab_msgs[code];
        }
        return String.valueOf(code) + ":Unknown";
	}

	/**
	 * 응답과 관련된 결과코드를 Bundle 객체에서 조회한다.
	 * 
	 * @param bundle
	 * @return 결과코드
	 */
	int getResponseCodeFromBundle(Bundle bundle) {
		Object value = bundle.get(RESPONSE_CODE);

		if (value == null) {
			KPayLog.d(TAG, "Bundle with null response code, assuming OK (known issue)");
			return BILLING_RESPONSE_RESULT_OK;
		} else if (value instanceof Integer) {
			return ((Integer) value).intValue();
		} else if (value instanceof Long) {
			return (int) ((Long) value).longValue();
		} else {
			KPayLog.d(TAG, "Unexpected type for bundle response code.");
			KPayLog.d(TAG, value.getClass().getName());
			throw new RuntimeException("Unexpected type for bundle response code: "
					+ value.getClass().getName());
		}
	}

	/**
	 * 응답과 관련된 결과코드를 Intent 객체에서 조회한다.
	 * 
	 * @param i
	 * @return 결과코드
	 */
	int getResponseCodeFromIntent(Intent i) {
		Object value = i.getExtras().get(RESPONSE_CODE);
		if (value == null) {
			KPayLog.d(TAG, "Intent with no response code, assuming OK (known issue)");
			return BILLING_RESPONSE_RESULT_OK;
		} else if (value instanceof Integer) {
			return ((Integer) value).intValue();
		} else if (value instanceof Long) {
			return (int) ((Long) value).longValue();
		} else {
			KPayLog.d(TAG, "Unexpected type for intent response code.");
			KPayLog.d(TAG, value.getClass().getName());
			return BILLING_RESPONSE_RESULT_ERROR;
		}
	}

	/**
	 * 자원을 해제한다.
	 */
	void dispose() {
		if (mServiceConn != null && context != null) {
			KPayLog.d(TAG, "Unbinding from service.");
			context.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
	}

	/**
	 * Kuroneko 초기화해서 처리된 이후에 호출할 콜백리스너 인터페이스
	 * 
	 */
	interface OnIabSetupFinishedListener {
		/**
		 * 인앱 빌링 초기화가 완료되면 호출된다.<br>
		 * 초기화 결과는 파라미터로 전달되는 result에 포함되어 있다.
		 * 
		 * @param result
		 */
		public void onIabSetupFinished(PaymentResult result);
	}

}
