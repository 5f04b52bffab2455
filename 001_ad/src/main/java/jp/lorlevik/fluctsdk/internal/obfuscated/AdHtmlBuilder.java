/*
 * Builds a complete HTML page that loads a display ad through an external script loader, despite
 * the interface method's name returning page markup rather than a URL. buildUrl converts the
 * request values to strings and passes them in a fixed order to buildHtml, which splices them into
 * a template. The string form of the request params object becomes the dlvParams JavaScript
 * literal and is written to the debug log first.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import jp.lorlevik.fluctsdk.shared.LogWriter;

public class AdHtmlBuilder implements RequestUrlBuilder {

    private static final String TAG = "i";

    @Override
    public String buildUrl(@NonNull final String groupId,
                           @NonNull final String unitId,
                           @NonNull final AdRequestParams param,
                           @NonNull final String connector,
                           final int width,
                           final int adWidth,
                           final int adHeight,
                           @Nullable final String targeting,
                           @NonNull final LogWriter logWriter) {

        // append dlv params
        final String dlvParamsJson = param.toString();
        // The logged text is exactly the string embedded in the page, so the log shows what the ad
        // script receives as dlvParams.
        logWriter.debug(TAG, String.format(Locale.ROOT, "DlvParams: `%s`", dlvParamsJson));

        // The arguments are positional strings, and buildHtml takes them in a different order from
        // this method (width first, groupId last), so swapping two still compiles but yields a
        // wrong page. The debug flag becomes the bare JavaScript literal true or false. A null
        // targeting gives an empty fragment and no setTargetingBulk call; any other value is
        // inserted unquoted as a script expression.
        return buildHtml(
                String.valueOf(width),
                unitId,
                DebugSettings.isDebug() ? "true" : "false",
                connector,
                String.valueOf(adWidth),
                String.valueOf(adHeight),
                dlvParamsJson,
                targeting == null ? "" : String.format(Locale.ROOT, "cmd.setTargetingBulk(%s);", targeting),
                groupId
        );
    }

    /**
     * All values are inserted verbatim into HTML and JavaScript. unitId appears in the class name,
     * the selector and the object key, so they always match. width 320 gives "width=320" in the
     * viewport. lorlevikSdkEnv and the connector script come before the external loader, and the
     * cmd.push callback comes after it.
     */
    private static String buildHtml(@NonNull final String width,
                                    @NonNull final String unitId,
                                    @NonNull final String isDebug,
                                    @NonNull final String connector,
                                    @NonNull final String adWidth,
                                    @NonNull final String adHeight,
                                    @NonNull final String dlvParamsJson,
                                    @NonNull final String targetingScript,
                                    @NonNull final String groupId) {
        // unitId is written unquoted as an object key and quoted only inside the selector string,
        // so for unitId 123 the page passes {123: ".lorlevik-unit-123"}. By JavaScript syntax it
        // must therefore be a valid identifier or number. groupId, by contrast, is wrapped in
        // double quotes.
        return  "<!DOCTYPE html>" +
                "<html>" +
                "<head>" +
                "  <meta name=\"viewport\" content=\"width=" + width + ", initial-scale=1.0, user-scalable=no\"/>" +
                "</head>" +
                "<body style=\"padding: 0; margin: 0; overflow: hidden;\">" +
                "  <div class=\"lorlevik-unit-" + unitId + "\" style=\"overflow: hidden;\"></div>" +
                "  <script type=\"text/javascript\">" +
                "    window.lorlevikSdkEnv = {'isDebug': " + isDebug + "};" +
                "  </script>" +
                "  <script type=\"text/javascript\">" +
                connector +
                "  </script>" +
                "  <script type=\"text/javascript\" src=\"https://cdn.ads.example/p.js\"></script>" +
                "  <script type=\"text/javascript\">" +
                "    lorlevikAdScript.cmd.push(function (cmd) {" +
                "      cmd.lorlevikSDK.enableFeaturesForSDK({width: " + adWidth + ", height: " + adHeight + "});" +
                "      cmd.setConfig({dlvParams: " + dlvParamsJson + "});" +
                "      " + targetingScript +
                "      cmd.loadByGroupAndDisplay(" +
                "        \"" + groupId + "\"," +
                "        {" + unitId + ": \".lorlevik-unit-" + unitId + "\"}" +
                "      );" +
                "    });" +
                "  </script>" +
                "</body>" +
                "</html>";
    }
}
