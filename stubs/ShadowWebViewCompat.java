/*
 * Stand-in for the WebView's message-listener support, which Robolectric's WebView lacks: a
 * Robolectric shadow of androidx.webkit.WebViewCompat.addWebMessageListener that registers each
 * listener for its WebView, name and allowed origins, and post(), the page's side, which posts a
 * message as a page on the WebView's current URL would and collects the replies. robolectric.properties
 * loads it for every run.
 */
package in.bravaro.workforce;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
    private static final Map<WebView, Map<String, Object[]>> LISTENERS = new WeakHashMap<>();
    @Implementation
    protected static void addWebMessageListener(WebView web, String name, Set<String> origins,
            WebViewCompat.WebMessageListener listener) {
        LISTENERS.computeIfAbsent(web, w -> new HashMap<>()).put(name, new Object[] { origins, listener });
    }
    /**
     * Posts data to the bridge name as the main frame, or a subframe of the same origin, on the
     * WebView's current URL; a page whose origin the bridge does not allow has no bridge to call.
     */
    static List<String> post(WebView web, String name, String data, boolean mainFrame) {
        Uri url = Uri.parse(web.getUrl()); Uri origin = Uri.parse(url.getScheme() + "://" + url.getAuthority());
        Object[] entry = LISTENERS.getOrDefault(web, new HashMap<>()).get(name);
        List<String> replies = new ArrayList<>();
        if (entry == null || !((Set<?>) entry[0]).contains(origin.toString())) return replies;
        ((WebViewCompat.WebMessageListener) entry[1]).onPostMessage(web, new WebMessageCompat(data),
            origin, mainFrame, new JavaScriptReplyProxy() {
                @Override public void postMessage(String message) { replies.add(message); }
                @Override public void postMessage(byte[] message) { replies.add(new String(message)); }
            });
        return replies;
    }
}
