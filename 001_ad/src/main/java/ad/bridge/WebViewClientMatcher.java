/*
 * Matches reflective properties whose declared field type is exactly WebViewClient; fields
 * declared with a subclass type do not match.
 */
package ad.bridge;

import android.webkit.WebViewClient;

public final class WebViewClientMatcher implements PropertyMatcher {

    @Override
    public final boolean matches(Invocable target) {
        // Any Invocable that is not a ReflectiveProperty throws ClassCastException here.
        ReflectiveProperty property = (ReflectiveProperty) target;
        return WebViewClient.class.equals(property.field.getType());
    }
}
