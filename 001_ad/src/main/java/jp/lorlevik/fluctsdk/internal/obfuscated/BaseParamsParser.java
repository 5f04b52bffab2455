/*
 * Flattens the "data" object of an ad unit's JSON into a string map and adds a fixed sdk_key
 * entry. Subclasses supply only the adapter class name.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.lorlevik.fluctsdk.shared.AdNetwork;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseParamsParser implements AdUnit {

    /**
     * Throws JSONException when "data" is missing or is not an object. sdk_key is put last, so it
     * overwrites any sdk_key already present in data.
     */
    @NonNull
    @Override
    public Map<String, String> parse(@NonNull JSONObject jsonObject) throws JSONException {
        Map<String, String> map = new HashMap<>();
        Iterator<String> iterator = jsonObject.getJSONObject("data").keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            map.put(key, jsonObject.getJSONObject("data").getString(key));
        }
        map.put("sdk_key", "YOUR_APPLOVIN_SDK_KEY");

        return map;
    }

    public static class AppLovinParamsParser extends BaseParamsParser {
        @NonNull
        @Override
        public String getAdapterClassName() {
            return AdNetwork.APP_LOVIN.getRewardedVideoClassName();
        }
    }
}
