/*
 * Picks the single highest-priced ad for one unit from an ad response JSON. Keeps a copy of the
 * response cut down to just that ad, together with its price, and callers read both through
 * getPrice and getJson.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreativeSelection {
    private static final String TAG = "f";

    private final int price;

    @NonNull
    private final String json;

    @VisibleForTesting
    CreativeSelection(@NonNull String json, int price) {
        this.json = json;
        this.price = price;
    }

    @Nullable
    static CreativeSelection selectHighestPriceCreative(@NonNull JSONObject json, @NonNull String unitId) throws JSONException {
        JSONArray ads = json.getJSONArray("ads");
        List<JSONObject> adList = new ArrayList<>();
        for (int i = 0, length = ads.length(); i < length; i++) {
            final JSONObject ad = ads.getJSONObject(i);
            if (ad.getString("unit_id").equals(unitId) && !ad.isNull("price")) {
                adList.add(ad);
            }
        }
        if (adList.size() == 0) {
            LorlevikInternalLog.d(TAG, "no creatives");
            return null;
        } else if (adList.size() > 1) {
            Collections.sort(adList, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject lhs, JSONObject rhs) {
                    try {
                        // Sorts descending by price; an entry whose price can't be read as an int
                        // compares equal instead of stopping the sort.
                        return rhs.getInt("price") - lhs.getInt("price");
                    } catch (JSONException e) {
                        return 0;
                    }
                }
            });
        }
        // Parsing the serialized input gives a separate object, so removing and replacing "ads"
        // leaves the caller's JSON untouched.
        final JSONObject newJson = new JSONObject(json.toString());
        final JSONObject ad = adList.get(0);
        newJson.remove("ads");
        JSONArray newAds = new JSONArray();
        newAds.put(ad);
        newJson.put("ads", newAds);
        final int price = ad.getInt("price");
        LorlevikInternalLog.d(TAG, "success parse creative with price: %s", price);
        return new CreativeSelection(newJson.toString(), price);
    }

    public int getPrice() {
        return price;
    }

    @NonNull
    public String getJson() {
        return json;
    }
}
