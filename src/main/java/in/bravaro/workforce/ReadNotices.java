package in.bravaro.workforce;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The notice read state in private preferences: "read" holds the notice ids read, "seen" those the
 * notice check has seen, and "pending" a lock-state save that the page still owes.
 */
final class ReadNotices {
    private ReadNotices() { }
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("notices", Context.MODE_PRIVATE);
    }
    static Set<String> ids(Context context, String key) {
        return new HashSet<>(prefs(context).getStringSet(key, new HashSet<>()));
    }
    static void add(Context context, String key, Collection<String> more) {
        Set<String> all = ids(context, key); all.addAll(more);
        prefs(context).edit().putStringSet(key, all).apply();
    }
    // json is the page's array of notice ids, such as [12,13]; anything else is ignored.
    static void markJson(Context context, String json) {
        Set<String> read = new HashSet<>();
        try { JSONArray ids = new JSONArray(json);
            for (int i = 0; i < ids.length(); i++) read.add(ids.getString(i)); }
        catch (JSONException e) { return; }
        add(context, "read", read);
    }
    static void markNotices(Context context) { add(context, "read", ids(context, "seen")); }
    static void lock(Context context) { prefs(context).edit().putBoolean("pending", true).apply(); }
    static void saved(Context context) { prefs(context).edit().remove("pending").apply(); }
    static boolean pending(Context context) { return prefs(context).getBoolean("pending", false); }
    static void reset(Context context) { prefs(context).edit().clear().apply(); }
}
