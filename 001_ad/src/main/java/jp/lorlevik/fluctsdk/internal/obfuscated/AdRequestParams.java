/*
 * Holds one ad request's values and turns them into a flat JSON object with short keys. The
 * constructor sets every field once, and all fields are final. toJson always writes the twelve
 * required keys. It adds each nullable key only when its value is present. toString reuses that
 * JSON as the object's text form.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class AdRequestParams {

    @NonNull
    public final String deliveryType;
    @NonNull
    public final String advertisingId;
    public final boolean limitAdTracking;
    @NonNull
    public final String bundle;
    @NonNull
    public final String sdkVersion;
    @NonNull
    public final String osVersion;
    @NonNull
    public final String appVersion;
    @NonNull
    public final String deviceModel;
    @NonNull
    public final String networkStatus;
    @NonNull
    public final String mimeTypes;
    @NonNull
    public final String apiVersion;
    @NonNull
    public final String lorlevikUid;
    @Nullable
    public final String deviceWidth;
    @Nullable
    public final String deviceHeight;
    @Nullable
    public final String mobileNetworkCode;
    @Nullable
    public final String mobileCountryCode;
    @Nullable
    public final String publisherProvidedId;
    @Nullable
    public final String yearOfBirth;
    @Nullable
    public final String gender;
    @Nullable
    public final String omidPartnerName;
    @Nullable
    public final String omidPartnerVersion;

    /**
     * Stores each of the twenty-one arguments as is, with no checks. Most parameters are Strings,
     * so swapping two neighbours still compiles; the call site's order must match this list.
     */
    public AdRequestParams(
            @NonNull String deliveryType,
            @NonNull String advertisingId,
            boolean limitAdTracking,
            @NonNull String bundle,
            @NonNull String sdkVersion,
            @NonNull String osVersion,
            @NonNull String appVersion,
            @NonNull String deviceModel,
            @NonNull String networkStatus,
            @NonNull String mimeTypes,
            @NonNull String apiVersion,
            @NonNull String lorlevikUid,
            @Nullable String deviceWidth,
            @Nullable String deviceHeight,
            @Nullable String mobileNetworkCode,
            @Nullable String mobileCountryCode,
            @Nullable String publisherProvidedId,
            @Nullable String yearOfBirth,
            @Nullable String gender,
            @Nullable String omidPartnerName,
            @Nullable String omidPartnerVersion
    ) {
        this.deliveryType = deliveryType;
        this.advertisingId = advertisingId;
        this.limitAdTracking = limitAdTracking;
        this.bundle = bundle;
        this.sdkVersion = sdkVersion;
        this.osVersion = osVersion;
        this.appVersion = appVersion;
        this.deviceModel = deviceModel;
        this.networkStatus = networkStatus;
        this.mimeTypes = mimeTypes;
        this.apiVersion = apiVersion;
        this.lorlevikUid = lorlevikUid;
        this.deviceWidth = deviceWidth;
        this.deviceHeight = deviceHeight;
        this.mobileNetworkCode = mobileNetworkCode;
        this.mobileCountryCode = mobileCountryCode;
        this.publisherProvidedId = publisherProvidedId;
        this.yearOfBirth = yearOfBirth;
        this.gender = gender;
        this.omidPartnerName = omidPartnerName;
        this.omidPartnerVersion = omidPartnerVersion;
    }

    /**
     * Builds a new JSONObject on each call, so edits to a returned object never reach this
     * instance or later calls.
     */
    @NonNull
    JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("deliveryType", deliveryType);
        jsonObject.put("ifa", advertisingId);
        // The flag is sent as the string "1" or "0", not as a JSON boolean. For example,
        // limitAdTracking true gives "lmt":"1".
        jsonObject.put("lmt", limitAdTracking ? "1" : "0");
        jsonObject.put("bundle", bundle);
        jsonObject.put("sv", sdkVersion);
        jsonObject.put("osv", osVersion);
        jsonObject.put("apv", appVersion);
        jsonObject.put("dm", deviceModel);
        jsonObject.put("ns", networkStatus);
        jsonObject.put("mimes", mimeTypes);
        jsonObject.put("api", apiVersion);
        jsonObject.put("lorlevik_uid", lorlevikUid);

        // Each nullable value from here on is added only when non-null, so an absent value means a
        // missing key. An empty string is still written, since only null is tested.
        if (deviceWidth != null) {
            jsonObject.put("devicew", deviceWidth);
        }

        if (deviceHeight != null) {
            jsonObject.put("deviceh", deviceHeight);
        }

        if (mobileNetworkCode != null) {
            jsonObject.put("mnc", mobileNetworkCode);
        }

        if (mobileCountryCode != null) {
            jsonObject.put("mcc", mobileCountryCode);
        }

        if (publisherProvidedId != null) {
            jsonObject.put("ppid", publisherProvidedId);
        }

        if (yearOfBirth != null) {
            jsonObject.put("yob", yearOfBirth);
        }

        if (gender != null) {
            jsonObject.put("gender", gender);
        }

        // The partner name and version go out as a pair. If either is null, neither key is
        // written; for example, a name with a null version produces no "omidpn".
        if (omidPartnerName != null && omidPartnerVersion != null) {
            jsonObject.put("omidpn", omidPartnerName);
            jsonObject.put("omidpv", omidPartnerVersion);
        }

        return jsonObject;
    }

    @Override
    @NonNull
    public String toString() {
        // Returns the compact JSON text. toString cannot declare a checked exception, so a
        // JSONException from toJson is rethrown wrapped in a RuntimeException.
        try {
            return toJson().toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
