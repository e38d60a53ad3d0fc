package pages.dev.em_tasks.twa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pages.dev.em_tasks.twa.Fixtures.*;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {
    final Application c = app();
    final long at = System.currentTimeMillis() + 3600000;

    @Before public void reset() { MainActivity.visible = false; AlarmService.currentId = null; }

    /** The item rings; the screen opens from the intent that AlarmService started. */
    ActivityController<AlarmActivity> ring(String id, String item) {
        Alarms.sp(c).edit().putString("items", "[" + item + "]").commit();
        fire(id);
        return Robolectric.buildActivity(AlarmActivity.class, shadowOf(c).getNextStartedActivity()).setup();
    }
    static List<String> texts(View v) {
        List<String> r = new ArrayList<>();
        if (v instanceof TextView) r.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) r.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return r;
    }
    static Button button(View v, String label) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(label)) return (Button) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { Button b = button(((ViewGroup) v).getChildAt(i), label); if (b != null) return b; }
        return null;
    }
    /** The command the screen sent to AlarmService. */
    Intent sent() { return shadowOf(c).getNextStartedService(); }

    @Test public void theAlarmStopsOnlyForTheTypedSentenceAndTheRightSum() {
        String id = "al@7@" + at;
        ActivityController<AlarmActivity> ctl = ring(id, item(id, at));
        AlarmActivity a = ctl.get();
        assertTrue(texts(a.getWindow().getDecorView()).contains("اشرب مية"));
        assertFalse(a.stopBtn.isEnabled());
        a.onBackPressed();
        assertFalse(a.isFinishing());
        ctl.pause().userLeaving().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(AlarmActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());

        String sentence = a.sentence; int sum = a.firstAddend + a.secondAddend + a.thirdAddend;
        a.inS.setText(sentence); a.inN.setText(String.valueOf(sum + 1));
        assertFalse(a.stopBtn.isEnabled());
        a.stopBtn.performClick();
        assertEquals("مش مظبوط، جرّب الجملة والمسألة الجداد", a.err.getText().toString());
        assertNotEquals(sentence, a.sentence);

        a.inS.setText(a.sentence.charAt(0) + "\u064e" + a.sentence.substring(1));
        a.inN.setText(String.valueOf(a.firstAddend + a.secondAddend + a.thirdAddend));
        assertTrue(a.stopBtn.isEnabled());
        a.stopBtn.performClick();
        Intent stop = sent();
        assertEquals(AlarmService.ACT_STOP, stop.getAction());
        assertEquals(id, stop.getStringExtra("id"));
        assertTrue(a.isFinishing());
    }

    @Test public void theTimerScreenCountsSinceItEndedAndSnoozesFiveMinutes() {
        String id = "tm@" + (at - 3600000);
        AlarmActivity a = ring(id, item(id, at - 3600000)).get();
        assertTrue(texts(a.getWindow().getDecorView()).contains("انتهى المؤقّت!"));
        assertTrue(a.live.getText().toString().startsWith("\u23f1\ufe0f انتهى من 00:0"));
        button(a.getWindow().getDecorView(), "⏳ ذكّرني بعد 5 دقايق").performClick();
        Intent snooze = sent();
        assertEquals(AlarmService.ACT_SNOOZE, snooze.getAction());
        assertEquals(5, snooze.getIntExtra("min", 0));
    }

    @Test public void theReminderShowsItsTaskAndCountsDownToItsDueTime() {
        String id = "42@" + at;
        long due = at + 7200000;
        AlarmActivity a = ring(id, item(id, at).replace("due:" + at, "due:" + due)).get();
        List<String> shown = texts(a.getWindow().getDecorView());
        assertTrue(shown.contains("⏰ اشرب مية"));
        assertTrue(shown.contains("كوباية كاملة"));
        assertTrue(shown.contains("ميعاد المهمة: " + new SimpleDateFormat("h:mm a", new Locale("ar")).format(new Date(due))));
        assertTrue(a.live.getText().toString().startsWith("⏳ باقي 2:59:"));
        button(a.getWindow().getDecorView(), "⏳ ذكّرني بعد 10 دقايق").performClick();
        assertEquals(10, sent().getIntExtra("min", 0));
        a = ring(id, item(id, at)).get();
        button(a.getWindow().getDecorView(), "✅ خلّصتها").performClick();
        assertEquals(AlarmService.ACT_DONE, sent().getAction());
    }

    @Test public void typedSentencesFoldDiacriticsAndLetterForms() {
        assertEquals(AlarmActivity.norm("الصبر مفتاح الفرج"), AlarmActivity.norm("  الصَّبْرُ  مِفتـاح   الفَرَج "));
        assertEquals(AlarmActivity.norm("أحسن الظن بالله على"), AlarmActivity.norm("احسن الظن بالله علي"));
        assertEquals("اللهم", AlarmActivity.norm("اللهمّ"));
        assertEquals("نعمه", AlarmActivity.norm("نعمة"));
        assertNotEquals(AlarmActivity.norm("الصبر مفتاح"), AlarmActivity.norm("الصبر مفتاح الفرج"));
    }
}
