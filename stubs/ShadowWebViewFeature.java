/*
 * Stand-in for the WebView's feature support under Robolectric: a shadow of
 * androidx.webkit.WebViewFeature.isFeatureSupported that reports message listeners, which
 * ShadowWebViewCompat provides, as supported. robolectric.properties loads it for every run.
 */
package in.bravaro.workforce;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
    @Implementation
    protected static boolean isFeatureSupported(String feature) {
        return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
    }
}
