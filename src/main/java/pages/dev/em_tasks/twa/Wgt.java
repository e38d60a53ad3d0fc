/*
 * Builds the home-screen widget views for the nearest alarm, a clock, a timer or task card, and
 * notes. Layouts, view ids and drawables are looked up by name at runtime. Data is read from the
 * same preference lists that Alarms keeps. Each widget class calls upd with its kind, and refresh
 * finds every placed widget and redraws it. Every view is tapped into MainActivity with a "w"
 * extra naming the widget. Each builder swallows all errors, so a missing resource leaves a widget
 * stale instead of crashing.
 */
package pages.dev.em_tasks.twa;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.icu.util.ULocale;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** ويدجتس: منبّه + ساعة + مؤقت + مهمة + ملاحظات. كلها تفتح التطبيق عند اللمس. */
public class Wgt {
    /**
     * Dates and am/pm markers are formatted in Egyptian Arabic.
     */
    static final Locale EG = new Locale("ar", "EG");

    /**
     * getIdentifier returns 0 when no resource of that name and type exists.
     */
    static int id(Context c, String n, String t) { return c.getResources().getIdentifier(n, t, c.getPackageName()); }
    static void txt(Context c, RemoteViews v, String n, String s) { try { v.setTextViewText(id(c, n, "id"), s); } catch (Throwable ignored) {} }

    static void click(Context c, RemoteViews v, String action) {
        Intent it = new Intent(c, MainActivity.class);
        it.putExtra("w", action);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is the action's hash masked to 0–65535, so each action gets its own
        // PendingIntent and its extra is not overwritten.
        PendingIntent pi = PendingIntent.getActivity(c, action.hashCode() & 0xffff, it,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        v.setOnClickPendingIntent(id(c, "wgt_root", "id"), pi);   // لمس أي مكان يفتح
    }
    /**
     * Drops U+FE0F and every surrogate half, which covers characters outside the basic plane. It
     * also drops OTHER_SYMBOL characters. For example, "⏰ Wake" becomes "Wake" after the trim.
     */
    static String strip(String s) {                               // يشيل الإيموجي
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) { char ch = s.charAt(i); int t = Character.getType(ch);
            if (ch == 0xFE0F || t == Character.SURROGATE || t == Character.OTHER_SYMBOL) continue; b.append(ch); }
        return b.toString().trim();
    }

    /** واجهة موحّدة تستدعيها كل كلاسات الويدجت. */
    static void upd(Context c, AppWidgetManager mgr, int[] ids, String kind) {
        // Kinds other than alarm, clock and notes fall through to card, which shows the timer, the
        // task or a default alarm card.
        try { if ("alarm".equals(kind)) alarm(c, mgr, ids);
              else if ("clock".equals(kind)) clock(c, mgr, ids);
              else if ("notes".equals(kind)) notes(c, mgr, ids);
              else card(c, mgr, ids, kind); } catch (Throwable ignored) {}
    }

    // ===== المنبّه: أقرب منبّه فقط =====
    static void alarm(Context c, AppWidgetManager mgr, int[] ids) {
        try {
            RemoteViews v = new RemoteViews(c.getPackageName(), id(c, "wgt_alarm", "layout"));
            long now = System.currentTimeMillis();
            JSONArray items = Alarms.arr(c, "items");
            long best = 0; String title = "";
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i); if (it == null) continue;
                if (!"alarm".equals(Alarms.kindOf(it.optString("id")))) continue;
                long at = it.optLong("at");
                // Only alarm-kind entries due more than 5 s from now count, and the earliest of
                // these wins.
                if (at > now + 5000 && (best == 0 || at < best)) { best = at; title = it.optString("title"); }
            }
            String hm, ap, left, nm;
            if (best > 0) {
                Date d = new Date(best);
                hm = WgtAr.latn(new SimpleDateFormat("h:mm", EG).format(d));
                ap = new SimpleDateFormat("a", EG).format(d);
                // Integer division rounds down. For example, 125000 ms ahead gives 2 minutes.
                left = WgtAr.dur((best - now) / 60000);
                nm = strip(title);
            } else {
                hm = "--:--"; ap = ""; left = "اضغط عشان تضيف منبّه"; nm = "مفيش منبّه مضبوط";
            }
            txt(c, v, "wgt_hm", hm); txt(c, v, "wgt_ap", ap); txt(c, v, "wgt_left", left); txt(c, v, "wgt_nm", nm);
            v.setImageViewResource(id(c, "wgt_i", "id"), id(c, "ic_wgt_bell", "drawable"));
            click(c, v, "alarm"); mgr.updateAppWidget(ids, v);
        } catch (Throwable ignored) {}
    }

    // ===== ساعة + هجري + ميلادي + ص/م + شمس/قمر =====
    static void clock(Context c, AppWidgetManager mgr, int[] ids) {
        try {
            RemoteViews v = new RemoteViews(c.getPackageName(), id(c, "wgt_clock", "layout"));
            long now = System.currentTimeMillis(); Date d = new Date(now);
            java.util.Calendar cal = java.util.Calendar.getInstance(); cal.setTimeInMillis(now);

            String hijri = "";
            try {
                // The ICU locale selects the Umm al-Qura Islamic calendar. If ICU fails, the Hijri
                // line stays empty and the rest still renders.
                ULocale ul = new ULocale("ar_EG@calendar=islamic-umalqura");
                android.icu.util.Calendar ic = android.icu.util.Calendar.getInstance(ul);
                ic.setTimeInMillis(now);
                android.icu.text.SimpleDateFormat hf = new android.icu.text.SimpleDateFormat("d MMMM", ul);
                hf.setCalendar(ic);
                hijri = WgtAr.latn(hf.format(d)) + " هـ";
            } catch (Throwable ignored) {}
            String greg = WgtAr.latn(new SimpleDateFormat("EEEE d MMMM", EG).format(d));
            int hr = cal.get(java.util.Calendar.HOUR_OF_DAY);
            // The sun icon shows from 06:00 to 17:59, and the moon icon at other hours.
            boolean sun = hr >= 6 && hr < 18;
            // Calendar months start at 0, hence the +1. For example, 5 March gives "5/3".
            String dayn = cal.get(java.util.Calendar.DAY_OF_MONTH) + "/" + (cal.get(java.util.Calendar.MONTH) + 1);

            txt(c, v, "wgt_hij", hijri); txt(c, v, "wgt_g", greg);
            txt(c, v, "wgt_ap", hr < 12 ? "ص" : "م"); txt(c, v, "wgt_dn", dayn);
            v.setImageViewResource(id(c, "wgt_i", "id"), id(c, sun ? "ic_wgt_sun" : "ic_wgt_moon", "drawable"));
            // Tapping the clock opens the app with the same "alarm" action as the alarm widget.
            click(c, v, "alarm"); mgr.updateAppWidget(ids, v);
        } catch (Throwable ignored) {}
    }

    // ===== منبّه / مهمة / مؤقت =====
    static void card(Context c, AppWidgetManager mgr, int[] ids, String kind) {
        try {
            RemoteViews v = new RemoteViews(c.getPackageName(), id(c, "wgt_card", "layout"));
            String t, s, ic;
            if ("timer".equals(kind)) {
                t = "مؤقّت"; s = "ابدأ مؤقّت جديد"; ic = "ic_wgt_timer";
                try {
                    long now = System.currentTimeMillis();
                    JSONArray items = Alarms.arr(c, "items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject it = items.optJSONObject(i); if (it == null) continue;
                        if (!"timer".equals(Alarms.kindOf(it.optString("id")))) continue;
                        long left = it.optLong("at") - now;
                        // The first timer in list order with more than 5 s left is shown, not
                        // necessarily the soonest. At 60 s or more it shows minutes, otherwise
                        // seconds; for example, 45000 ms gives secs(45).
                        if (left > 5000) { s = left >= 60000 ? WgtAr.dur(left / 60000) : WgtAr.secs(left / 1000); break; }
                    }
                } catch (Throwable ignored) {}
            }
            else if ("task".equals(kind)) { t = "مهمة جديدة"; s = "أضف مهمة بسرعة"; ic = "ic_wgt_task"; }
            else { t = "منبّه"; s = "اضبط منبّه"; ic = "ic_wgt_bell"; }
            txt(c, v, "wgt_t", t); txt(c, v, "wgt_s", s);
            v.setImageViewResource(id(c, "wgt_i", "id"), id(c, ic, "drawable"));
            click(c, v, kind); mgr.updateAppWidget(ids, v);
        } catch (Throwable ignored) {}
    }

    // ===== ملاحظاتي =====
    static void notes(Context c, AppWidgetManager mgr, int[] ids) {
        try {
            RemoteViews v = new RemoteViews(c.getPackageName(), id(c, "wgt_notes", "layout"));
            SharedPreferences sp = c.getSharedPreferences(Alarms.PREF, Context.MODE_PRIVATE);
            String text = sp.getString("wnotes", "");
            // The count is stored as a string, and a missing or unparsable value becomes 0.
            long n = 0; try { n = Long.parseLong(sp.getString("wnotes_n", "0").trim()); } catch (Throwable ignored) {}

            if (text.length() == 0) text = "مفيش ملاحظات لسه، ادوس هنا عشان تفتح ملاحظاتي";
            txt(c, v, "wgt_t", "ملاحظاتي");
            txt(c, v, "wgt_s", WgtAr.notes(n));
            txt(c, v, "wgt_n", text);
            click(c, v, "notes"); mgr.updateAppWidget(ids, v);
        } catch (Throwable ignored) {}
    }

    /** يحدّث كل ويدجت موجودة. */
    static void refresh(Context c) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(c);
            String pkg = c.getPackageName();
            // The two arrays are parallel: each provider class name, prefixed with the package,
            // pairs with the kind at the same index.
            String[] names = {"WgtAlarm", "WgtClock", "WgtTimer", "WgtTask", "WgtNotes"};
            String[] kinds = {"alarm", "clock", "timer", "task", "notes"};
            for (int i = 0; i < names.length; i++) {
                int[] ids = mgr.getAppWidgetIds(new android.content.ComponentName(c, pkg + "." + names[i]));
                // Kinds with no placed widgets are skipped.
                if (ids != null && ids.length > 0) upd(c, mgr, ids, kinds[i]);
            }
        } catch (Throwable ignored) {}
    }
}
