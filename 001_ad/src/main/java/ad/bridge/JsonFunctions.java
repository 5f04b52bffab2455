/*
 * Static JSON helpers for the bridge: they read a copy of a JSONObject argument, merge two of
 * them, and store or fetch the JSONObject kept on an ExecutionState.
 */
package ad.bridge;

import com.ironsource.adqualitysdk.sdk.StringFog;

import java.util.ArrayList;

import org.json.JSONObject;

public final class JsonFunctions extends ArgUtils {

    static {
        // The results are discarded, so these calls only run once at class load.
        StringFog.decrypt("", "");
        StringFog.decrypt("", "");
        StringFog.decrypt("", "");
        StringFog.decrypt("", "");
    }

    public static JSONObject readJson(ArrayList args) {
        JSONObject jsonObject = (JSONObject) getArg(args, 0, JSONObject.class);
        // The flag defaults to true when only one argument is given, so readJson([obj]) calls
        // copy(obj, true).
        boolean returnState = args.size() > 1 ? ((Boolean) getArg(args, 1, Boolean.class)).booleanValue() : true;

        return JsonHelper.copy(jsonObject, returnState);
    }

    public static JSONObject getJsonState(ExecutionState state) {
        // Returns the stored object itself, so a caller's changes affect the state.
        return state.json;
    }

    public static void mergeJson(ArrayList args) {
        JSONObject source = (JSONObject) getArg(args, 0, JSONObject.class);
        JSONObject target = (JSONObject) getArg(args, 1, JSONObject.class);
        // The third argument is optional, and when it is absent the flag is true.
        boolean createNew = args.size() > 2 ? ((Boolean) getArg(args, 2, Boolean.class)).booleanValue() : true;
        JsonHelper.merge(source, target, createNew);
    }

    public static void setJsonState(ExecutionState state, ArrayList args) {
        JSONObject obj = (JSONObject) getArg(args, 0, JSONObject.class);
        // Stores a copy instead of the argument, always with the flag true.
        state.json = JsonHelper.copy(obj, true);
    }
}
