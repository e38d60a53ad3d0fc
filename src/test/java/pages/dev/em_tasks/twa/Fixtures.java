package pages.dev.em_tasks.twa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** What the tests share: the app, its items as the page stores them, and the phone's alarms. */
final class Fixtures {
    static Application app() { return RuntimeEnvironment.getApplication(); }

    static String item(String id, long at) { return "{id:'" + id + "',at:" + at + ",title:'⏰ اشرب مية',body:'كوباية كاملة',due:" + at + "}"; }

    /** The ids that AlarmManager holds as alarm clocks. */
    static List<String> alarmClocks() {
        List<String> ids = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (a.getAlarmClockInfo() != null) ids.add(shadowOf(a.operation).getSavedIntent().getStringExtra("id"));
        return ids;
    }

    /** The alarm's broadcast reaches AlarmReceiver, which starts AlarmService as Android would. */
    static AlarmService fire(String id) {
        new AlarmReceiver().onReceive(app(), new Intent("pages.dev.em_tasks.FIRE").putExtra("id", id));
        Intent svc = shadowOf(app()).getNextStartedService();
        assertEquals(AlarmService.ACT_FIRE, svc.getAction());
        return Robolectric.buildService(AlarmService.class, svc).create().startCommand(0, 1).get();
    }
}
