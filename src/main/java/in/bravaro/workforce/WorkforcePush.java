package in.bravaro.workforce;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Binds push to the portal session: the session cookie is kept in private preferences, and the
 * notice check (WorkforceNoticeJob) sends it.
 */
final class WorkforcePush {
    private WorkforcePush() { }
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("push", Context.MODE_PRIVATE);
    }
    static void bind(Context context, String cookie) {
        prefs(context).edit().putString("cookie", cookie).apply();
    }
}
