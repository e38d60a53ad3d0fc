/*
 * Robolectric tests that place each home-screen widget provider through the shadow
 * AppWidgetManager, let it draw, and read its TextViews by resource name. Tests that need data
 * write it into the preferences returned by Alarms.sp first, either a JSON item list under "items"
 * or note text and count, because the provider reads them while drawing. Writing after place would
 * leave the widget showing its empty state.
 */
package pages.dev.em_tasks.twa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WgtTest {
    final Application c = RuntimeEnvironment.getApplication();
    final long now = System.currentTimeMillis();

    /** A widget placed on the home screen and drawn by its provider. */
    static View place(Class<? extends AppWidgetProvider> p, String layout) {
        Application c = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager m = shadowOf(AppWidgetManager.getInstance(c));
        // createWidget builds and updates a widget of provider p with the named layout, and
        // getViewFor returns the view it drew; Wgt.id looks ids up by name and type.
        return m.getViewFor(m.createWidget(p, Wgt.id(c, layout, "layout")));
    }
    static String text(View v, String id) {
        return ((TextView) v.findViewById(Wgt.id(v.getContext(), id, "id"))).getText().toString();
    }
    /**
     * commit rather than apply, so the write is done before a widget is placed.
     */
    void items(String json) { Alarms.sp(c).edit().putString("items", json).commit(); }

    @Test public void alarmShowsTheNearestAlarm() {
        // near is 2 h 30 s ahead, so the time left reads as two hours; task1 is sooner but the
        // test expects only ids starting with 'al@' to be shown.
        long near = now + 2 * 3600000L + 30000, far = now + 3 * 3600000L;
        items("[{id:'al@b@" + far + "',at:" + far + ",title:'بعدين'},{id:'task1',at:" + (now + 60000) + ",title:'مهمة'},"
            + "{id:'al@a@" + near + "',at:" + near + ",title:'⏰ صحيان'}]");
        View v = place(WgtAlarm.class, "wgt_alarm");
        // Locale.US keeps the expected digits Western for the 12-hour "h:mm" format.
        assertEquals(new SimpleDateFormat("h:mm", Locale.US).format(new Date(near)), text(v, "wgt_hm"));
        assertTrue(text(v, "wgt_ap").matches("ص|م"));
        assertEquals("فاضل ساعتين", text(v, "wgt_left"));
        // The expected name is the title with its leading emoji and space removed.
        assertEquals("صحيان", text(v, "wgt_nm"));
    }

    @Test public void alarmWithNoneSaysSo() {
        View v = place(WgtAlarm.class, "wgt_alarm");
        assertEquals("--:--", text(v, "wgt_hm"));
        assertEquals("مفيش منبّه مضبوط", text(v, "wgt_nm"));
    }

    @Test public void clockShowsBothDates() {
        View v = place(WgtClock.class, "wgt_clock");
        Calendar cal = Calendar.getInstance();
        // The Hijri date must be digits, one word, then the suffix.
        assertTrue(text(v, "wgt_hij").matches("\\d+ \\S+ هـ"));
        assertTrue(text(v, "wgt_g").contains(" " + cal.get(Calendar.DAY_OF_MONTH) + " "));
        assertEquals(cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) + 1), text(v, "wgt_dn"));
        assertEquals(cal.get(Calendar.HOUR_OF_DAY) < 12 ? "ص" : "م", text(v, "wgt_ap"));
    }

    @Test public void timerShowsTimeLeftOfTheRunningTimer() {
        assertEquals("ابدأ مؤقّت جديد", text(place(WgtTimer.class, "wgt_card"), "wgt_s"));
        // The extra 30 s keeps the time left above ten minutes while the test runs, so "10" is
        // shown.
        long at = now + 10 * 60000 + 30000;
        items("[{id:'tm@" + at + "',at:" + at + "}]");
        assertEquals("فاضل 10 دقايق", text(place(WgtTimer.class, "wgt_card"), "wgt_s"));
    }

    @Test public void taskIsANewTaskCard() {
        assertEquals("مهمة جديدة", text(place(WgtTask.class, "wgt_card"), "wgt_t"));
    }

    @Test public void notesShowTheTextAndCount() {
        assertEquals("مفيش ملاحظات لسه، ادوس هنا عشان تفتح ملاحظاتي", text(place(WgtNotes.class, "wgt_notes"), "wgt_n"));
        // The note count is stored as a string, not an int.
        Alarms.sp(c).edit().putString("wnotes", "اشتري عيش").putString("wnotes_n", "3").commit();
        View v = place(WgtNotes.class, "wgt_notes");
        assertEquals("اشتري عيش", text(v, "wgt_n"));
        assertEquals("3 ملاحظات", text(v, "wgt_s"));
    }

    @Test public void tapOpensTheAppWithTheWidgetsName() {
        place(WgtClock.class, "wgt_clock").findViewById(Wgt.id(c, "wgt_root", "id")).performClick();
        Intent i = shadowOf(c).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        // The clock widget's tap still passes "alarm" as the w extra.
        assertEquals("alarm", i.getStringExtra("w"));
    }
}
