/*
 * Fetches a JSON version file named after the lowercased word from the portal on a new thread,
 * then passes the parsed object, or null on any failure, to show on the UI thread. show compares
 * version_code with the installed code and either toasts the outcome (manual checks only) or opens
 * one update dialog. The dialog's Download button opens the file's url only if the portal trusts
 * it. The dialog is kept in a field, so a check while it shows does nothing more and close can
 * dismiss it.
 */
package in.bravaro.workforce;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * Reads the app's version file from the portal off the main thread and offers a newer version in
 * one dialog. Only a manual check tells that none is newer or that the check failed.
 */
final class AppUpdater {
    /**
     * word picks the version file, code is the installed version compared with version_code, and
     * name appears only in the dialog text.
     */
    private final Activity activity; private final String word, name; private final int code;
    private final BooleanSupplier canShow; private AlertDialog dialog;
    AppUpdater(Activity activity, String word, int code, String name, BooleanSupplier canShow) {
        this.activity = activity; this.word = word; this.code = code; this.name = name;
        this.canShow = canShow;
    }
    void check(boolean manual) {
        String url = PortalActivity.HOST + "/app-update/" + word.toLowerCase(Locale.ROOT) + ".json";
        new Thread(() -> {
            JSONObject offer;
            try { offer = new JSONObject(
                new String(AssetCache.fetch(url, null), StandardCharsets.UTF_8)); }
            catch (Exception e) { offer = null; }
            // found is a final copy because the UI lambda needs an effectively final value.
            JSONObject found = offer; activity.runOnUiThread(() -> show(found, manual));
        }).start();
    }
    private void show(JSONObject offer, boolean manual) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // optInt reads a missing version_code as 0, which counts as up to date; with code 335, a
        // file with 336 offers an update while 335 or no field gives the up-to-date message.
        String message = offer == null ? "Could not check for updates."
            : offer.optInt("version_code") <= code ? "App is up to date." : null;
        if (message != null) {
            if (manual) Toast.makeText(activity, message, Toast.LENGTH_LONG).show(); return; }
        // An update dialog that is still showing blocks another, so repeated automatic checks do
        // not stack dialogs.
        if (!canShow.getAsBoolean() || (dialog != null && dialog.isShowing())) return;
        String link = offer.optString("url");
        dialog = new AlertDialog.Builder(activity).setTitle("Update available")
            .setMessage("Version " + offer.optString("version_name") + " is available. Installed: "
                + name + ".")
            .setPositiveButton("Download", (d, which) -> {
                // The link is checked again when tapped; for an untrusted url the button only
                // closes the dialog.
                if (PortalActivity.trusted(link))
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))); })
            .setNegativeButton("Later", null).show();
        PortalUi.styleDialog(activity, dialog);
    }
    void close() { if (dialog != null) dialog.dismiss(); dialog = null; }
}
