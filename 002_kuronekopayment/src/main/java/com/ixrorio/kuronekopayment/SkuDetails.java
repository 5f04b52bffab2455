/*
 * Parses one store SKU JSON string into its fields and derives a bare numeric price and an
 * upper-case currency code from it. When price_amount_micros is positive, getPrice divides it down
 * and getCurrencyCode uses price_currency_code. Otherwise both fall back to the Currency that the
 * constructor matched from the symbol starting the formatted "price" string. The candidate
 * currencies are the KuronekoCurrency codes that Currency.getInstance accepts, tried in enum
 * order.
 */
package com.ixrorio.kuronekopayment;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class SkuDetails {
	private static final String TAG = "SkuDetails";
	private String mSku;

	private String mType;
	private String mSignPrice;
	private String mTitle;
	private String mDescription;
	private String mCurrencyCode;
	private String mJson;

	private Currency currency;
	private String price_currency_code;
	private long price_amount_micros = 0;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		mJson = jsonSkuDetails;
		JSONObject o = new JSONObject(mJson);
		mSku = o.optString("productId");
		mType = o.optString("type");
        mSignPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        price_currency_code = o.optString("price_currency_code");
        price_amount_micros = o.optLong("price_amount_micros");


        // Resolved once here from the formatted price; it stays null when that string is empty or
        // no candidate symbol prefixes it.
        currency = getCurrency(mSignPrice);

	}

	public String getSku() {
		return mSku;
	}

	public String getType() {
		return mType;
	}

	public String getPrice() {
		// JPY uses integer division, so 1200000000 micros gives "1200"; other codes divide as
		// double, so 990000 micros gives "0.99".
		if(price_amount_micros > 0){ // 新しい接口のため
			if(KuronekoCurrency.JPY.getCode().equals(price_currency_code)) {
				return String.valueOf(price_amount_micros / 1000000);
			} else {
				return String.valueOf(price_amount_micros / 1000000.0);
			}
		} else { // 旧い接口
			final String currencySymbol = currency.getSymbol();
        	// Strips the symbol prefix, so "$0.99" with symbol "$" leaves "0.99".
        	return mSignPrice.substring(currencySymbol.length());
		}
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getCurrencyCode() {
        if(!TextUtils.isEmpty(price_currency_code)) { // 新しい接口のため
        	return price_currency_code.toUpperCase();
        } else { // 旧い接口のため
        	mCurrencyCode = currency.getCurrencyCode();
        	return mCurrencyCode;
        }
	}

	private Currency getCurrency(String signPrice) {
		if(TextUtils.isEmpty(signPrice)) return null;

		Currency retCurrency = null;
		for (Currency currency : getAvailableCurrencies()) {
        	final String currencySymbol = currency.getSymbol();
        	// JPY is matched on either yen sign rather than on its getSymbol value, and the first
        	// matching currency ends the search.
        	if(KuronekoCurrency.JPY.getCode().equals(currency.getCurrencyCode())) {  // 全角の「￥」と半角の「¥」、二つバージョンが存在する
        		final String jpySymbol_ZEN = "￥"; // U+FFE5
        		final String jpySymbol_HAN = "¥";  // U+00A5
        		if(signPrice.startsWith(jpySymbol_ZEN) || signPrice.startsWith(jpySymbol_HAN)) {
        			retCurrency = currency;
        			KPayLog.d(TAG, currency.getCurrencyCode() + " : " + currency.getSymbol());
        			break;
        		}
        	} else {
        		if(signPrice.startsWith(currencySymbol)) {
        			retCurrency = currency;
        			KPayLog.d(TAG, currency.getCurrencyCode() + " : " + currency.getSymbol());
        			break;
        		}
        	}
        }

		return retCurrency;
	}

	private List<Currency> getAvailableCurrencies() {
		List<Currency> currencies = new ArrayList<Currency>();
		for (KuronekoCurrency kC : KuronekoCurrency.values()) {
			// A code that Currency.getInstance rejects is dropped, so the list can be shorter than
			// the enum.
			try {
				Currency currency = Currency.getInstance(kC.getCode());
				currencies.add(currency);
			} catch (Exception e){
				// サポート対象外の通貨が渡された場合、Currency.getInstanceメソッドが落ちることがある。
				// その場合、単に無視する。
			}
		}
		return currencies;
	}

	@Override
	public String toString() {
		return "SkuDetails:" + mJson;
	}
}
