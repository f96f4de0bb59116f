/*
 * Hosts the workforce web portal in a WebView behind an app-level PIN or biometric lock, and keeps
 * navigation, downloads, file picking and page-to-app messages confined to the trusted portal
 * origin. onCreate builds the views and the WebView clients, then posts lock(), which shows the
 * PIN dialog. completeUnlock clears the lock, reveals the content and replays deferred notice,
 * chat and enquiry links. The shared locked and updateForeground flags gate the message listeners,
 * location prompts, updater and biometric callbacks. Lifecycle callbacks record when the activity
 * stopped, re-lock after the configured background timeout, and run a 30-second refresh loop only
 * while resumed.
 */
package in.bravaro.workforce;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Locale;

public final class PortalActivity extends Activity {
    /**
     * Base URL for every load in this class; trusted() checks the host name separately, so both
     * must change together.
     */
    static final String HOST = "https://portal.example";
    private final boolean adminApp = "admin".equals("admin");
    private final boolean branchApp = "admin".equals("branch");
    private final boolean modernApp = true;
    /**
     * Last main-frame URL that passed trusted() in onPageStarted; the offline view's retry reloads
     * it, and it starts at the login page.
     */
    private String lastTrusted = HOST + "/login.php";
    /**
     * Deep link to open after the next unlock, where empty means none; it is kept across
     * recreation under the key "enquiry335".
     */
    private String enquiryPending = "";
    /**
     * File chooser callback waiting for request code 31 in onActivityResult; at most one is
     * outstanding, and an older one is answered with null before it is replaced.
     */
    private ValueCallback<Uri[]> pending;
    private WebView web; private LinearLayout root, toolbar;
    private AlertDialog gate; private boolean permissionAsked;
    private boolean updateForeground; private LinearLayout offline;
    /**
     * Starts true so nothing is shown or actionable until the first successful unlock.
     */
    private boolean locked = true;
    private LocationGate locationGate;
    private AppUpdater updater;
    /**
     * begin() hands out a generation number for each prompt, and the prompt callbacks pass it back
     * to accepts() and finish(), so results from an earlier prompt can be told apart.
     */
    private final BiometricAttempt biometricAttempt = new BiometricAttempt();
    private boolean noticePending, chatPending;
    /**
     * changePinPending is set by the Change PIN option; changePinVerified becomes true once
     * the old PIN is accepted, which makes lock() show the setup form.
     */
    private boolean changePinPending, changePinVerified;
    /**
     * The preferences hold salt, hash, tries, until, biometric_enabled and lock_minutes. stoppedAt
     * is the elapsed-realtime value at onStop and is 0 while resumed; lastBind is the
     * elapsed-realtime value of the last push bind.
     */
    private SharedPreferences pin; private long stoppedAt, lastBind;
    private CancellationSignal biometricCancellation;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 30 seconds; onResume starts it after 5 seconds, and onStop and
     * onDestroy remove it.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            bindPush(); WorkforceNoticeJob.check(PortalActivity.this);
            updater.check(false); handler.postDelayed(this, 30_000);
        }
    };
    // Only the portal host over HTTPS on the default port, without user info, is trusted.
    static boolean trusted(String value) {
        // A null or unparsable value makes the constructor throw, and the catch returns false. For
        // example, an explicit port 8443 fails, an http scheme fails, and an upper-case host still
        // passes because of equalsIgnoreCase.
        try { URI uri = new URI(value); return "https".equals(uri.getScheme())
            && "portal.example".equalsIgnoreCase(uri.getHost())
            && uri.getRawUserInfo() == null
            && (uri.getPort() == 443 || uri.getPort() == -1); }
        catch (Exception e) { return false; }
    }
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // After recreation the pending link comes from saved state and not from the launch intent
        // again, so a link already opened at unlock is not reopened.
        enquiryPending = saved != null
            ? saved.getString("enquiry335", "")
            : EnquiryLink.resolve(getIntent(), "admin");
        pin = getSharedPreferences("app_pin", MODE_PRIVATE);
        // Kept invisible so portal content never shows before the lock dialog.
        root = new LinearLayout(this); root.setVisibility(View.INVISIBLE);
        // Chat and notice extras are only recorded here; completeUnlock loads them.
        chatPending = getIntent().getBooleanExtra("chat", false);
        noticePending = getIntent().getBooleanExtra("notices", false);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF75052E); setContentView(root);
        // On API 30 and above the root is padded by the system bar insets, and the insets are
        // returned unconsumed.
        if (Build.VERSION.SDK_INT >= 30) root.setOnApplyWindowInsetsListener((v, in) -> {
            android.graphics.Insets s = in.getInsets(android.view.WindowInsets.Type.systemBars());
            v.setPadding(s.left, s.top, s.right, s.bottom); return in; });
        toolbar = new LinearLayout(this); toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[] { 0xFF911446, 0xFF50112E }));
        getWindow().setStatusBarColor(0xFF75052E); getWindow().setNavigationBarColor(0xFF75052E);
        // The toolbar starts hidden; its back button goes through onBackPressed, which steps back
        // in WebView history first.
        root.addView(toolbar); toolbar.setVisibility(View.GONE); button("‹", this::onBackPressed);
        TextView title = new TextView(this); title.setText(getString(R.string.portal_name));
        title.setTextColor(Color.WHITE); title.setTextSize(18);
        toolbar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        button("Home", () -> web.loadUrl(HOST + "/login.php"));
        // Location prompts are allowed only while the activity is resumed and unlocked.
        web = new WebView(this); locationGate = new LocationGate(this, web,
            () -> updateForeground && !locked);
        web.getSettings().setGeolocationEnabled(true);
        root.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Capitalises the first letter, so "admin" becomes "Admin"; it is used in the user agent
        // and by the updater.
        String portalWord = "admin".substring(0, 1).toUpperCase(Locale.ROOT)
            + "admin".substring(1);
        updater = new AppUpdater(this, portalWord, 335,
            "3.35.0", () -> updateForeground && !locked);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true); settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Appends app tokens to the default agent, giving a suffix such as "
        // VIITWorkforceAndroid/256 VIITAdminAndroid/335".
        settings.setUserAgentString(settings.getUserAgentString()
            + " VIITWorkforceAndroid/256 VIIT" + portalWord + "Android/"
            + 335);
        settings.setTextZoom(100); settings.setDomStorageEnabled(true);
        // File and content URLs are blocked, mixed content is never loaded, and pages cannot open
        // extra windows.
        settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        // The bridge is registered only for the HOST origin and only when the WebView supports
        // message listeners; otherwise the page gets no bridge.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
            WebViewCompat.addWebMessageListener(web, "VIITPortalApp",
                Collections.singleton(HOST), (vw, m, origin, main, reply) -> {
                // Every message must come from the main frame, and both the current page URL and
                // the sender origin must pass trusted().
                if (!main || !trusted(vw.getUrl()) || !trusted(origin.toString())) return;
                    // app-info is answered even while locked, with fixed app and version fields.
                    if ("app-info".equals(m.getData())) { reply.postMessage("{\"event\":\"app-info\","
                        + "\"app\":\"admin\","
                        + "\"version_code\":335,"
                        + "\"version_name\":\"3.35.0\"}"); return; }
                    // A null payload is dropped here, before the startsWith call below would throw
                    // on it; notice messages are still handled while locked.
                    if (m.getData() == null) return; if ("notice-lock-saved"
                        .equals(m.getData())) { ReadNotices.saved(this); return; }
                    if (m.getData().startsWith("notice-read:")) {
                        // substring(12) strips the 12-character "notice-read:" prefix; if the app
                        // is locked, the notice store is re-locked after marking.
                        ReadNotices.markJson(this, m.getData().substring(12));
                        if (locked) ReadNotices.lock(this); return;
                    }
                    if ("notice-read-all".equals(m.getData())) {
                        ReadNotices.markNotices(this);
                        if (locked) ReadNotices.lock(this); return;
                    }
                    // The remaining commands run only when unlocked and resumed, and are posted to
                    // the main-thread handler.
                    if (locked || !updateForeground) return;
                    if ("check-update".equals(m.getData()))
                        handler.post(() -> updater.check(true));
                    if ("app-options".equals(m.getData()))
                        handler.post(this::appOptions);
                    if ("unlock-settings".equals(m.getData()))
                        handler.post(this::unlockSettings); });
        CookieManager.getInstance().setAcceptCookie(true);
        // The session cookie store is kept, but third-party cookies are refused in this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // Retry hides the offline view and reloads the last trusted URL.
        offline = PortalUi.offline(this, R.drawable.viit_logo, () -> { offlineVisible(false); web.loadUrl(lastTrusted); });
        root.addView(offline, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)); offline.setVisibility(View.GONE);
        DocumentPrint print = new DocumentPrint();
        // A separate print bridge with the same origin checks; print.open gets the same
        // resumed-and-unlocked gate.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
            WebViewCompat.addWebMessageListener(web, "VIITDocumentPrint",
                Collections.singleton(HOST), (vw, m, origin, main, reply) -> {
                if (main && trusted(vw.getUrl()) && trusted(origin.toString())
                        && "print-document".equals(m.getData()))
                    print.open(this, web, () -> updateForeground && !locked); });
        AssetCache assets = new AssetCache(this);
        web.setWebViewClient(new WebViewClient() {
            // Every request passes through the asset cache; by the WebView contract, a null return
            // lets the request load from the network.
            @Override public WebResourceResponse shouldInterceptRequest(
                    WebView v, WebResourceRequest r) { return assets.intercept(r); }
            @Override public void onPageStarted(WebView v, String u, android.graphics.Bitmap i) {
                // Any new page cancels a location prompt that is still open.
                if (locationGate != null) locationGate.cancel();
                // Only trusted URLs update lastTrusted, so retry never reloads a foreign page.
                if (trusted(u)) { lastTrusted = u; offlineVisible(false); } }
            // Subresource failures are ignored; only main-frame network errors or 5xx statuses
            // switch to the offline view, and 4xx pages are left to show.
            @Override public void onReceivedError(WebView v, WebResourceRequest r,
                    WebResourceError e) { if (r.isForMainFrame()) offlineVisible(true); }
            @Override public void onReceivedHttpError(WebView v, WebResourceRequest r,
                    WebResourceResponse e) { if (r.isForMainFrame() && e.getStatusCode() >= 500) offlineVisible(true); }
            // Trusted URLs load in place. Untrusted main-frame navigations go to openExternal, and
            // untrusted subframe navigations are blocked silently.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                if (trusted(r.getUrl().toString())) return false;
                if (r.isForMainFrame()) openExternal(r.getUrl());
                return true; }
            // Any TLS error cancels the load and shows the offline view; there is no option to
            // proceed.
            @Override public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) { h.cancel(); offlineVisible(true); }
            @Override public void onPageFinished(WebView v, String u) {
                if (trusted(u)) {
                    String probe = "!!document.querySelector('.app-navbar,.vc-brand,.viit-admin-auth,.viit-unified-role-login,.v95-lock-page,.viit-v256-denied')";
                    v.evaluateJavascript(probe, value -> {
                        if (u.equals(v.getUrl())) toolbar.setVisibility("true".equals(value) ? View.GONE : View.VISIBLE);
                    });
                }
                // Flushes cookies to storage after each page so the session is persisted.
                CookieManager.getInstance().flush();
                bindPush();
                // On the logout page the notice read state is reset and history is cleared, so
                // Back cannot return to pages from the ended session.
                publishNoticeState(locked); if (trusted(u) && "/logout.php".equals(Uri.parse(u).getPath())) { ReadNotices.reset(PortalActivity.this); v.clearHistory(); }
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // Camera and microphone requests from pages are always denied.
            @Override public void onPermissionRequest(PermissionRequest r) { r.deny(); }
            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                PortalActivity.this.locationGate.request(origin, callback);
            }
            @Override public void onGeolocationPermissionsHidePrompt() {
                if (PortalActivity.this.locationGate != null) PortalActivity.this.locationGate.cancel();
            }
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Returning false for an untrusted page makes the WebView cancel the chooser; a
                // chooser already waiting is answered with null first.
                if (!trusted(v.getUrl())) return false; if (pending != null) pending.onReceiveValue(null); pending = callback;
                // Request code 31 ties the result back in onActivityResult.
                try { startActivityForResult(params.createIntent(), 31); }
                catch (Exception e) { pending = null; callback.onReceiveValue(null); toast("File picker unavailable."); }
                return true; }
        });
        web.setDownloadListener((url, ua, disposition, mime, length) -> {
            // Downloads from outside the portal are handed to openExternal, which filters them by
            // scheme.
            if (!trusted(url)) { openExternal(Uri.parse(url)); return; }
            try { DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                // DownloadManager makes its own request, so the WebView session cookie is copied
                // onto it.
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null && !cookie.isEmpty()) req.addRequestHeader("Cookie", cookie);
                // Slashes, backslashes and control characters become underscores, so "a/b.pdf" is
                // saved as "a_b.pdf" directly in Downloads.
                String name = URLUtil.guessFileName(url, disposition, mime).replaceAll("[/\\\\\\p{Cntrl}]", "_");
                req.setTitle(name); if (mime != null) req.setMimeType(mime);
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
                getSystemService(DownloadManager.class).enqueue(req); toast("Download started. Check Downloads.");
            } catch (Exception e) { toast("Could not start download."); } });
        // Restores WebView history after recreation; if there is no saved state or nothing is
        // restored, the login page is loaded.
        if (saved == null || web.restoreState(saved) == null) web.loadUrl(HOST + "/login.php");
        // Posted so the lock dialog is built after the content view is attached.
        root.post(this::lock);
    }
    /**
     * Pushes the foreground and hidden flags into page globals, but only if the page defines the
     * hook. If the notice store reports pending work, it also asks the page to flush. Nothing runs
     * on untrusted pages.
     */
    private void publishNoticeState(boolean hidden) {
        if (web != null && trusted(web.getUrl()))
            web.evaluateJavascript("window.viit296Foreground="
                + updateForeground + ";if(window.viit296SetLocked)"
                    + "window.viit296SetLocked(" + hidden + ");", null);
        if (web != null && trusted(web.getUrl()) && ReadNotices.pending(this))
            web.evaluateJavascript("if(window.viit296FlushLock)"
                + "window.viit296FlushLock();", null);
    }
    /**
     * The offline view and the WebView are never visible together.
     */
    private void offlineVisible(boolean show) { if (offline != null) offline.setVisibility(show ? View.VISIBLE : View.GONE);
        if (web != null) web.setVisibility(show ? View.GONE : View.VISIBLE); }
    /**
     * Binds push only when unlocked on a trusted page under /admin/, sending the cookie string
     * stored for HOST.
     */
    private void bindPush() {
        if (!locked && web != null && trusted(web.getUrl())) {
            Uri path = Uri.parse(web.getUrl());
            if (!path.getPath().startsWith("/admin/")) return;
            long now = SystemClock.elapsedRealtime();
            // Rebinding is throttled to once every 30 seconds.
            if (lastBind > 0L && now - lastBind < 30_000L) return;
            lastBind = now;
            WorkforcePush.bind(this,
                CookieManager.getInstance().getCookie(HOST));
        } }
    /**
     * The updater dialog is closed first. A gate already present makes repeat calls return without
     * stacking dialogs. Setup mode applies when no hash is stored or the old PIN was just verified
     * during a PIN change.
     */
    private void lock() { if (updater != null) updater.close();
        if (isFinishing() || isDestroyed() || gate != null) return;
        ReadNotices.lock(this); publishNoticeState(true);
        locked = true; root.setVisibility(View.INVISIBLE);
        boolean setup = !pin.contains("hash") || changePinVerified;
        EditText value = new EditText(this);
        EditText confirm = new EditText(this);
        for (EditText field : new EditText[] { value, confirm }) {
            field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            // The length filter stops input at 6 characters; whether a PIN is accepted is decided
            // by PinPolicy.valid.
            field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
        }
        value.setHint("6-digit PIN"); confirm.setHint("Confirm PIN");
        LinearLayout form = PortalUi.pinForm(this, value, confirm,
            setup, getString(R.string.portal_name), R.drawable.viit_logo);
        // The positive listener is null here and is replaced after show(), so a wrong PIN leaves
        // the dialog open. The neutral button appears only in unlock mode when biometrics are
        // available.
        gate = new AlertDialog.Builder(this).setView(PortalUi.scrolled(this, form))
            .setCancelable(false).setPositiveButton(setup ? "Set PIN" : "Unlock", null)
            .setNeutralButton(!setup && biometricAvailable() ? "Fingerprint / Face" : null, null).create();
        gate.show(); PortalUi.styleDialog(this, gate);
        if (!setup && biometricAvailable())
            gate.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> startBiometric());
        gate.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
        String code = value.getText().toString();
            // Format and confirmation are checked before the lockout check, so malformed input
            // never counts as a failed attempt.
            if (!PinPolicy.valid(code) || (setup && !code.equals(confirm.getText().toString()))) {
                value.setError("Enter matching 6 digits."); return; }
            long now = System.currentTimeMillis();
            // until holds a wall-clock time in milliseconds; the default of 0 means no block.
            if (now < pin.getLong("until", 0L)) {
                value.setError("Too many attempts. Try again shortly."); return; }
            try {
                if (setup) {
                    // Each PIN set gets a fresh 16-byte random salt, stored in Base64 beside the
                    // hash.
                    byte[] salt = new byte[16]; new SecureRandom().nextBytes(salt);
                    pin.edit().putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                        .putString("hash", PinPolicy.hash(code, salt)).apply();
                } else {
                    byte[] salt = Base64.decode(pin.getString("salt", ""), Base64.NO_WRAP);
                    // Hashes are compared as UTF-8 bytes with MessageDigest.isEqual, which does
                    // not stop at the first differing byte.
                    byte[] probe = PinPolicy.hash(code, salt).getBytes(StandardCharsets.UTF_8);
                    byte[] stored = pin.getString("hash", "").getBytes(StandardCharsets.UTF_8);
                    // Five wrong PINs in a row block further attempts for 30 seconds.
                    if (!MessageDigest.isEqual(probe, stored)) { int bad = pin.getInt("tries", 0) + 1;
                        // For example, with tries at 4 a wrong PIN makes it 5 and sets until to
                        // now plus 30000 ms. Tries is cleared only by a successful unlock, so
                        // every later failure also sets a fresh 30-second block.
                        pin.edit().putInt("tries", bad).putLong("until", bad >= 5 ? System.currentTimeMillis() + 30_000L : 0L).apply();
                        value.setError("Incorrect PIN."); return; }
                }
                // Both a new PIN and a matching PIN continue to completeUnlock, which clears tries
                // and until.
                completeUnlock();
            } catch (Exception e) { value.setError("Could not unlock app."); } });
        // Starts biometrics automatically only in unlock mode, outside a PIN change and when
        // enabled; it is posted so the dialog is shown first.
        if (!setup && !changePinPending && pin.getBoolean("biometric_enabled", false) && biometricAvailable())
            handler.post(this::startBiometric);
    }

    /**
     * On API 30 and above only strong biometrics count; older versions use the no-argument check.
     * A missing manager or any exception means unavailable.
     */
    private boolean biometricAvailable() {
        BiometricManager manager = getSystemService(BiometricManager.class);
        if (manager == null) return false;
        try {
            int status = Build.VERSION.SDK_INT >= 30 ? manager.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG)
                : manager.canAuthenticate();
            return status == BiometricManager.BIOMETRIC_SUCCESS;
        } catch (Exception e) { return false; }
    }

    private void completeUnlock() {
        // During a PIN change the first unlock only verifies the old PIN, then asks for a new one.
        if (changePinPending && !changePinVerified) {
            // The gate is dismissed and nulled so the following lock() does not return early; with
            // verified now true, lock() shows the setup form.
            cancelBiometric();
            if (gate != null) { gate.dismiss(); gate = null; }
            changePinVerified = true; lock(); return;
        }
        // Clearing both flags makes the next lock a normal unlock.
        changePinPending = false; changePinVerified = false;
        // While paused the unlock is not applied: locked stays true and the gate stays, for
        // onResume to show again.
        if (!updateForeground || isFinishing() || isDestroyed()) return;
        biometricAttempt.cancel(); biometricCancellation = null;
        pin.edit().remove("tries").remove("until").apply();
        if (gate != null) { gate.dismiss(); gate = null; } locked = false;
        // Deferred links load in order: notices, then chat, then enquiry.
        root.setVisibility(View.VISIBLE); publishNoticeState(false); if (noticePending) { noticePending = false; web.loadUrl(HOST + "/admin/notifications-v278.php"); }
        if (chatPending) { chatPending = false;
            web.loadUrl(HOST + "/admin/mobile-v238/chat.php"); }
        // On API 33 and above notification permission is requested at most once per activity
        // instance, with request code 32.
        if (Build.VERSION.SDK_INT >= 33 && !permissionAsked
            && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            permissionAsked = true;
            requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 32); }
        if (!enquiryPending.isEmpty()) {
            String link = enquiryPending;
            enquiryPending = "";
            web.loadUrl(link);
        }
        bindPush();
        WorkforceNoticeJob.check(this);
        updater.check(false);
    }

    private void startBiometric() {
        // Ignores the request unless locked, showing a gate, with a stored PIN, with no prompt
        // running and resumed.
        if (!locked || gate == null || !pin.contains("hash") || biometricAttempt.isRunning()
                || !updateForeground)
            return;
        if (!biometricAvailable()) {
            toast("Biometric unavailable. Use your app PIN.");
            return;
        }
        final int generation = biometricAttempt.begin();
        // The gate is hidden, not dismissed, so showPinAfterBiometric can show it again.
        gate.hide();
        biometricCancellation = new CancellationSignal();
        BiometricPrompt.Builder builder = new BiometricPrompt.Builder(this)
            .setTitle("Unlock " + getString(R.string.portal_name))
            .setSubtitle("Use your fingerprint or supported face authentication")
            .setConfirmationRequired(true)
            .setNegativeButton("Use app PIN", getMainExecutor(),
                (dialog, which) -> showPinAfterBiometric(generation));
        if (Build.VERSION.SDK_INT >= 30)
            builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        try {
            builder.build().authenticate(biometricCancellation, getMainExecutor(),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override public void onAuthenticationSucceeded(
                            BiometricPrompt.AuthenticationResult result) {
                        // Stops here for a success that accepts() rejects for this generation or
                        // the current foreground and lock state.
                        if (!biometricAttempt.accepts(generation, updateForeground, locked))
                            return;
                        // A successful biometric unlock turns the preference on, so later locks
                        // start the prompt automatically.
                        pin.edit().putBoolean("biometric_enabled", true).apply();
                        completeUnlock();
                    }

                    // Errors, including cancellation, return to the PIN dialog;
                    // onAuthenticationFailed leaves the prompt open for another try.
                    @Override public void onAuthenticationError(int code, CharSequence message) {
                        showPinAfterBiometric(generation);
                    }

                    @Override public void onAuthenticationFailed() { }
                });
        } catch (Exception e) {
            showPinAfterBiometric(generation);
        }
    }

    private void showPinAfterBiometric(int generation) {
        // A finish() that returns false for this generation ends here without touching the gate.
        if (!biometricAttempt.finish(generation)) return;
        biometricCancellation = null;
        if (updateForeground && locked && gate != null && !isFinishing() && !isDestroyed())
            gate.show();
    }

    private void cancelBiometric() {
        // Used on pause, stop and PIN change; the signal ends any system prompt still open.
        biometricAttempt.cancel();
        if (biometricCancellation != null) {
            biometricCancellation.cancel();
            biometricCancellation = null;
        }
    }

    private void appOptions() {
        // The item index picks the action: Change PIN marks a pending change and locks, so the old
        // PIN is asked first.
        if (locked || !updateForeground) return;
        new AlertDialog.Builder(this).setTitle("App options")
            .setItems(new String[] {"App lock settings", "Lock app now", "Change PIN",
                "Check app update", "Notification settings"}, (dialog, which) -> {
                if (which == 0) unlockSettings();
                else if (which == 1) lock();
                else if (which == 2) {
                    changePinPending = true; changePinVerified = false; lock();
                } else if (which == 3) updater.check(true);
                else if (which == 4) startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
            })
            .setNegativeButton("Close", null).show();
    }

    private void unlockSettings() {
        if (locked || !updateForeground) return;
        // The timeout label shows the normalized stored value, with 10 minutes as the default.
        new AlertDialog.Builder(this).setTitle("App lock settings").setItems(new String[] {
            "Fingerprint / supported face",
            "Background timeout: " + AppLockTiming.normalize(
                pin.getInt("lock_minutes", 10))
                + " minutes"
        }, (dialog, which) -> {
            if (which == 0) {
                if (!biometricAvailable()) {
                    toast("Enroll supported biometric in Android Settings. PIN remains available.");
                    return;
                }
                new AlertDialog.Builder(this).setTitle("Biometric unlock").setMultiChoiceItems(
                    new String[] {"Prefer fingerprint / supported face"},
                    new boolean[] {pin.getBoolean("biometric_enabled", false)},
                    (dialogInterface, index, checked) -> pin.edit().putBoolean(
                        "biometric_enabled", checked).apply())
                    .setPositiveButton("Done", null).show();
            } else {
                new AlertDialog.Builder(this).setTitle("Lock after background time")
                    .setSingleChoiceItems(new String[] {"10 minutes", "20 minutes"},
                        pin.getInt("lock_minutes", 10) == 20 ? 1 : 0,
                        (dialogInterface, index) -> {
                            pin.edit().putInt("lock_minutes", index == 1 ? 20 : 10).apply();
                            dialogInterface.dismiss();
                        }).setNegativeButton("Cancel", null).show();
            }
        }).setPositiveButton("Done", null).show();
    }
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent);
        // An enquiry link forces a lock, and the link opens at the next unlock; the return skips
        // the notice and chat extras of that intent.
        setIntent(intent); String enquiry =
            EnquiryLink.resolve(intent, "admin");
        if (!enquiry.isEmpty()) { enquiryPending = enquiry;
            handler.post(this::lock); return; }
        // Notice and chat links load at once when unlocked, or are deferred until unlock.
        if (intent.getBooleanExtra("notices", false)) {
            if (locked) noticePending = true; else web.loadUrl(HOST + "/admin/notifications-v278.php"); }
        if (intent.getBooleanExtra("chat", false)) {
            if (locked) chatPending = true;
            else web.loadUrl(HOST + "/admin/mobile-v238/chat.php");
        } }
    @Override protected void onResume() { super.onResume();
        // The page is told it is visible before the relock decision below.
        updateForeground = true;
        if (web != null) web.evaluateJavascript("window.viit296Foreground=true;"
            + "window.dispatchEvent(new Event('viit:notice-visibility'));", null);
        // stoppedAt above 0 means the activity is returning from onStop, so the elapsed background
        // time is checked against the stored timeout.
        if (stoppedAt > 0 && AppLockTiming.shouldLock(stoppedAt,
                SystemClock.elapsedRealtime(),
                pin.getInt("lock_minutes", 10))) {
            ReadNotices.lock(this); locked = true;
        }
        stoppedAt = 0L;
        // When locked, an existing gate is shown again unless a biometric prompt is running;
        // otherwise lock() builds one.
        if (root != null) { publishNoticeState(locked); if (locked) {
                root.setVisibility(View.INVISIBLE); root.post(() -> {
                    if (gate != null && !biometricAttempt.isRunning()) gate.show();
                    else lock(); });
            } else root.setVisibility(View.VISIBLE);
        }
        // Removing first keeps only one refresh loop running.
        handler.removeCallbacks(refresh);
        handler.postDelayed(refresh, 5_000); }
    @Override protected void onPause() {
        // The page is told it is hidden, any biometric prompt ends and the updater dialog closes.
        if (web != null) web.evaluateJavascript("window.viit296Foreground=false;"
            + "window.dispatchEvent(new Event('viit:notice-visibility'));", null);
        updateForeground = false;
        cancelBiometric();
        if (updater != null) updater.close();
        super.onPause();
    }
    @Override protected void onStop() { cancelBiometric();
        handler.removeCallbacks(refresh);
        // Content stays hidden until onResume decides whether to re-lock.
        stoppedAt = SystemClock.elapsedRealtime();
        if (root != null) root.setVisibility(View.INVISIBLE);
        super.onStop(); }
    /**
     * Adds a transparent button to the toolbar, so it must be called after the toolbar is created.
     */
    private void button(String label, Runnable action) { Button b = new Button(this);
        b.setText(label); b.setTextColor(Color.WHITE); b.setAllCaps(false);
        b.setBackgroundColor(Color.TRANSPARENT); b.setOnClickListener(v -> action.run());
        toolbar.addView(b); }
    private void toast(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }
    /**
     * Only https, tel and mailto links leave the app; other schemes are dropped silently.
     */
    private void openExternal(Uri uri) { if (!"https".equals(uri.getScheme())
        && !"tel".equals(uri.getScheme()) && !"mailto".equals(uri.getScheme())) return;
        try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
        catch (Exception e) { toast("Could not open link."); } }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // parseResult gives the picked URIs, or null when cancelled, and the callback is always
        // released afterwards.
        if (request == 31 && pending != null) { pending.onReceiveValue(WebChromeClient.FileChooserParams
                .parseResult(result, data)); pending = null; } }
    @Override protected void onSaveInstanceState(Bundle out) {
        // Saves the pending enquiry link along with the WebView history that onCreate restores.
        out.putString("enquiry335", enquiryPending);
        web.saveState(out);
        super.onSaveInstanceState(out);
    }
    @Override public boolean onCreateOptionsMenu(android.view.Menu menu) { menu.add("Check for updates")
        .setOnMenuItemClickListener(item -> { updater.check(true); return true; }); return true; }
    @Override public void onBackPressed() { if (web.canGoBack()) web.goBack(); else super.onBackPressed(); }
    @Override public void onRequestPermissionsResult(int request, String[] names, int[] results) {
        super.onRequestPermissionsResult(request, names, results);
        // Request code 267 is forwarded to the location gate.
        if (request == 267 && locationGate != null) locationGate.result();
    }
    @Override protected void onDestroy() {
        // Only a finishing activity re-locks notices; the gate dialog is dismissed and all handler
        // work, including the refresh loop, is removed in every case.
        if (isFinishing()) {
            ReadNotices.lock(this); publishNoticeState(true);
        }
        if (gate != null) gate.dismiss();
        if (locationGate != null) locationGate.cancel(); handler.removeCallbacksAndMessages(null);
        super.onDestroy(); }
}
