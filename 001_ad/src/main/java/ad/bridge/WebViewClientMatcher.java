package ad.bridge;

import android.webkit.WebViewClient;

public final class WebViewClientMatcher implements PropertyMatcher {

    @Override
    public final boolean matches(Invocable target) {

        boolean matches;

        Class<?> clazz = WebViewClient.class;
        ReflectiveProperty property = (ReflectiveProperty) target;
        Class<?> type = property.field.getType();
        matches = clazz.equals(type);

        return matches;
    }
}
