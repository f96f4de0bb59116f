/*
 * Answers WebView geolocation prompts. An untrusted origin or a false canAsk is denied at once,
 * and a granted fine or coarse permission is allowed at once. Otherwise the callback is kept while
 * request 267 asks the user, and the activity must pass that permission result to result, which
 * answers from the permission state at that moment.
 */
package in.bravaro.workforce;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

/**
 * Answers the portal's geolocation prompts, asking the runtime location permission (request 267)
 * when neither is granted. At most one prompt is kept; answers are never retained.
 */
final class LocationGate {
    private final Activity activity; private final BooleanSupplier canAsk;
    private String origin; private GeolocationPermissions.Callback callback;
    LocationGate(Activity activity, WebView web, BooleanSupplier canAsk) {
        this.activity = activity; this.canAsk = canAsk;
    }
    private boolean granted() {
        return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
            || activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    }
    void request(String origin, GeolocationPermissions.Callback callback) {
        // Any prompt still waiting is denied first, so at most one callback is kept.
        cancel();
        if (!PortalActivity.trusted(origin) || !canAsk.getAsBoolean()) {
            callback.invoke(origin, false, false); return; }
        if (granted()) { callback.invoke(origin, true, false); return; }
        this.origin = origin; this.callback = callback;
        activity.requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION }, 267);
    }
    private void answer(boolean allow) {
        // The kept prompt is cleared after answering, so a second result or cancel invokes
        // nothing.
        if (callback != null) callback.invoke(origin, allow, false);
        callback = null; origin = null;
    }
    void result() { answer(granted() && canAsk.getAsBoolean()); }
    void cancel() { answer(false); }
}
