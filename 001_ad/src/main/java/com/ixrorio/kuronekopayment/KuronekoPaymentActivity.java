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

import com.ixrorio.kuronekopayment.v.a_2;

/**
 * KuronekoPayment가 갖는 Activity입니다.
 * 사용자가 설치한 결제모듈을 실행하기 위한 부분으로
 * 의미없는 activity를 보여주지 않도록 하기위한 Activity입니다. 
 */
public final class KuronekoPaymentActivity extends Activity {

	private BroadcastReceiver releaseReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixrorio.kuronekopayment.release.resource".equals(action)) {
				String from = intent.getStringExtra("com.ixrorio.kuronekopayment.key.release.resource");
				// 데코드할수 없다면 패키지네임일 확률이 높음.
				try {
					from = new String(a_2.a(from));
				} catch(Exception e) {				
				}
				
				// 패키지네임이 일치하는지 파악.
				// 엉뚱한 패키지네임.
				if (!getApplicationContext().getPackageName().equals(from)) return;

				
				i.b(KuronekoPaymentActivity.class.getSimpleName(),
						"KuronekoPayment.releaseResource() is called by game client while In-App Billing is working on. Check your source code please.");
				
				// 현재 실행하고 있는 결제Activity를 종료해줍니다.
				try {
					finishActivity(708010807);
				}catch(Exception e){
				}
				finish();
				
				// 실행되는 개발자의 소스코드에 문제가 있다고 판단.
				System.gc();
				
				RuntimeException runtimeException = new RuntimeException(
						"KuronekoPayment.releaseResource() is called while In-App Billing is working on. Check your source code please.");
				throw runtimeException;
				
			}
		}
	};
	

	// 결제모듈이 실행된 다음 그 결과값을 받아오기 위한 메소드입니다.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 결제 요청 코드가 아니면 예외를 발생시킵니다.
		if (requestCode != 708010807) {
			super.onActivityResult(requestCode, resultCode, data);
			throw new RuntimeException("no permissioin for kuroneko");
		}

		// 결제 결과를 KuronekoPayment에 전달합니다.
		i.a("KuronekoPaymentActivity", "onActivityResult handled by KuronekoPayment.");
		m.N().g(this, resultCode, data);
	}
	
	// Configuration 이 변경되는 것을 감지합니다. 
	// - keypad
	// - orientation 등등...
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		i.a("KuronekoPaymentActivity", "onConfigurationChanged handled by KuronekoPayment.");
	}

	// 이함수는 KuronekoPayment Activity가 생성될때 호출됩니다.
	// 여기서 결제모듈을 실행시켜 줍니다.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Preview Window를 위한 Theme 지정 (Transparent)
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);

		View view = new View(this);
		setContentView(view);

		// 결제 진행을 위해 필요한 productID와 payload를 받아옵니다.
		Intent intent = this.getIntent();
		String productId = intent.getStringExtra("com.ixrorio.kuronekopayment.productid");
		String payload = intent.getStringExtra("com.ixrorio.kuronekopayment.payload");
		
		i.a("KuronekoPaymentActivity", "onCreate handled by KuronekoPayment.");

		if (TextUtils.isEmpty(productId) || TextUtils.isEmpty(payload)) {
			finish();
		} else {
			// kuroneko payment 로직을 실행시킵니다.
			m.N().h(this, productId, payload);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		i.a("KuronekoPaymentActivity", "onDestroy");
	}

	@Override
	public void onStart() {
		super.onStart();
		i.a("KuronekoPaymentActivity", "onStart");
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ixrorio.kuronekopayment.release.resource");
		IntentFilter rf = new IntentFilter(filter);
		registerReceiver(releaseReceiver, rf);
	}

	@Override
	public void onStop() {
		i.a("KuronekoPaymentActivity", "onStop");
		try {
			unregisterReceiver(releaseReceiver);
		} catch(Exception e) {}
		super.onStop();							
	}
	
}
