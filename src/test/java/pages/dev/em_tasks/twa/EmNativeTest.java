package pages.dev.em_tasks.twa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pages.dev.em_tasks.twa.Fixtures.*;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class EmNativeTest {
    final Application c = app();
    final long now = System.currentTimeMillis();
    MainActivity.EmNative page;

    /** The page's calls, on the object that MainActivity registers as window.EmNative. */
    @Before public void open() {
        MainActivity.visible = false; AlarmService.currentId = null;
        page = (MainActivity.EmNative) shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get().web).getJavascriptInterface("EmNative");
    }
    String list(long... ats) {
        StringBuilder b = new StringBuilder();
        for (long at : ats) b.append(b.length() == 0 ? "" : ",").append(item("al@" + at + "@" + at, at));
        return "[" + b + "]";
    }

    @Test public void theOverlayDialogOpensTheSettingsForThisApp() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent i = shadowOf(c).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", i.getAction());
        assertEquals(Uri.parse("package:pages.dev.em_tasks.twa"), i.getData());
    }

    @Test public void scheduleSetsTheFutureItemsAndRefreshesTheWidgets() {
        View w = WgtTest.place(WgtAlarm.class, "wgt_alarm");
        long a = now + 3600000, b = now + 7200000;
        page.schedule("[" + item("al@a@" + a, a) + "," + item("al@b@" + b, b) + "," + item("al@p@1", now - 1000) + "," + item("al@a@" + a, a + 5000) + "]");
        assertEquals(Arrays.asList("al@a@" + a, "al@b@" + b), alarmClocks());
        assertEquals("اشرب مية", WgtTest.text(w, "wgt_nm"));
    }

    @Test public void rebuildMergesExtrasCapsAtSixtySoonestFirstAndCancelsThePreviousSet() throws Exception {
        long t = now + 60000;
        Alarms.sp(c).edit().putString("extra", "[" + item("al@1@" + (t + 5000), t + 5000) + "," + item("al@1@" + (t + 20000), t + 20000) + "," + item("x@1", now - 1) + "]").commit();
        page.schedule("[" + item("al@1@" + t, t) + "]");
        assertEquals(Arrays.asList("al@1@" + t, "al@1@" + (t + 20000)), alarmClocks());
        assertEquals(2, Alarms.arr(c, "extra").length());   // the duplicate stays stored, the expired one goes
        Alarms.sp(c).edit().remove("extra").commit();
        long[] ats = new long[61];
        for (int i = 0; i < 61; i++) ats[i] = now + (61 - i) * 60000L;
        page.schedule(list(ats));
        assertEquals(60, alarmClocks().size());
        assertFalse(alarmClocks().contains("al@" + ats[0] + "@" + ats[0]));
        page.schedule(list(t));
        assertEquals(Arrays.asList("al@" + t + "@" + t), alarmClocks());
    }

    @Test public void backgroundOffCancelsEverythingAndOnSetsItAgain() {
        page.schedule(list(now + 60000, now + 120000));
        page.setBg(false);
        assertTrue(alarmClocks().isEmpty());
        page.setBg(true);
        assertEquals(2, alarmClocks().size());
    }

    @Test public void takeActionsEmptiesTheQueue() throws Exception {
        Alarms.addAction(c, new org.json.JSONObject().put("t", "done").put("id", "42"));
        assertEquals("done", new JSONArray(page.takeActions()).getJSONObject(0).getString("t"));
        assertEquals("[]", page.takeActions());
    }

    @Test public void notesFromThePageShowOnTheWidget() {
        View v = WgtTest.place(WgtNotes.class, "wgt_notes");
        page.setPref("wnotes", "اشتري عيش");
        page.setPref("wnotes_n", "2");
        assertEquals("اشتري عيش", WgtTest.text(v, "wgt_n"));
        assertEquals("ملاحظتين", WgtTest.text(v, "wgt_s"));
    }

    @Test public void aSavedToneRingsAndIsServed() throws Exception {
        page.saveTone("task", "AQID");
        File f = new File(c.getFilesDir(), "tone_task.bin");
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(f.toPath()));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Alarms.sp(c).edit().putString("items", "[" + item("42@1", now) + "]").commit();
        MainActivity.visible = false;   // the app went to the background
        assertEquals(DataSource.toDataSource(f.getAbsolutePath()), shadowOf(fire("42@1").mp).getDataSource());
        c.getContentResolver().openFileDescriptor(Uri.parse("content://pages.dev.em_tasks.twa.tones/tone_task.bin"), "r").close();
        page.saveTone("../x", "AQID");
        page.saveTone("a/b", "AQID");
        page.saveTone("x.y", "AQID");   // a name ToneProvider would refuse
        assertEquals(1, c.getFilesDir().list((d, n) -> n.startsWith("tone_")).length);
    }

    @Test public void anUpdateIsDownloadedAndHandedToTheInstaller() throws Exception {
        File apk = File.createTempFile("app", ".apk");
        Files.write(apk.toPath(), new byte[]{9, 9, 9, 9});
        page.installUpdate(apk.toURI().toString());
        File[] got = new File(c.getFilesDir(), "updates").listFiles();
        assertTrue(got[0].getName().matches("upd_\\d+\\.apk"));
        Intent i = shadowOf(c).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.parse("content://pages.dev.em_tasks.twa.updates/" + got[0].getName()), i.getData());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(4, c.getContentResolver().openFileDescriptor(i.getData(), "r").getStatSize());
    }
}
