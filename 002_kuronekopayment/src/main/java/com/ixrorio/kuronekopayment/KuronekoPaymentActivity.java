/*
 * Hosts an in-app purchase flow inside an otherwise empty, translucent activity. onCreate reads a
 * product id and a payload from the launching intent and hands them, with this activity, to the
 * shared helper from KuronekoPayment. The helper's result comes back through onActivityResult
 * under KURONEKO_REQUEST_CODE. While the activity is started, a receiver listens for a
 * release-resource broadcast. It is registered in onStart and unregistered in onStop, so it only
 * reacts between those two calls.
 */
package com.ixrorio.kuronekopayment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.ixrorio.kuronekopayment.util.Base64;

// KuronekoPayment Activity for PurchaseFlow
public final class KuronekoPaymentActivity extends Activity {
	
	private static final String TAG = "KuronekoPaymentActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// The theme is set before the content view is attached, so the blank View is drawn with
		// the translucent, title-less theme.
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		View view = new View(this);
		setContentView(view);
		
		Intent i = getIntent();
		String iabPurchaseItemId = i.getStringExtra("com.ixrorio.kuronekopayment.productid");
		String iabPurchasePayload = i.getStringExtra("com.ixrorio.kuronekopayment.payload");
		
		KPayLog.d(TAG, "onCreate handled by KuronekoPayment.");
		
		// Both extras must be non-empty; if either is missing or empty, the activity finishes at
		// once and no purchase starts.
		if (!TextUtils.isEmpty(iabPurchaseItemId) && !TextUtils.isEmpty(iabPurchasePayload)) {
			KuronekoPayment.getIabHelper().launchPurchaseFlow(this, iabPurchaseItemId, iabPurchasePayload);
		} else {
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only the helper's own request code is handled. Any other code is passed to the
		// superclass and then a RuntimeException is thrown.
		if (requestCode == KuronekoIabHelper.KURONEKO_REQUEST_CODE) {
			KPayLog.d(TAG, "onActivityResult handled by KuronekoPayment.");
			KuronekoPayment.getIabHelper().handleActivityResult(this, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
			throw new RuntimeException("no permissioin for kuroneko");
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		KPayLog.d(TAG, "onConfigurationChanged handled by KuronekoPayment.");
	}
	
	/**
	 * Reacts only when the broadcast names this app's own package. It then closes the purchase
	 * screen and this activity, and throws.
	 */
	private BroadcastReceiver releaseResourceListener = new BroadcastReceiver(){
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixrorio.kuronekopayment.release.resource".equals(action)){
				String pkgName = intent.getStringExtra("com.ixrorio.kuronekopayment.key.release.resource");
				// If decoding throws, the exception is ignored and the undecoded extra stays in
				// pkgName to be compared as is.
				try {
					byte[] pkgNameByte = Base64.decode(pkgName);
					pkgName = new String(pkgNameByte);
				} catch (Exception e) {}
				if (getApplicationContext().getPackageName().equals(pkgName)){
					KPayLog.e(TAG, "KuronekoPayment.releaseResource() is called by game client while In-App Billing is working on. Check your source code please.");
					try {
						// Closes the screen started under the helper's request code before this
						// activity finishes; a failure there is ignored so finish still runs.
						finishActivity(KuronekoIabHelper.KURONEKO_REQUEST_CODE);
					} catch (Exception e){}
					finish();
					System.gc();
					throw new RuntimeException("KuronekoPayment.releaseResource() is called while In-App Billing is working on. Check your source code please.");
				}
			}
		}
	};
	
	@Override
	public void onStart() {
		super.onStart();
		KPayLog.d(TAG, "onStart");
		IntentFilter f = new IntentFilter();
		f.addAction("com.ixrorio.kuronekopayment.release.resource");		
		// Registered here and removed in onStop, so broadcasts sent while the activity is stopped
		// are not seen.
		registerReceiver(releaseResourceListener, f);
	}
	
	@Override
	public void onStop() {
		KPayLog.d(TAG, "onStop");
		try {
			// unregisterReceiver throws if the receiver is not registered; the error is swallowed
			// so super.onStop still runs.
			unregisterReceiver(releaseResourceListener);
		} catch (Exception e){}
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		KPayLog.d(TAG, "onDestroy");
	}
}
