package in.bravaro.workforce;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * The notice check: with the session that WorkforcePush bound, reads the portal's notice list off
 * the main thread and posts one notification for each notice neither read nor seen before.
 */
final class WorkforceNoticeJob {
    private WorkforceNoticeJob() { }
    static void check(Context context) {
        String cookie = WorkforcePush.prefs(context).getString("cookie", null);
        if (cookie == null || cookie.isEmpty()) return;
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                JSONArray notices = new JSONArray(new String(AssetCache.fetch(PortalActivity.HOST
                    + "/admin/mobile-v238/notices.php", cookie), StandardCharsets.UTF_8));
                NotificationManager manager = app.getSystemService(NotificationManager.class);
                manager.createNotificationChannel(new NotificationChannel("notices",
                    "Portal notices", NotificationManager.IMPORTANCE_DEFAULT));
                Set<String> read = ReadNotices.ids(app, "read"),
                    seen = ReadNotices.ids(app, "seen"), now = new HashSet<>();
                for (int i = 0; i < notices.length(); i++) {
                    JSONObject notice = notices.getJSONObject(i); String id = notice.getString("id");
                    now.add(id);
                    if (read.contains(id) || seen.contains(id)) continue;
                    // A tap opens the chat page for a chat notice, else the notices page.
                    Intent open = new Intent(app, PortalActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(notice.optBoolean("chat") ? "chat" : "notices", true);
                    manager.notify("notice", id.hashCode(), new Notification.Builder(app, "notices")
                        .setSmallIcon(R.drawable.viit_logo).setContentTitle(notice.optString("title"))
                        .setAutoCancel(true).setContentIntent(PendingIntent.getActivity(app,
                            id.hashCode(), open, PendingIntent.FLAG_IMMUTABLE)).build());
                }
                ReadNotices.add(app, "seen", now);
            } catch (Exception e) {
                // The next check tries again.
            }
        }).start();
    }
}
