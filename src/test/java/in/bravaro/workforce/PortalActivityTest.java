/*
 * Robolectric tests that drive PortalActivity through its lifecycle, its PIN gate dialog, its page
 * bridge and its WebView clients. They check the outcome on views, preferences, dialogs, started
 * intents and system services. Helpers start or recreate the activity and find its WebView again,
 * type into the latest gate dialog, post bridge messages, and write portal files into the
 * temporary folder that a PortalStandIn answers HOST requests from. Work the app does on its own
 * threads is awaited by polling, with the main looper idled between sleeps.
 */
package in.bravaro.workforce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PortalActivityTest {
    static final String HOST = PortalActivity.HOST;
    /**
     * The exact reply the bridge must give to app-info; its 335 is also the installed code that
     * the update test compares against, so a file with 336 offers an update and 335 does not.
     */
    static final String APP_INFO =
        "{\"event\":\"app-info\",\"app\":\"admin\",\"version_code\":335,\"version_name\":\"3.35.0\"}";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * All three are replaced on every start or attach, so references taken before a recreate point
     * at the old activity.
     */
    ActivityController<PortalActivity> controller; PortalActivity activity; WebView web;

    /**
     * Runs everything queued on the main looper now; the paused Robolectric looper holds posted
     * tasks until then.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    // Idles the main looper until done holds, for work that the app does off the main thread.
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times with 50 ms sleeps, about 10 s, then fails through the final
        // assert if done still does not hold.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) { Thread.sleep(50); idle(); }
        assertTrue(done.getAsBoolean());
    }
    /**
     * Depth-first, root included, in child order, so get(0) is the first match in layout order.
     */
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
        // setup takes the activity through create, start, resume and visible; attach then idles
        // and picks up the new activity and its WebView.
        controller = Robolectric.buildActivity(PortalActivity.class, intent).setup(); return attach();
    }
    PortalActivity attach() {
        idle(); activity = controller.get();
        // The first WebView in the window is taken as the portal page; shown and the toolbar test
        // rely on its parent.
        web = find(activity.getWindow().getDecorView(), WebView.class, new ArrayList<>()).get(0);
        return activity;
    }
    Button button(String label) {
        for (Button button : find(activity.getWindow().getDecorView(), Button.class, new ArrayList<>()))
            if (label.equals(button.getText().toString())) return button;
        return null;
    }
    /**
     * The latest dialog of any kind, which is the gate only when nothing else opened since.
     */
    AlertDialog gate() { return (AlertDialog) ShadowDialog.getLatestDialog(); }
    List<EditText> fields() {
        return find(gate().getWindow().getDecorView(), EditText.class, new ArrayList<>());
    }
    // Types the PIN, and the confirmation when the gate asks for one, then taps its button.
    EditText enter(String code, String confirm) {
        // Field 0 is the PIN and field 1 the confirmation in setup mode, in the order pinForm adds
        // them.
        List<EditText> fields = fields(); fields.get(0).setText(code);
        if (fields.size() > 1) fields.get(1).setText(confirm);
        // The looper is idled after the tap so that an unlock or an error message is in place
        // before the caller asserts.
        gate().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle();
        return fields.get(0);
    }
    /**
     * The WebView's parent holds the toolbar and page, so its visibility shows whether the gate
     * hides the portal.
     */
    boolean shown() { return ((View) web.getParent()).getVisibility() == View.VISIBLE; }
    /**
     * Holds the PIN state these tests read or change: salt, hash, until, lock_minutes and
     * biometric_enabled.
     */
    SharedPreferences pins() { return activity.getSharedPreferences("app_pin", 0); }
    void unlocked() {
        // Grants the notification permission, then sets PIN 123456 on a fresh first start; later
        // tests unlock with that PIN.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        start(launcher()); enter("123456", "123456"); assertTrue(shown());
    }
    /**
     * Opens the app-options list through the bridge and taps one item: as used below, 0 opens lock
     * settings, 1 locks now, 2 changes the PIN and 3 checks for updates.
     */
    void option(int which) {
        post("app-options"); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which); idle();
    }
    void file(String path, String body) throws IOException {
        // Resolves against the temporary folder and creates parent folders, so
        // app-update/admin.json becomes a file two levels down.
        Path file = folder.getRoot().toPath().resolve(path);
        Files.createDirectories(file.getParent()); Files.writeString(file, body);
    }
    void load(String url) {
        // Arms the shadow to run the page-load callbacks, so the following loadUrl reaches the
        // WebViewClient as a finished load of url.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks(); web.loadUrl(url); idle();
    }
    /**
     * Sends data on the VIITPortalApp bridge with the flag true and returns the page's replies;
     * with false, as the bridge test shows, nothing is answered.
     */
    List<String> post(String data) { List<String> replies =
        ShadowWebViewCompat.post(web, "VIITPortalApp", data, true); idle(); return replies; }
    static WebResourceRequest request(String url, boolean main) {
        // A fixed GET request with a gesture and no headers; main says whether it is for the main
        // frame, which several client answers depend on.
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
        start(launcher()); AlertDialog first = gate();
        // After recreate the first gate is closed and a new setup gate with both fields shows on
        // the new activity.
        controller.recreate(); attach(); assertFalse(first.isShowing()); // e.g. a rotation
        assertTrue(gate().isShowing()); assertEquals(2, fields().size()); assertFalse(shown());
        // A five-digit PIN and a mismatched confirmation give the same error, and neither stores a
        // hash.
        assertEquals("Enter matching 6 digits.", enter("12345", "12345").getError().toString());
        assertEquals("Enter matching 6 digits.", enter("123456", "123457").getError().toString());
        assertFalse(pins().contains("hash"));
        enter("123456", "123456");
        assertFalse(gate().isShowing()); assertTrue(shown());
        assertTrue(pins().contains("salt") && pins().contains("hash"));
        assertEquals(HOST + "/login.php", web.getUrl());
    }

    @Test public void unlockWithPinAndLockout() {
        // Destroy and a new start act as a cold start; the gate now has one field because a PIN
        // exists.
        unlocked(); controller.pause().stop().destroy(); start(launcher());
        assertEquals(1, fields().size()); assertFalse(shown());
        assertEquals("Incorrect PIN.", enter("654321", null).getError().toString());
        // Four more wrong entries make five failures; the next entry is refused during the lockout
        // even with the right PIN.
        for (int i = 0; i < 4; i++) enter("654321", null);
        assertEquals("Too many attempts. Try again shortly.", enter("123456", null).getError().toString());
        long left = pins().getLong("until", 0) - System.currentTimeMillis();
        // The lockout end is stored in until about 30 s ahead; the 25 s lower bound allows for the
        // time the test takes.
        assertTrue(left > 25_000 && left <= 30_000);
        pins().edit().putLong("until", System.currentTimeMillis() - 1).apply(); // 30 s have passed
        enter("123456", null); assertTrue(shown());
    }

    @Test public void relocksAfterTheBackgroundTimeout() {
        // Eleven minutes in the background exceeds the default 10-minute timeout, so resuming
        // shows the gate.
        unlocked(); controller.pause().stop(); ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
        controller.restart().resume(); idle();
        assertFalse(shown()); assertTrue(gate().isShowing());
        enter("123456", null); pins().edit().putInt("lock_minutes", 20).apply();
        // With lock_minutes at 20, fifteen minutes in the background is not enough and the page
        // stays shown.
        controller.pause().stop(); ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        controller.restart().resume(); idle(); assertTrue(shown());
    }

    @Test public void appOptionsLockNowAndChangePin() {
        // Lock now hides the page; change PIN first asks for the current PIN in one field, then
        // for the new one in two.
        unlocked(); option(1); assertFalse(shown()); enter("123456", null); assertTrue(shown());
        option(2); assertEquals(1, fields().size()); enter("123456", null);
        assertEquals(2, fields().size()); enter("654321", "654321"); assertTrue(shown());
        // After the change the old PIN is refused and the new one unlocks.
        option(1); assertEquals("Incorrect PIN.", enter("123456", null).getError().toString());
        enter("654321", null); assertTrue(shown());
    }

    @Test public void lockSettingsStoreTheTimeout() {
        unlocked(); option(0);
        ShadowAlertDialog settings = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Item 1 of the lock settings shows the timeout, 10 minutes by default.
        assertEquals("Background timeout: 10 minutes", settings.getItems()[1].toString());
        // Tapping it opens a second list whose item 1 stores 20 as lock_minutes; unlock-settings
        // from the page reopens the settings, which now show it.
        settings.clickOnItem(1); idle(); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(20, pins().getInt("lock_minutes", 0)); post("unlock-settings");
        assertEquals("Background timeout: 20 minutes",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1].toString());
    }

    @Test public void biometricUnlockFallsBackToThePin() {
        unlocked(); controller.pause().stop().destroy(); start(launcher());
        Button face = gate().getButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Fingerprint / Face", face.getText().toString());
        // The prompt replaces the gate, and a lockout error or a cancel brings the gate back.
        face.performClick(); idle(); assertFalse(gate().isShowing());
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
            BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked out"); idle();
        assertTrue(gate().isShowing());
        face.performClick(); idle(); ShadowBiometricPrompt.cancelCurrentSession(); idle();
        assertTrue(gate().isShowing());
        face.performClick(); idle(); ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); idle();
        // A successful prompt unlocks and sets biometric_enabled, after which locking starts the
        // prompt without showing the gate.
        assertTrue(shown()); assertTrue(pins().getBoolean("biometric_enabled", false));
        option(1); assertFalse(gate().isShowing()); // the prompt started by itself
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); idle(); assertTrue(shown());
        ((ShadowBiometricManager) Shadow.extract(activity.getSystemService(BiometricManager.class)))
            .setCanAuthenticate(false);
        // Once the biometric manager reports it cannot authenticate, the gate shows at once and
        // its biometric button is gone.
        option(1); assertTrue(gate().isShowing());
        assertEquals(View.GONE, gate().getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
    }

    @Test public void bridgeAnswersAppInfoAndIgnoresOtherFramesAndLockedCommands() {
        start(launcher()); AlertDialog gate = gate();
        // While locked the bridge still answers app-info, but app-options and unlock-settings open
        // no dialog.
        assertEquals(List.of(APP_INFO), post("app-info"));
        post("app-options"); post("unlock-settings"); assertEquals(gate, ShadowDialog.getLatestDialog());
        // With the post flag false, or after the page leaves the portal host, app-info gets no
        // reply.
        assertEquals(List.of(), ShadowWebViewCompat.post(web, "VIITPortalApp", "app-info", false));
        web.loadUrl("https://other.example/"); assertEquals(List.of(), post("app-info"));
    }

    @Test public void noticeReadStateAndPendingLockSave() {
        // notice-lock-saved clears pending; notice-read adds ids to read and sets pending;
        // notice-read-all copies every seen id into read.
        start(launcher()); post("notice-lock-saved"); assertFalse(ReadNotices.pending(activity));
        post("notice-read:[3,4]"); assertEquals(Set.of("3", "4"), ReadNotices.ids(activity, "read"));
        assertTrue(ReadNotices.pending(activity));
        ReadNotices.add(activity, "seen", List.of("9")); post("notice-read-all");
        assertEquals(Set.of("3", "4", "9"), ReadNotices.ids(activity, "read"));
        enter("123456", "123456");
        // Unlocking with a save pending runs viit296FlushLock in the page, and the page's
        // notice-lock-saved reply clears it.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("viit296FlushLock()"));
        post("notice-lock-saved"); assertFalse(ReadNotices.pending(activity));
    }

    /**
     * Shadow that keeps the name passed to print and starts no job.
     */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        static String job;
        @Implementation protected PrintJob print(String name, PrintDocumentAdapter adapter,
                PrintAttributes attributes) { job = name; return null; }
    }

    @Config(shadows = RecordingPrintManager.class)
    @Test public void printDocumentOnlyWhenUnlocked() {
        RecordingPrintManager.job = null; start(launcher());
        ShadowWebViewCompat.post(web, "VIITDocumentPrint", "print-document", true);
        // print-document is ignored while the gate is up; once unlocked it prints under the page
        // title.
        assertNull(RecordingPrintManager.job); enter("123456", "123456");
        ShadowWebViewCompat.post(web, "VIITDocumentPrint", "print-document", true);
        assertEquals(web.getTitle(), RecordingPrintManager.job);
    }

    @Test public void updateCheckFromMenuPageAndOptions() throws Exception {
        unlocked();
        try (PortalStandIn portal = new PortalStandIn(folder.getRoot().toPath())) {
            file("app-update/admin.json", "{\"version_code\":336,\"version_name\":\"3.36.0\","
                + "\"url\":\"" + HOST + "/app-update/admin-3.36.0.apk\"}");
            // The first options-menu item runs a manual update check.
            RoboMenu menu = new RoboMenu(activity); activity.onCreateOptionsMenu(menu);
            ((RoboMenuItem) menu.getItem(0)).click();
            // The check runs on its own thread, so await polls until the update dialog reaches the
            // main looper.
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Update available".equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle();
            // Download opens the url from the version file, which is on the portal host.
            assertEquals(HOST + "/app-update/admin-3.36.0.apk",
                shadowOf(activity).getNextStartedActivity().getDataString());
            // A version_code equal to the installed 335 gives the up-to-date toast, this time
            // through the check-update message.
            file("app-update/admin.json", "{\"version_code\":335}"); post("check-update");
            await(() -> "App is up to date.".equals(ShadowToast.getTextOfLatestToast()));
        }
        // Once the try block has closed the PortalStandIn, the check fails, so option 3 reports
        // that it could not check.
        option(3); await(() -> "Could not check for updates.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void staticFilesAreServedFromTheCache() throws Exception {
        start(launcher()); WebViewClient client = shadowOf(web).getWebViewClient();
        try (PortalStandIn portal = new PortalStandIn(folder.getRoot().toPath())) {
            file("css/app.css", "body{}"); file("page.php", "<p>");
            // A .php page is not a static type, so interception declines it.
            assertNull(client.shouldInterceptRequest(web, request(HOST + "/page.php", true)));
            for (int i = 0; i < 2; i++) {
                WebResourceResponse cached = client.shouldInterceptRequest(web, request(HOST + "/css/app.css", false));
                assertEquals("body{}", new String(cached.getData().readAllBytes()));
                // The source file is deleted after the first read, so the second pass can only
                // succeed from the cache.
                Files.deleteIfExists(folder.getRoot().toPath().resolve("css/app.css"));
            }
        }
    }

    @Test public void noticesAreNotifiedUnlessRead() throws Exception {
        // A page load must hand this session cookie for HOST to WorkforcePush, which the notice
        // check then sends.
        unlocked(); CookieManager.getInstance().setCookie(HOST, "session=7");
        file("admin/mobile-v238/notices.php",
            "[{\"id\":7,\"title\":\"Rota\",\"chat\":false},{\"id\":8,\"title\":\"Hi\",\"chat\":true}]");
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        try (PortalStandIn portal = new PortalStandIn(folder.getRoot().toPath())) {
            load(HOST + "/admin/home.php");
            assertEquals("session=7", WorkforcePush.prefs(activity).getString("cookie", null));
            WorkforceNoticeJob.check(activity);
            // Both notices are new, and each notification's saved intent carries chat exactly when
            // its title is the chat notice's.
            await(() -> shadowOf(manager).getAllNotifications().size() == 2);
            for (Notification notice : shadowOf(manager).getAllNotifications())
                assertEquals("Hi".equals(notice.extras.getString(Notification.EXTRA_TITLE)),
                    shadowOf(notice.contentIntent).getSavedIntent().getBooleanExtra("chat", false));
            // After reset only id 7 is read and nothing is seen, so the next check posts notice 8
            // alone.
            manager.cancelAll(); ReadNotices.reset(activity); post("notice-read:[7]");
            WorkforceNoticeJob.check(activity);
            await(() -> shadowOf(manager).getAllNotifications().size() == 1);
            assertEquals("Hi", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        }
    }

    @Test public void noticeAndChatLinksOpenAfterUnlock() {
        // The notices and chat extras, as notice notifications set them, choose the page opened
        // after unlock.
        start(launcher().putExtra("notices", true)); enter("123456", "123456");
        assertEquals(HOST + "/admin/notifications-v278.php", web.getUrl());
        start(launcher().putExtra("chat", true)); enter("123456", null);
        assertEquals(HOST + "/admin/mobile-v238/chat.php", web.getUrl());
    }

    @Test public void enquiryLinksOpenAfterUnlock() {
        String first = HOST + "/admin/enquiry.php?id=7", second = HOST + "/admin/enquiry.php?id=9";
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(first))); enter("123456", "123456");
        assertEquals(first, web.getUrl());
        // A link on another host is ignored and the page stays shown; a portal enquiry link locks
        // the page and opens after the PIN.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/admin/enquiry.php")));
        idle(); assertTrue(shown());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(second))); idle();
        assertFalse(shown()); enter("123456", null); assertEquals(second, web.getUrl());
    }

    @Test public void portalLinksStayOthersLeaveOrAreDropped() {
        unlocked(); WebViewClient client = shadowOf(web).getWebViewClient();
        // Portal URLs stay in the WebView and another https host goes to an outside activity;
        // javascript and intent links and a non-main-frame request to another host are dropped
        // without starting anything.
        assertFalse(client.shouldOverrideUrlLoading(web, request(HOST + "/admin/a.php", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/x", true)));
        assertEquals("https://other.example/x", shadowOf(activity).getNextStartedActivity().getDataString());
        for (String url : new String[] { "javascript:alert(1)", "intent://x#Intent;end" })
            assertTrue(client.shouldOverrideUrlLoading(web, request(url, true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/frame", false)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void offlineViewOnErrorsAndRetry() {
        // a.php loads fully before b.php starts, and Retry later returns to a.php.
        unlocked(); load(HOST + "/admin/a.php"); web.loadUrl(HOST + "/admin/b.php");
        WebViewClient client = shadowOf(web).getWebViewClient(); View offline = (View) button("Retry").getParent();
        // An error on a subresource leaves the offline view hidden; only a main-frame error shows
        // it and hides the WebView.
        client.onReceivedError(web, request(HOST + "/x.png", false), null);
        assertEquals(View.GONE, offline.getVisibility());
        client.onReceivedError(web, request(HOST + "/admin/b.php", true), null);
        assertEquals(View.VISIBLE, offline.getVisibility()); assertEquals(View.GONE, web.getVisibility());
        button("Retry").performClick();
        assertEquals(View.GONE, offline.getVisibility()); assertEquals(HOST + "/admin/a.php", web.getUrl());
        // A main-frame 404 keeps the page, while a 503 shows the offline view.
        client.onReceivedHttpError(web, request(HOST + "/admin/a.php", true),
            new WebResourceResponse(null, null, 404, "Not Found", null, null));
        assertEquals(View.GONE, offline.getVisibility());
        client.onReceivedHttpError(web, request(HOST + "/admin/a.php", true),
            new WebResourceResponse(null, null, 503, "Unavailable", null, null));
        assertEquals(View.VISIBLE, offline.getVisibility()); button("Retry").performClick();
        boolean[] cancelled = { false };
        // An SSL error is cancelled and shows the offline view.
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; } }, null);
        assertTrue(cancelled[0]); assertEquals(View.VISIBLE, offline.getVisibility());
    }

    @Test public void downloadsCarryTheSessionAndASafeName() {
        // The backslash in the file name becomes an underscore and the request carries the session
        // cookie; a download from another host is handed to an outside activity.
        unlocked(); CookieManager.getInstance().setCookie(HOST, "session=7");
        shadowOf(web).getDownloadListener().onDownloadStart(HOST + "/admin/file.php", "agent",
            "attachment; filename=\"a\\b.pdf\"", "application/pdf", 3);
        DownloadManager.Request request = shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals("a_b.pdf", shadowOf(request).getTitle().toString());
        assertTrue(shadowOf(request).getRequestHeaders().toString().contains("session=7"));
        shadowOf(web).getDownloadListener().onDownloadStart("https://other.example/f.pdf", "agent", "", "application/pdf", 3);
        assertEquals("https://other.example/f.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test public void fileChooserResultReachesThePage() {
        unlocked(); WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>(); ValueCallback<Uri[]> callback = answers::add;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
        assertTrue(chrome.onShowFileChooser(web, callback, params));
        // The chooser starts for result with request code 31; the page's callback then gets the
        // picked URI on OK and null on cancel.
        assertEquals(31, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        Uri picked = Uri.parse("content://files/1");
        activity.onActivityResult(31, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] { picked }, answers.get(0));
        chrome.onShowFileChooser(web, callback, params); activity.onActivityResult(31, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(1)); web.loadUrl("https://other.example/");
        // Off the portal host the chooser is refused.
        assertFalse(chrome.onShowFileChooser(web, callback, params));
    }

    @Test public void locationIsAskedThenAnswered() {
        unlocked(); WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Boolean> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(allow);
        chrome.onGeolocationPermissionsShowPrompt(HOST + "/", callback);
        // Without a granted permission the prompt waits on request 267 and is answered only after
        // the permission result.
        assertEquals(267, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(List.of(), answers);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(267, new String[0], new int[0]);
        assertEquals(List.of(true), answers);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission denied, the waiting prompt ends in a denial, and the prompt from
        // another host is denied too.
        chrome.onGeolocationPermissionsShowPrompt(HOST + "/", callback); load(HOST + "/admin/b.php");
        chrome.onGeolocationPermissionsShowPrompt("https://other.example/", callback);
        assertEquals(List.of(true, false, false), answers);
    }

    // Keeps the callback of the navigation probe, which later scripts would hide from ShadowWebView.
    @Implements(WebView.class)
    public static class ProbedWebView extends ShadowWebView {
        /**
         * Static so the test can reach the callback after later loads; only non-null callbacks
         * replace it.
         */
        static ValueCallback<String> probe;
        @Implementation @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            if (callback != null) probe = callback; super.evaluateJavascript(script, callback);
        }
    }

    @Config(shadows = ProbedWebView.class)
    @Test public void toolbarFollowsTheNavigationProbe() {
        unlocked(); View toolbar = ((ViewGroup) web.getParent()).getChildAt(0);
        load(HOST + "/admin/a.php"); ValueCallback<String> first = ProbedWebView.probe;
        // A probe answer from an earlier page is ignored; only the latest probe's false shows the
        // toolbar, and a later true hides it.
        load(HOST + "/admin/b.php"); first.onReceiveValue("false");
        assertEquals(View.GONE, toolbar.getVisibility());
        ProbedWebView.probe.onReceiveValue("false"); assertEquals(View.VISIBLE, toolbar.getVisibility());
        shadowOf(web).pushEntryToHistory(HOST + "/admin/a.php"); shadowOf(web).pushEntryToHistory(HOST + "/admin/b.php");
        // The back button goes back in history, and Home loads the login page.
        button("‹").performClick(); assertEquals(1, shadowOf(web).getGoBackInvocations());
        button("Home").performClick(); assertEquals(HOST + "/login.php", web.getUrl());
        load(HOST + "/admin/c.php"); ProbedWebView.probe.onReceiveValue("true");
        assertEquals(View.GONE, toolbar.getVisibility());
        boolean[] denied = { false };
        shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(HOST); }
            @Override public String[] getResources() { return new String[] { RESOURCE_VIDEO_CAPTURE }; }
            @Override public void grant(String[] resources) { }
            @Override public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);
    }

    @Test public void logoutClearsStateAndRecreationKeepsHistoryAndLink() {
        unlocked(); post("notice-read:[3]"); load(HOST + "/logout.php");
        // Loading logout.php clears the WebView history and the notice read state.
        assertTrue(shadowOf(web).wasClearHistoryCalled());
        assertEquals(Set.of(), ReadNotices.ids(activity, "read"));
        shadowOf(web).pushEntryToHistory(HOST + "/admin/a.php"); shadowOf(web).pushEntryToHistory(HOST + "/admin/b.php");
        String link = HOST + "/admin/enquiry.php?id=7";
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link))); idle();
        controller.recreate(); attach();
        // After recreate the back-forward list and the pending enquiry link survive, and the link
        // opens once the PIN is entered.
        assertEquals(2, web.copyBackForwardList().getSize());
        enter("123456", null); assertEquals(link, web.getUrl());
    }
}
