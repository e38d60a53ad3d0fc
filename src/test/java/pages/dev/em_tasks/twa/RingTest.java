package pages.dev.em_tasks.twa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pages.dev.em_tasks.twa.Fixtures.*;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RingTest {
    final Application c = app();
    final long at = System.currentTimeMillis() + 3600000;
    final String task = "42@" + at, timer = "tm@" + at, alarm = "al@7@" + at;

    @Before public void store() {
        MainActivity.visible = false; AlarmService.currentId = null;
        // the page's list as Alarms.schedule stored it before the phone restarted
        Alarms.sp(c).edit().putString("items", "[" + item(task, at) + "," + item(timer, at) + "," + item(alarm, at) + "]").commit();
    }

    File tone(String name) throws Exception {
        File f = new File(c.getFilesDir(), "tone_" + name + ".bin");
        Files.write(f.toPath(), new byte[]{1, 2, 3});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return f;
    }
    /** Presses a notification action: its PendingIntent reaches the running service. */
    JSONArray press(AlarmService s, int action) throws Exception {
        Notification n = shadowOf(s).getLastForegroundNotification();
        s.onStartCommand(shadowOf(n.actions[action].actionIntent).getSavedIntent(), 0, 2);
        return new JSONArray(Alarms.takeActions(c));
    }

    @Test public void bootSetsTheStoredAlarmsAgain() {
        assertEquals(0, alarmClocks().size());
        new BootReceiver().onReceive(c, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(3, alarmClocks().size());
    }

    @Test public void aTaskRingsWithItsNotificationScreenToneAndVibration() throws Exception {
        File f = tone("task");
        Alarms.sp(c).edit().putString("tonekey_vib", "0,100,200").commit();
        AlarmService s = fire(task);
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("em_ring_v2", n.getChannelId());
        assertEquals("⏰ اشرب مية", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("كوباية كاملة", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, n.actions.length);
        Intent screen = shadowOf(c).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(task, screen.getStringExtra("id"));
        assertTrue(AlarmService.ringing(task));
        assertEquals(DataSource.toDataSource(f.getAbsolutePath()), shadowOf(s.mp).getDataSource());
        assertArrayEquals(new long[]{0, 100, 200}, shadowOf((Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
    }

    @Test public void timersAndAlarmsGetTheirOwnActionsAndFallBackToTheBeep() {
        Alarms.sp(c).edit().putString("tonekey_vib", "off").commit();
        AlarmService s = fire(timer);
        assertEquals(2, shadowOf(s).getLastForegroundNotification().actions.length);
        assertNull(s.mp);
        assertNotNull(s.track);
        assertFalse(shadowOf((Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertNull(shadowOf(fire(alarm)).getLastForegroundNotification().actions);
    }

    @Test public void withoutTheServiceAPlainInsistentNotificationRingsTheSavedTone() throws Exception {
        Context noService = new ContextWrapper(c) {
            @Override public ComponentName startForegroundService(Intent i) { throw new IllegalStateException(); }
        };
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        new AlarmReceiver().onReceive(noService, new Intent().putExtra("id", task));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("⏰ اشرب مية", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
        assertEquals(Uri.parse("android.resource://pages.dev.em_tasks.twa/" + R.raw.default_tone), nm.getNotificationChannel(n.getChannelId()).getSound());
        assertTrue(Alarms.sp(c).getString("ring_log", "").endsWith("|plain-bundled:task"));
        tone("task");
        new AlarmReceiver().onReceive(noService, new Intent().putExtra("id", task));
        n = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(n.getChannelId().startsWith("em_pt_tone_task_"));
        assertEquals(Uri.parse("content://pages.dev.em_tasks.twa.tones/tone_task.bin"), nm.getNotificationChannel(n.getChannelId()).getSound());
        assertTrue(Alarms.sp(c).getString("ring_log", "").endsWith("|plain-tone-file:task"));
    }

    @Test public void stopSnoozeAndDoneEndTheRingAndTellThePage() throws Exception {
        JSONObject done = press(fire(task), 0).getJSONObject(0);
        assertEquals("done", done.getString("t")); assertEquals("42", done.getString("id"));
        assertFalse(AlarmService.ringing(task));
        assertEquals("pages.dev.em_tasks.RING_ENDED", shadowOf(c).getBroadcastIntents().get(0).getAction());

        long before = System.currentTimeMillis();
        JSONObject snooze = press(fire(task), 1).getJSONObject(0);
        assertEquals("snooze", snooze.getString("t")); assertEquals("42", snooze.getString("id")); assertEquals(5, snooze.getInt("min"));
        JSONObject extra = Alarms.arr(c, "extra").getJSONObject(0);
        assertTrue(extra.getString("id").startsWith("snz:42@"));
        assertEquals(before + 300000, extra.getLong("at"), 1000);
        assertTrue(alarmClocks().contains(extra.getString("id")));

        assertEquals("fired", press(fire(task), 2).getJSONObject(0).getString("t"));
        assertEquals("tmSnooze", press(fire(timer), 0).getJSONObject(0).getString("t"));
        assertTrue(Alarms.arr(c, "extra").getJSONObject(1).getString("id").startsWith("tm@"));
        assertEquals("tmStop", press(fire(timer), 1).getJSONObject(0).getString("t"));

        AlarmService s = fire(alarm);
        s.onStartCommand(new Intent(AlarmService.ACT_STOP).putExtra("id", alarm), 0, 2);
        JSONObject alarmDone = new JSONArray(Alarms.takeActions(c)).getJSONObject(0);
        assertEquals("alarmDone", alarmDone.getString("t")); assertEquals("7", alarmDone.getString("id")); assertEquals(at, alarmDone.getLong("due"));
    }

    @Test public void aTaskStopsItselfAfter40sAndATimerAfter60s() {
        fire(task);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(39));
        assertTrue(AlarmService.ringing(task));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(AlarmService.ringing(task));
        assertTrue(Alarms.takeActions(c).contains("\"fired\""));
        fire(timer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(AlarmService.ringing(timer));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(AlarmService.ringing(timer));
        assertEquals("[]", Alarms.takeActions(c));
    }

    @Test public void withTheAppShowingTasksToastAndAlarmsStillRing() {
        MainActivity.visible = true;
        AlarmService s = fire(task);
        assertEquals("⏰ اشرب مية", ShadowToast.getTextOfLatestToast());
        assertFalse(AlarmService.ringing(task));
        assertTrue(shadowOf(s).isStoppedBySelf());
        s = fire(alarm);
        s.onStartCommand(new Intent(AlarmService.ACT_FIRE).putExtra("id", task), 0, 2);   // a task fires over the ringing alarm
        assertTrue(AlarmService.ringing(alarm));
        assertFalse(shadowOf(s).isStoppedBySelf());
    }

    @Test public void openingTheAppStopsARingingTaskButNotAnAlarm() {
        fire(task);
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AlarmService.ringing(task));
        fire(alarm);
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AlarmService.ringing(alarm));
    }
}
