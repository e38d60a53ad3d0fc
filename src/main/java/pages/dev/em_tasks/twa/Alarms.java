/*
 * Stores reminder lists as JSON strings in one private preferences file and turns them into exact
 * system alarm-clock entries. The "items" list holds the latest full list, and "extra" holds added
 * events such as snoozes. `rebuild` cancels every id recorded in "sched", merges the future
 * entries of both lists, and schedules up to 60 of them in time order. It then records the ids it
 * scheduled, so the next rebuild can cancel them. Snoozing adds an action to the "actions" queue,
 * which `takeActions` drains, and adds an extra event, which triggers a rebuild.
 */
package pages.dev.em_tasks.twa;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Alarms {
    static final String PREF = "em_native";

    static SharedPreferences sp(Context c) { return c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE); }
    static boolean bgOn(Context c) { return sp(c).getBoolean("bg", true); }
    /**
     * The kind comes only from the id prefix: "tm@" is a timer, "al@" is an alarm, and anything
     * else, including null, is a task.
     */
    static String kindOf(String id) { return id == null ? "task" : id.startsWith("tm@") ? "timer" : (id.startsWith("al@")) ? "alarm" : "task"; }
    /**
     * Drops the text after the last '@'. For example, "snz:t7@900000" gives "snz:t7". If the only
     * '@' is at index 0, or there is none, the id is returned unchanged.
     */
    static String baseOf(String id) { int i = id.lastIndexOf('@'); return i > 0 ? id.substring(0, i) : id; }
    /**
     * Also removes a leading "snz:", so a snooze of task "t7" maps back to "t7".
     */
    static String taskIdOf(String id) { String b = baseOf(id); return b.startsWith("snz:") ? b.substring(4) : b; }

    /**
     * A missing key or unparsable JSON gives an empty array, so callers never see null.
     */
    static JSONArray arr(Context c, String key) { try { return new JSONArray(sp(c).getString(key, "[]")); } catch (Exception e) { return new JSONArray(); } }

    /* ======= الجدولة + الدمج ======= */
    static synchronized void schedule(Context c, String json, boolean clear) {
        Context app = c.getApplicationContext();
        SharedPreferences sp = sp(app);
        // With clear set, or with a null json, the stored list is kept and only rebuilt;
        // BootReceiver relies on this after a restart.
        if (json != null && !clear) sp.edit().putString("items", json).apply();
        rebuild(app);
    }

    /** يحسب المنبهات من (آخر قائمة + كل الإضافي) ويجدولها. */
    static synchronized void rebuild(Context c) {
        SharedPreferences sp = sp(c);
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // Every previously scheduled id is cancelled first, so entries removed from the lists stop
        // firing.
        JSONArray prevIds = arr(c, "sched");
        for (int i = 0; i < prevIds.length(); i++) cancel(c, am, prevIds.optString(i));
        sp.edit().putString("sched", "[]").apply();

        // With background alarms turned off, nothing is rescheduled, and "sched" stays empty.
        if (!bgOn(c)) return;
        long now = System.currentTimeMillis();

        List<JSONObject> all = new ArrayList<>();
        JSONArray main = arr(c, "items");
        JSONArray extra = arr(c, "extra");
        JSONArray freshExtra = new JSONArray();
        for (int i = 0; i < main.length(); i++) { JSONObject a = main.optJSONObject(i); if (a != null && a.optLong("at") > now) all.add(a); }
        for (int i = 0; i < extra.length(); i++) {
            JSONObject a = extra.optJSONObject(i);
            if (a == null || a.optLong("at") <= now) continue;           // منتهي: نُسقطه من الإضافي (تنظيف تلقائي)
            freshExtra.put(a);
            // دمج: لا يتكرر نفس المعرّف الأساسي لو موجود أصلاً في القائمة (±15ث)
            boolean dup = false;
            // An extra counts as a duplicate when a kept entry has the same base id and a time
            // less than 15000 ms away. For example, "al@1" at 100000 and "al@2" at 110000 share
            // base "al", so the second is skipped.
            for (JSONObject m : all) {
                if (baseOf(m.optString("id")).equals(baseOf(a.optString("id")))
                        && Math.abs(m.optLong("at") - a.optLong("at")) < 15000) { dup = true; break; }
            }
            if (!dup) all.add(a);
        }
        sp.edit().putString("extra", freshExtra.toString()).apply();
        Collections.sort(all, (x, y) -> Long.compare(x.optLong("at"), y.optLong("at")));

        JSONArray sched = new JSONArray();
        int count = 0;
        for (JSONObject it : all) {
            // The counter also advances for entries with empty ids, so at most 60 entries are
            // examined, not 60 scheduled.
            if (count >= 60) break;
            String id = it.optString("id");
            if (id.length() != 0) {
                // An id is added to "sched" only when setting its alarm succeeded, so a failed one
                // is never cancelled later.
                try { set(c, am, id, it.optLong("at")); sched.put(id); } catch (Exception ignored) {}
            }
            count++;
        }
        sp.edit().putString("sched", sched.toString()).apply();
    }

    static PendingIntent pi(Context c, String id, int flags) {
        Intent i = new Intent(c, AlarmReceiver.class).setAction("pages.dev.em_tasks.FIRE").putExtra("id", id);
        // All alarms share request code 0, so this per-id data URI is what keeps each
        // PendingIntent distinct and lets cancel find the same one by id.
        i.setData(Uri.parse("emtasks://alarm/" + Uri.encode(id))); // بصمة فريدة لكل منبّه (مطابقة PendingIntents)
        return PendingIntent.getBroadcast(c, 0, i, PendingIntent.FLAG_IMMUTABLE | flags);
    }
    static void set(Context c, AlarmManager am, String id, long at) {
        Intent show = new Intent(c, MainActivity.class);
        // This activity intent goes into AlarmClockInfo as the screen the system opens for the
        // upcoming alarm; it is not what fires.
        PendingIntent info = PendingIntent.getActivity(c, 1, show, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        am.setAlarmClock(new AlarmManager.AlarmClockInfo(at, info), pi(c, id, PendingIntent.FLAG_UPDATE_CURRENT));
    }
    static void cancel(Context c, AlarmManager am, String id) {
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so unknown ids are a
        // no-op.
        try { PendingIntent pi = pi(c, id, PendingIntent.FLAG_NO_CREATE); if (pi != null) { am.cancel(pi); pi.cancel(); } } catch (Exception ignored) {}
    }

    /* ======= الإضافي + قائمة الأوامر ======= */
    static JSONObject find(Context c, String fireId) {
        // "extra" is searched before "items", so on an exact id match the extra copy wins.
        for (String k : new String[]{"extra", "items"}) {
            JSONArray a = arr(c, k);
            for (int i = 0; i < a.length(); i++) { JSONObject o = a.optJSONObject(i); if (o != null && fireId.equals(o.optString("id"))) return o; }
        }
        return null;
    }
    static synchronized void addExtra(Context c, JSONObject ev) {
        JSONArray a = arr(c, "extra"); a.put(ev);
        sp(c).edit().putString("extra", a.toString()).apply();
        // Adding an extra reschedules right away, which also purges expired extras.
        rebuild(c);
    }
    static synchronized void addAction(Context c, JSONObject o) {
        JSONArray a = arr(c, "actions"); a.put(o);
        sp(c).edit().putString("actions", a.toString()).apply();
    }
    static synchronized String takeActions(Context c) {
        String a = sp(c).getString("actions", "[]");
        // The read value is returned while the stored queue resets to "[]". The write is skipped
        // when the queue is already empty.
        if (!"[]".equals(a)) sp(c).edit().putString("actions", "[]").apply();
        return a;
    }

    static void snooze(Context c, String fireId, int min, long now) {
        try {
            // The long literal keeps the multiplication out of int overflow. For example, min=5
            // gives 300000 ms.
            long offset = min * 60000L;
            long next = System.currentTimeMillis() + offset;
            JSONObject orig = find(c, fireId);
            String kind = kindOf(fireId);
            JSONObject ev = new JSONObject(), act = new JSONObject();
            if ("timer".equals(kind)) {
                ev.put("id", "tm@" + next).put("at", next).put("title", "⏱️ انتهى المؤقّت").put("body", "خلّص الوقت اللي ضبطته");
                act.put("t", "tmSnooze").put("min", min).put("at", System.currentTimeMillis());
            } else {
                String taskId = taskIdOf(fireId);
                // Non-timer snoozes keep the task id behind "snz:", so taskIdOf recovers it. The
                // title, body and due time are copied from the original entry when it is found.
                ev.put("id", "snz:" + taskId + "@" + next).put("at", next)
                  .put("title", orig != null ? orig.optString("title", "تذكير") : "تذكير")
                  .put("body", orig != null ? orig.optString("body", "") : "");
                if (orig != null && orig.has("due")) ev.put("due", orig.optLong("due"));
                act.put("t", "snooze").put("id", taskId).put("min", min).put("at", System.currentTimeMillis());
            }
            // Any failure while building either object is swallowed, so nothing is queued or
            // scheduled in that case.
            addAction(c, act); addExtra(c, ev);
        } catch (Exception ignored) {}
    }
}
