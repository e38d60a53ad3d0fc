package pages.dev.em_tasks.twa;

import static org.junit.Assert.*;
import static pages.dev.em_tasks.twa.Fixtures.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test public void idsTellKindBaseAndTask() {
        assertEquals("timer", Alarms.kindOf("tm@1"));
        assertEquals("alarm", Alarms.kindOf("al@7@1"));
        assertEquals("task", Alarms.kindOf("x-tm@1"));
        assertEquals("task", Alarms.kindOf(null));
        assertEquals("al@7", Alarms.baseOf("al@7@1"));
        assertEquals("@1", Alarms.baseOf("@1"));
        assertEquals("42", Alarms.baseOf("42"));
        assertEquals("42", Alarms.taskIdOf("snz:42@1"));
        assertEquals("42", Alarms.taskIdOf("42@1"));
    }

    @Test public void arabicCountsAndDurations() {
        assertEquals("يوم", WgtAr.plural(1, "يوم", "يومين", "أيام", "يوم"));
        assertEquals("يومين", WgtAr.plural(2, "يوم", "يومين", "أيام", "يوم"));
        assertEquals("10 أيام", WgtAr.plural(10, "يوم", "يومين", "أيام", "يوم"));
        assertEquals("11 يوم", WgtAr.plural(11, "يوم", "يومين", "أيام", "يوم"));
        assertEquals("0 ملاحظة", WgtAr.notes(0));
        assertEquals("فاضل يوم وساعة", WgtAr.dur(1500));
        assertEquals("فاضل 3 ساعات و5 دقايق", WgtAr.dur(185));
        assertEquals("فاضل أقل من دقيقة", WgtAr.dur(0));
        assertEquals("فاضل 45 ثانية", WgtAr.secs(45));
        assertEquals("فاضل أقل من ثانية", WgtAr.secs(0));
        assertEquals("12:05 9", WgtAr.latn("١٢:٠٥ ۹"));
    }

    @Test public void vibrationPatternFromTheSetting() {
        AlarmService s = Robolectric.buildService(AlarmService.class).create().get();
        long[] fallback = {0, 600, 300, 600, 300, 900, 700};
        String[][] cases = {{"", "d"}, {"500", "d"}, {"0,a", "d"}, {" 0, 250 ", "0,250"}, {"off", null}};
        for (String[] k : cases) {
            Alarms.sp(app()).edit().putString("tonekey_vib", k[0]).commit();
            long[] p = s.vibPat();
            if (k[1] == null) assertNull(p);
            else if (k[1].equals("d")) assertArrayEquals(k[0], fallback, p);
            else assertArrayEquals(new long[]{0, 250}, p);
        }
    }
}
