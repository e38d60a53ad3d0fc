/*
 * Runs the ringing for a fired reminder as a foreground service: it posts an ongoing full-screen
 * notification, holds a timed wake lock, vibrates, and loops a sound taken from a fallback chain.
 * Intents carrying an action and an "id" extra drive it: FIRE starts a ring, while STOP, SNOOZE
 * and DONE all go through finish, which records the outcome via Alarms, releases every resource,
 * clears the static ring state, removes the notification and broadcasts RING_ENDED. The static
 * inst, currentId and currentKind let onAppOpened and ringing work without binding. postPlain is a
 * separate static path that posts an insistent notification whose channel plays the sound itself.
 */
package pages.dev.em_tasks.twa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.Toast;

import java.io.File;

import org.json.JSONObject;

/**
 * خدمة الرنين (يعمل الصوت هنا لا من webview).
 * ترتيب الصوت: المقطع المحفوظ (tone_<kind>.bin)، ثم النغمة المُضمّنة، ثم نغمات النظام، ثم beep.
 */
public class AlarmService extends Service {
  /**
   * Channel for the ringing notification; channels() makes it silent and vibration-free because
   * the service plays both itself.
   */
  static final String CH = "em_ring_v2";
  /**
   * Fallback channel with the system alarm sound and device vibration; postPlain keeps it when
   * building its own tone channel throws.
   */
  static final String CH_PLAIN = "em_plain_v2";
  /**
   * Shared by fgStub and fire, so the ringing notification replaces the stub in the same slot, and
   * finish cancels it by this id.
   */
  static final int NID = 7001;
  /**
   * These three actions reach onStartCommand from the notification buttons built by svc; ACT_FIRE
   * starts a ring.
   */
  static final String ACT_STOP = "pages.dev.em_tasks.STOP";
  static final String ACT_SNOOZE = "pages.dev.em_tasks.SNOOZE";
  static final String ACT_FIRE = "pages.dev.em_tasks.FIRE_SVC";
  static final String ACT_DONE = "pages.dev.em_tasks.DONE";

  /**
   * Set in onCreate and cleared in onDestroy only if it still points to this instance, so a newer
   * instance is never cleared.
   */
  static AlarmService inst;
  /**
   * Non-null means a ring is active; fire sets it, finish clears it, and the static methods read
   * it without holding the service.
   */
  static volatile String currentId = null;  // المُفعَّل حالياً
  static volatile String currentKind = null;

  /**
   * Only one of mp and track plays at a time: play sets mp only after a successful start, and beep
   * sets track only when every MediaPlayer source failed.
   */
  MediaPlayer mp;
  AudioTrack track;          // beep احتياطي لو فشل المقطع
  Vibrator vib;
  AudioManager am;
  AudioFocusRequest focusReq;
  PowerManager.WakeLock wl;
  /**
   * Main-looper handler that runs autoStop and the finish posted by onAppOpened.
   */
  final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Kept so releaseAll can cancel the pending timeout; otherwise an old timeout could end a later
   * ring.
   */
  Runnable autoStop;

  @Override public IBinder onBind(Intent i) { return null; }

  @Override public void onCreate() { super.onCreate(); inst = this; }

  /**
   * Resources are released before inst is cleared, so a sound or wake lock is not left running
   * after the service dies.
   */
  @Override public void onDestroy() { releaseAll(); if (inst == this) inst = null; super.onDestroy(); }

  // القناة الثابتة: أولوية قصوى، والصوت تحت سيطرة الكود.
  static void channels(Context c) {
    // Channels exist only from API 26; older builders are created without a channel.
    if (Build.VERSION.SDK_INT < 26) return;
    NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
    NotificationChannel ch = new NotificationChannel(CH, "تنبيهات Em Tasks (رنين)",
      NotificationManager.IMPORTANCE_HIGH);
    ch.setSound(null, null);
    ch.enableVibration(false); // الاهتزاز يتولاه الكود
    ch.setBypassDnd(true); ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    nm.createNotificationChannel(ch);
    NotificationChannel pl = new NotificationChannel(CH_PLAIN, "تنبيهات Em Tasks (احتياطي)",
      NotificationManager.IMPORTANCE_HIGH);
    pl.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
      new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
    pl.enableVibration(true); // احتياطي: اهتزاز الجهاز
    nm.createNotificationChannel(pl);
  }

  /**
   * Keeps only the latest entry under "ring_log" as "<millis>|<what>"; any error is swallowed so
   * logging can never interrupt ringing.
   */
  static void ringLog(Context c, String what) {
    try { c.getApplicationContext().getSharedPreferences(Alarms.PREF, MODE_PRIVATE)
      .edit().putString("ring_log", System.currentTimeMillis() + "|" + what).apply(); } catch (Throwable e) {}
  }

  // إشعار احتياطي: نغمة المستخدم (em_pt_*) إن وُجدت، وإلا النغمة المُضمّنة. id مميز لكل منبّهة.
  static void postPlain(Context c, String id) {
    channels(c);
    JSONObject a = Alarms.find(c, id);
    String title = a != null ? a.optString("title", "تنبيه") : "تنبيه";
    String body = a != null ? a.optString("body", "") : "";
    String ch = CH_PLAIN;
    String why = "plain-system";
    try {
      if (Build.VERSION.SDK_INT >= 26) {
        // Every kind except "task" starts from the timer tone file, including "alarm", which may
        // then switch to its own file.
        String k = Alarms.kindOf(id);
        String n = "task".equals(k) ? "task" : "timer";
        File f = new File(c.getFilesDir(), "tone_" + n + ".bin");
        if ("alarm".equals(k)) { // مقطع خاص بتلك المنبّهة لو عُيّن
          // The base loses its "al@" prefix and every character outside letters, digits and
          // underscore, e.g. "al@x-1" gives "x1" and the file tone_al_x1.bin.
          String b = Alarms.baseOf(id); if (b.startsWith("al@")) b = b.substring(3);
          b = b.replaceAll("[^A-Za-z0-9_]", "");
          File pf = new File(c.getFilesDir(), "tone_al_" + b + ".bin");
          if (b.length() > 0 && pf.exists() && pf.length() > 0) f = pf;
        }
        Uri sound; String key; // provider يُقدّم الملف للإشعار
        if (f.exists() && f.length() > 0) {
          // Points at the file by name under the "<package>.tones" content authority, so the
          // notification system can read the sound.
          sound = Uri.parse("content://" + c.getPackageName() + ".tones/" + f.getName());
          // Channel sounds are fixed once a channel is created, so the key carries lastModified:
          // replacing tone_task.bin changes e.g. "tone_task_123" to "tone_task_456" and so yields
          // a new channel.
          key = f.getName().replace(".bin", "") + "_" + f.lastModified();
          why = "plain-tone-file";
        } else { // لا مقطع محفوظ: النغمة المُضمّنة
          sound = Uri.parse("android.resource://" + c.getPackageName() + "/" + R.raw.default_tone);
          key = "default_v1";
          why = "plain-bundled";
        }
        String chId = "em_pt_" + key.replaceAll("[^A-Za-z0-9_]", "");
        NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
        // A channel is built only when missing; before that, all older em_pt_ channels are
        // deleted, so only the current one remains.
        if (nm.getNotificationChannel(chId) == null) {
          // نظف قنوات em_pt_ القديمة قبل إنشاء الجديدة
          for (NotificationChannel ch0 : nm.getNotificationChannels())
            if (ch0.getId().startsWith("em_pt_")) nm.deleteNotificationChannel(ch0.getId());
          NotificationChannel nc = new NotificationChannel(chId,
            "تنبيهات Em Tasks (احتياطي بنغمتك)", NotificationManager.IMPORTANCE_HIGH);
          nc.setSound(sound, new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
          nc.enableVibration(true);
          nc.setBypassDnd(true);
          nm.createNotificationChannel(nc);
        }
        ch = chId;
      }
    } catch (Throwable e) { why = "plain-system(err " + e.getClass().getSimpleName() + ")"; }
    ringLog(c, why + ":" + Alarms.kindOf(id));
    Notification.Builder nb = Build.VERSION.SDK_INT >= 26
      ? new Notification.Builder(c, ch) : new Notification.Builder(c);
    nb.setSmallIcon(R.drawable.ic_stat).setContentTitle(title).setContentText(body)
      .setAutoCancel(true).setContentIntent(PendingIntent.getActivity(c, 2,
        new Intent(c, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    Notification nn = nb.build();
    // Makes the channel sound repeat until the user opens or dismisses the notification.
    nn.flags |= Notification.FLAG_INSISTENT; // يتكرر الصوت حتى يُفتح الإشعار أو يُلغى
    NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
    // The id ranges from 7002 to 7257, so it never collides with NID; a repeated fire for the same
    // id replaces its notification instead of stacking.
    nm.notify(7002 + (id.hashCode() & 0xff), nn); // ثابت لكل منبّهة: تكرار fire يُحدّث بدل التكديس
  }

  @Override public int onStartCommand(Intent in, int f, int si) {
    // Runs first on every start, so the service is in the foreground before any branch, even those
    // that stop at once.
    fgStub();
    String action = in == null ? null : in.getAction();
    String id = in == null ? null : in.getStringExtra("id");
    // A null intent or one missing its action or id carries no command; the service stays only
    // while a ring is active.
    if (action == null || id == null) {
      // بلا رنين نشط: نُغلق الخدمة.
      if (currentId == null) stopSelf();
      return START_NOT_STICKY;
    }
    // Unknown actions fall through and do nothing.
    switch (action) {
      case ACT_STOP: finish(id, "stop", 0); break;
      // Snooze length defaults to 5 minutes when the extra is absent.
      case ACT_SNOOZE: finish(id, "snooze", in.getIntExtra("min", 5)); break;
      case ACT_DONE: finish(id, "done", 0); break;
      case ACT_FIRE: fire(id); break;
    }
    return START_NOT_STICKY;
  }

  void fire(String id) {
    String kind = Alarms.kindOf(id);
    JSONObject a = Alarms.find(this, id);
    // والتطبيق ظاهر: الرنين مسموح فقط لحالة الاختبار (test:) وللمنبّه.
    if (MainActivity.visible && !id.startsWith("test:") && !"alarm".equals(kind)) {
      toastBackToApp(id);
      // An ongoing ring keeps the service alive even when this request is turned down.
      if (currentId == null) stopSelf(); // رنين نشط (منبّه) يستمر
      return;
    }
    channels(this);
    // A new fire replaces the current ring: its sound, timeout and wake lock are released, and no
    // outcome is recorded for the old id.
    if (currentId != null) releaseAll(); // طلب فوق طلب: أنظّف الحالي وأقبل الجديد
    currentId = id; currentKind = kind;
    String title = a != null ? a.optString("title", "تنبيه") : "تنبيه";
    String body = a != null ? a.optString("body", "") : "";
    // Shown time falls back to now when the alarm record or its "at" field is missing.
    long when = a != null ? a.optLong("at", System.currentTimeMillis()) : System.currentTimeMillis();

    // The same intent serves as content intent, full-screen intent and the direct launch at the
    // end.
    Intent full = new Intent(this, AlarmActivity.class)
      .putExtra("id", id)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Fixed request code 3 with FLAG_UPDATE_CURRENT, so the one PendingIntent always carries the
    // latest id.
    PendingIntent fsi = PendingIntent.getActivity(this, 3, full,
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    Notification.Builder nb = Build.VERSION.SDK_INT >= 26
      ? new Notification.Builder(this, CH) : new Notification.Builder(this).setPriority(Notification.PRIORITY_MAX);
    nb.setSmallIcon(R.drawable.ic_stat).setContentTitle(title).setContentText(body)
      .setCategory("alarm").setOngoing(true).setAutoCancel(false)
      .setWhen(when).setShowWhen(true)
      .setContentIntent(fsi).setFullScreenIntent(fsi, true)
      .setVisibility(Notification.VISIBILITY_PUBLIC);
    try { nb.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_large)); } catch (Exception e) {}
    // المنبّه بلا أزرار إيقاف/غفوة/إنجاز في الإشعار.
    if (!"alarm".equals(kind)) {
      if ("task".equals(kind)) {
        nb.addAction(0, "✅ خلّصتها", svc(ACT_DONE, id, 0, 11));
      }
      nb.addAction(0, "⏳ 5 دقايق", svc(ACT_SNOOZE, id, 5, 12));
      nb.addAction(0, "🔕 إيقاف", svc(ACT_STOP, id, 0, 13));
    }
    Notification n = nb.build();

    // If startForeground throws, the notification is still posted plainly so the ring stays
    // visible.
    try { if (Build.VERSION.SDK_INT >= 29) startForeground(NID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
          else startForeground(NID, n); }
    catch (Exception e) { try { NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); nm.notify(NID, n); } catch (Exception e2) {} }
    try {
      PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
      wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                          | PowerManager.ON_AFTER_RELEASE, "emtasks:ring");
      // مهلة: نصف ساعة للمنبّه، ٣ دقائق لغيره.
      wl.acquire("alarm".equals(kind) ? 30 * 60 * 1000L : 3 * 60 * 1000L);
    } catch (Exception e) {}
    ringLog(this, "service:" + kind);
    startVibrate(kind);
    startSound(kind, id);
    // سقف زمني لغير المنبّه: إيقاف تلقائي (يُسجّل fired للمهام)؛ المؤقت أطول.
    long max = "alarm".equals(kind) ? 0 : ("timer".equals(kind) ? 60000 : 40000);
    if (max > 0) {
      // Reads currentId when it runs; finish with "auto" records "fired" only for tasks.
      autoStop = () -> { finish(currentId, "auto", 0); };
      handler.postDelayed(autoStop, max);
    }
    // The direct launch may be refused in the background; the exception is ignored and the
    // full-screen intent remains.
    try { startActivity(full); } catch (Exception e) {} // أفضل جهد؛ السليم = full-screen
  }

  // التطبيق ظاهر: بدل الرنين رسالة قصيرة بعنوان التنبيه.
  void toastBackToApp(String id) {
    JSONObject a = Alarms.find(this, id);
    Toast.makeText(this, a != null ? a.optString("title", "تنبيه") : "تنبيه", Toast.LENGTH_LONG).show();
  }

  /**
   * The "min" extra is read only for the snooze action.
   */
  PendingIntent svc(String action, String id, int min, int code) {
    Intent i = new Intent(this, AlarmService.class).setAction(action).putExtra("id", id).putExtra("min", min);
    return PendingIntent.getService(this, code, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /** إنجاز موحّد لكل المسارات: يسجّل الحدث، يوقف الرنين ويبلّغ التطبيق بانتهائه. */
  void finish(String id, String why, int min) {
    // Without an id there is nothing to record, so the service just stops.
    if (id == null) { stopSelf(); return; } // رنين بلا هوية لا يُمكن إنجازه: نُغلق فقط
    String kind = Alarms.kindOf(id);
    try {
      // Snooze hands off to Alarms.snooze with the given minutes, or 5 when min is zero or
      // negative, and queues no action.
      if ("snooze".equals(why)) {
        Alarms.snooze(this, id, min > 0 ? min : 5, System.currentTimeMillis());
      } else if (!"auto".equals(why)) {
        JSONObject act = new JSONObject();
        JSONObject alarm = Alarms.find(this, id);
        // Manual stop or done queues one action: "done" for done, "tmStop" for a timer,
        // "alarmDone" for an alarm, otherwise "fired".
        if ("done".equals(why)) act.put("t", "done").put("id", Alarms.taskIdOf(id));
        else if ("timer".equals(kind)) act.put("t", "tmStop");
        else if ("alarm".equals(kind)) {
          // due = وقت الرنين الأصلي للمنبّه.
          String b0 = Alarms.baseOf(id);
          // The id drops its first three characters when longer than three, e.g. "al@42" gives
          // "42"; due is the alarm's "at", or 0 when the record is missing.
          act.put("t", "alarmDone").put("id", b0.length() > 3 ? b0.substring(3) : b0)
             .put("due", alarm != null ? alarm.optLong("at") : 0L);
        } else act.put("t", "fired").put("id", Alarms.taskIdOf(id));
        Alarms.addAction(this, act);
      } else if (!"timer".equals(kind) && !"alarm".equals(kind)) {
        JSONObject act = new JSONObject();
        act.put("t", "fired").put("id", Alarms.taskIdOf(id));
        Alarms.addAction(this, act);
      }
    } catch (Exception e) {}
    // Resources go first, then the ring state, so ringing() turns false only after sound and
    // vibration have stopped.
    releaseAll();
    currentId = null; currentKind = null;
    try { stopForeground(true); } catch (Exception e) {}
    try { NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
          nm.cancel(NID); } catch (Exception e) {}
    // The broadcast is limited to this app's own package.
    sendBroadcast(new Intent("pages.dev.em_tasks.RING_ENDED").setPackage(getPackageName()));
    stopSelf();
  }

  // التطبيق فُتح ⇒ يُوقف رنين المؤقت/المهمة فوراً.
  // حارس MainActivity.visible في fire() يمنع رنيناً جديداً؛ هذي تُغلق النشط. المنبّه لا يُقفَل.
  static void onAppOpened() {
    // Does nothing unless a ring is active; alarms are left ringing.
    AlarmService s = inst; if (s == null || currentId == null) return;
    if ("alarm".equals(currentKind)) return;
    // Posted to the main handler so finish runs on the same thread as fire and autoStop.
    s.handler.post(() -> s.finish(currentId, "auto", 0));
  }

  // هل هذا الـid هو الرنين الحالي؟
  static boolean ringing(String id) {
    return id != null && id.equals(currentId);
  }

  void releaseAll() {
    // Each resource has its own try, so one failing release does not skip the rest.
    if (autoStop != null) { handler.removeCallbacks(autoStop); autoStop = null; }
    try { if (mp != null) mp.stop(); } catch (Exception e) {}
    try { if (mp != null) mp.release(); } catch (Exception e) {}
    mp = null;
    try { if (track != null) { track.stop(); track.release(); } } catch (Exception e) {}
    track = null;
    try { if (vib != null) vib.cancel(); } catch (Exception e) {}
    try { if (wl != null && wl.isHeld()) wl.release(); } catch (Exception e) {}
    wl = null;
    // focusReq is built only from API 26, where the request is given back through this call.
    try { if (am != null && focusReq != null && Build.VERSION.SDK_INT >= 26)
            am.abandonAudioFocusRequest(focusReq); } catch (Exception e) {}
    focusReq = null;
  }

  /**
   * FLAG_AUDIBILITY_ENFORCED asks the system to play the sound even under restrictions that would
   * mute it.
   */
  AudioAttributes aa() {
    return new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_ALARM)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED).build();
  }

  void startVibrate(String kind) {
    try {
      vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
      long[] pat = vibPat(); // [انتظار, تشغيل, سكون,...]
      if (pat == null) return;
      // Repeat index 0 loops the whole pattern from its start until releaseAll cancels it.
      if (Build.VERSION.SDK_INT >= 26) vib.vibrate(VibrationEffect.createWaveform(pat, 0), aa());
      else vib.vibrate(pat, 0, aa());
    } catch (Exception e) { /* لا اهتزاز على هذا الجهاز */ }
  }

  void startSound(String kind, String id) {
    // طلب تركيز الصوت.
    try {
      am = (AudioManager) getSystemService(AUDIO_SERVICE);
      if (Build.VERSION.SDK_INT >= 26) {
        // Exclusive transient focus quiets other audio; the empty listener ignores focus changes,
        // so the ring keeps playing.
        focusReq = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
          .setAudioAttributes(aa()).setAcceptsDelayedFocusGain(false)
          .setWillPauseWhenDucked(false).setOnAudioFocusChangeListener(c -> {}).build();
        am.requestAudioFocus(focusReq);
      } else {
        am.requestAudioFocus(c -> {}, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
      }
      // المنبّه: نرفع صوته إلى ٧٠٪ من الأقصى إن كان أقل.
      if ("alarm".equals(kind)) {
        int maxV = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        int curV = am.getStreamVolume(AudioManager.STREAM_ALARM);
        // E.g. a max of 7 gives round(4.9) = 5: a volume of 3 is raised to 5, while 6 stays
        // unchanged; flag 0 shows no volume UI.
        int floor = Math.round(maxV * 0.7f);
        if (curV < floor) am.setStreamVolume(AudioManager.STREAM_ALARM, floor, 0);
      }
    } catch (Exception e) {}
    // ترتيب المصادر: مقطع المنبّه الخاص tone_al_<id>، ثم مقطع النوع tone_<نوع>.bin،
    // ثم النغمة المُضمّنة، ثم نغمات النظام، ثم beep.
    String n = "task".equals(kind) ? "task" : "timer";
    File f = new File(getFilesDir(), "tone_" + n + ".bin");
    // A per-alarm tone is tried first; any error here falls through to the shared chain.
    if ("alarm".equals(kind) && id != null) try {
      String b = Alarms.baseOf(id);
      if (b.startsWith("al@")) b = b.substring(3);
      b = b.replaceAll("[^A-Za-z0-9_]", "");
      if (b.length() > 0) {
        File pf = new File(getFilesDir(), "tone_al_" + b + ".bin");
        // play returns false on any failure, so the next source is tried.
        if (pf.exists() && pf.length() > 0
            && play(() -> { MediaPlayer q = newMp(); q.setDataSource(pf.getAbsolutePath()); return q; })) return;
      }
    } catch (Exception e) {}
    if (f.exists() && f.length() > 0
        && play(() -> { MediaPlayer q = newMp(); q.setDataSource(f.getAbsolutePath()); return q; })) return;
    // النغمة المُضمّنة من res/raw.
    if (play(() -> { MediaPlayer q = newMp();
        // The descriptor is closed once setDataSource has taken it.
        android.content.res.AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.default_tone);
        q.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close(); return q; })) return;
    if (play(() -> { MediaPlayer q = newMp(); q.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)); return q; })) return;
    if (play(() -> { MediaPlayer q = newMp(); q.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)); return q; })) return;
    // Reached only when all five MediaPlayer sources failed.
    beep();
  }

  MediaPlayer newMp() {
    MediaPlayer m = new MediaPlayer();
    m.setAudioAttributes(aa());
    // Looping keeps the sound going until releaseAll stops it.
    m.setLooping(true); // يلف حتى الإيقاف
    return m;
  }

  /**
   * Lets play catch errors from setting up the data source as well as from prepare and start.
   */
  interface Maker { MediaPlayer make() throws Exception; }
  boolean play(Maker mk) {
    MediaPlayer m = null;
    // mp is assigned only after start succeeds; a partly built player is released.
    try { m = mk.make(); m.prepare(); m.start(); mp = m; return true; }
    catch (Throwable t) { try { if (m != null) m.release(); } catch (Exception e) {} return false; }
  }

  void beep() {
    try {
      // 22050 samples at 22050 Hz make one second of audio.
      int sr = 22050, n = sr; // ثانية
      short[] b = new short[n];
      for (int i = 0; i < n; i++) {
        double t = (double) i / sr;
        // Samples 0–5512 and 11025–16537 carry the tone, so each half second holds a
        // quarter-second beep.
        boolean on = (t % 0.5) < 0.25; // ربع ثانية تشغيل كل نصف ثانية
        // An 880 Hz sine at amplitude 22000 stays below the 16-bit limit of 32767.
        b[i] = on ? (short) (Math.sin(2 * Math.PI * 880 * t) * 22000) : 0;
      }
      track = new AudioTrack(aa(),
        new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setSampleRate(sr).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build(),
        n * 2, AudioTrack.MODE_STATIC, 0);
      track.write(b, 0, b.length);
      // A loop count of -1 repeats the one-second buffer until stop.
      track.setLoopPoints(0, b.length, -1); // لانهائي
      track.play();
    } catch (Exception e) {}
  }

  void fgStub() {
    // startForeground فوري عند بدء الخدمة
    try {
      if (Build.VERSION.SDK_INT >= 26) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Low-importance stub on NID; fire later posts its ringing notification in the same slot.
        // Below API 26 no stub is posted.
        NotificationChannel c = new NotificationChannel("em_stub", "Em Tasks", NotificationManager.IMPORTANCE_LOW);
        nm.createNotificationChannel(c);
        Notification n = new Notification.Builder(this, "em_stub").setSmallIcon(R.drawable.ic_stat)
          .setContentTitle("Em Tasks").build();
        if (Build.VERSION.SDK_INT >= 29) startForeground(NID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK); else startForeground(NID, n);
      }
    } catch (Throwable t) {}
  }

  // فتح شاشة الرنين مباشرة
  void launchNow(String id) {
    try {
      Intent full = new Intent(this, AlarmActivity.class);
      full.putExtra("id", id);
      // Same flags as in fire, so an open ring screen is reused rather than stacked.
      full.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(full);
    } catch (Throwable t) {}
  }

  // نمط الاهتزاز من tonekey_vib: "off" = بلا اهتزاز، أو أرقام مفصولة بفواصل؛ وإلا النمط الافتراضي.
  long[] vibPat() {
    try {
      // An unset value is "", which splits into one part and so falls back to the default pattern.
      String s = getSharedPreferences(Alarms.PREF, MODE_PRIVATE).getString("tonekey_vib", "");
      if ("off".equals(s)) return null; // المستخدم أطفأ الاهتزاز
      String[] parts = s.split(","); // أرقام بالميلي ثانية مفصولة بفواصل
      // At least two numbers are needed, e.g. "0,500,200" gives {0, 500, 200}; a non-number throws
      // and yields the default.
      if (parts.length >= 2) { long[] r = new long[parts.length];
        for (int i = 0; i < parts.length; i++) r[i] = Long.parseLong(parts[i].trim());
        return r; } // أول قيمة = انتظار (٠ = فوري)
    } catch (Exception e) {}
    // Starts at once, then alternates on and off durations that repeat from index 0.
    return new long[]{0, 600, 300, 600, 300, 900, 700}; // افتراضي
  }
}
