package in.bravaro.workforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PortalActivityTest {
    static final String HOST = PortalActivity.HOST;
    ActivityController<PortalActivity> controller; PortalActivity activity; WebView web;

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    // Idles the main looper until done holds, for work that the app does off the main thread.
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) { Thread.sleep(50); idle(); }
        assertTrue(done.getAsBoolean());
    }
    static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            find(((ViewGroup) view).getChildAt(i), type, found);
        return found;
    }
    static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("in.bravaro.workforce");
    }
    PortalActivity start(Intent intent) {
        controller = Robolectric.buildActivity(PortalActivity.class, intent).setup(); idle();
        activity = controller.get();
        web = find(activity.getWindow().getDecorView(), WebView.class, new ArrayList<>()).get(0);
        return activity;
    }
    AlertDialog gate() { return (AlertDialog) ShadowDialog.getLatestDialog(); }
    List<EditText> fields() {
        return find(gate().getWindow().getDecorView(), EditText.class, new ArrayList<>());
    }
    // Types the PIN, and the confirmation when the gate asks for one, then taps its button.
    EditText enter(String code, String confirm) {
        List<EditText> fields = fields(); fields.get(0).setText(code);
        if (fields.size() > 1) fields.get(1).setText(confirm);
        gate().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle();
        return fields.get(0);
    }
    boolean shown() { return ((View) web.getParent()).getVisibility() == View.VISIBLE; }
    SharedPreferences pins() { return activity.getSharedPreferences("app_pin", 0); }
    void unlocked() { start(launcher()); enter("123456", "123456"); assertTrue(shown()); }
    void load(String url) {
        web.loadUrl(url); shadowOf(web).performSuccessfulPageLoadClientCallbacks(); idle();
    }
    List<String> post(String data) { List<String> replies =
        ShadowWebViewCompat.post(web, "VIITPortalApp", data, true); idle(); return replies; }
    static WebResourceRequest request(String url, boolean main) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return main; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test public void firstStartSetsPinAndOpensLogin() {
        start(launcher());
        assertTrue(gate().isShowing()); assertEquals(2, fields().size()); assertFalse(shown());
        assertEquals("Enter matching 6 digits.", enter("12345", "12345").getError().toString());
        assertEquals("Enter matching 6 digits.", enter("123456", "123457").getError().toString());
        assertFalse(pins().contains("hash"));
        enter("123456", "123456");
        assertFalse(gate().isShowing()); assertTrue(shown());
        assertTrue(pins().contains("salt") && pins().contains("hash"));
        assertEquals(HOST + "/login.php", web.getUrl());
    }
}
