/*
 * Shows a full-screen lock-screen page for the entry whose id arrives in the launching intent,
 * with one of three layouts picked by its kind. For an alarm, the stop button only turns on once
 * the user types the shown sentence and the right sum. Timers and reminders offer buttons instead.
 * Every button routes through act(), which hands an action, the id and a minute count to
 * AlarmService and closes the screen. The solved flag is shared by the back button, the relaunch
 * logic and the ring-ended receiver, so each stops holding the screen once it is set.
 */
package pages.dev.em_tasks.twa;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

/**
 * شاشة المنبّه الملء الشاشة. في المنبّه لازم تكتب الجملة وتحسب الجمع صح عشان يقف؛
 * أي تنبيه تاني (تذكير/مؤقّت) إيقافه بزر بس.
 */
public class AlarmActivity extends Activity {

    /**
     * One shared generator for the sentence pick and the three addends in roll().
     */
    final Random rnd = new Random();
    /**
     * Bound to the main looper so the tick loop and the delayed relaunch can touch views directly.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * kind selects the layout in build() and gates the back-button and relaunch logic, which act
     * only for "alarm".
     */
    String id, kind;
    /**
     * Epoch milliseconds that the live countdown measures from and the clock text in build()
     * shows.
     */
    long alarmTime;

    // alarm (puzzle)
    TextView sentV, sumV, err, live;
    EditText inS, inN;
    String sentence;
    int firstAddend, secondAddend, thirdAddend;
    /**
     * Set once the user has dealt with the ring, whether by stop, snooze, done or the ring-ended
     * broadcast, so the screen may then be left or closed.
     */
    boolean solved = false;
    BroadcastReceiver ended;
    Button stopBtn;

    /** جمل بيكتبها المستخدم عشان يوقف المنبّه. */
    static final String[] SENT = {
        "الصبر مفتاح الفرج","من جد وجد ومن زرع حصد","ابدأ يومك بنية طيبة",
        "كل يوم جديد فرصة جديدة","استعن بالله ولا تعجز","الوقت كالسيف إن لم تقطعه قطعك",
        "خطوة صغيرة كل يوم تصنع فرقا كبيرا","التركيز سر الإنجاز","من سار على الدرب وصل",
        "الحمد لله على نعمة الاستيقاظ","النظام أساس النجاح","اجتهد اليوم لتفرح غدا",
        "لا تؤجل عمل اليوم إلى الغد","العلم نور والجهل ظلام","اللهم بارك لي في يومي هذا",
        "ما ضاع حق وراءه مطالب","رحلة الألف ميل تبدأ بخطوة","اصنع من يومك قصة نجاح",
        "الاستمرار أهم من الكمال","ثق بنفسك وتوكل على الله","نظم وقتك تنظم حياتك",
        "اليوم فرصتك لتكون أفضل","كل مهمة تنجزها تقربك من هدفك","أحسن الظن بالله دائما"
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        id = getIntent().getStringExtra("id");
        // Without an id there is nothing to look up, so the screen closes before any receiver is
        // registered.
        if (id == null) { finish(); return; }
        kind = Alarms.kindOf(id);
        JSONObject r = Alarms.find(this, id);
        // A reminder counts to its task's "due", other kinds from "at"; falls back to "at", then now.
        alarmTime = r != null ? r.optLong("task".equals(kind) ? "due" : "at", r.optLong("at", System.currentTimeMillis())) : System.currentTimeMillis();

        // On API 27 and up these activity calls let it show over the lock screen and wake the
        // display. The window flags below cover older versions.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        Window w = getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        w.setStatusBarColor(Color.parseColor("#12001f"));
        w.setNavigationBarColor(Color.parseColor("#12001f"));

        // build() must run before the tick loop starts, because tick reads the live view that
        // build() may create.
        build(r);

        // لما الرنين يخلص من مكان تاني → نقفل الشاشة من غير ما نعيد فتحها
        ended = new BroadcastReceiver() { public void onReceive(Context c, Intent i) { solved = true; finish(); } };
        IntentFilter f = new IntentFilter("pages.dev.em_tasks.RING_ENDED");
        // On API 33 and up the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(ended, f, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(ended, f);

        // Starts the one-second tick loop. onDestroy removes it.
        handler.post(tick);
    }

    /**
     * Reschedules itself every second. It only writes text when build() created a live view (timer
     * and reminder), so for an alarm it just keeps ticking.
     */
    final Runnable tick = new Runnable() {
        public void run() {
            if (live != null) {
                // The absolute difference lets the same math count down before alarmTime and up
                // after it. For example, 3725 s gives h=1, m=2, s=5, shown as "1:02:05".
                long sec = Math.abs(System.currentTimeMillis() - alarmTime) / 1000;
                long h = sec / 3600, m = (sec % 3600) / 60, s = sec % 60;
                boolean elapsed = System.currentTimeMillis() >= alarmTime;
                // A timer always gets the "ended since" prefix. Other kinds switch prefix once now
                // reaches alarmTime.
                String t = "timer".equals(kind) ? "\u23f1\ufe0f انتهى من " : (elapsed ? "⌛ عدّى " : "⏳ باقي ");
                // The hour part is dropped under an hour, so 125 s shows as "02:05".
                live.setText(t + (h > 0 ? h + ":" : "") + String.format(Locale.US, "%02d:%02d", m, s));
            }
            handler.postDelayed(this, 1000);
        }
    };

    TextView tv(String s, int sp, boolean bold, int col) {
        TextView t = new TextView(this);
        t.setText(s); t.setTextSize(sp); t.setTextColor(col);
        t.setGravity(Gravity.CENTER); t.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        t.setPadding(0, dp(6), 0, dp(6));
        t.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return t;
    }
    /**
     * Converts dp to pixels with rounding. For example, at density 2.75, dp(54) = 148.5, which
     * rounds to 149 px.
     */
    int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    Button btn(String label, int bg, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(label); b.setAllCaps(false); b.setTextColor(Color.WHITE); b.setTextSize(17);
        b.setBackgroundColor(bg);
        // Full width, fixed 54 dp height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(54));
        lp.topMargin = dp(10); b.setLayoutParams(lp);
        b.setOnClickListener(l);
        return b;
    }

    void build(JSONObject r) {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL); col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setBackgroundColor(Color.parseColor("#12001f"));
        col.setPadding(dp(22), dp(40), dp(22), dp(24));
        col.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        String title = r != null ? r.optString("title", "تنبيه") : "تنبيه";
        String body = r != null ? r.optString("body", "") : "";
        int mute = Color.parseColor("#d9b8f0");
        // A 12-hour clock with AM/PM marker, formatted with the Arabic locale.
        String hm = new SimpleDateFormat("h:mm a", new Locale("ar")).format(new Date(alarmTime));

        if ("alarm".equals(kind)) {
            col.addView(tv("⏰", 56, false, Color.WHITE));
            col.addView(tv(hm, 46, true, Color.WHITE));
            col.addView(tv(title.replace("⏰ ", ""), 20, true, mute));
            col.addView(tv("اكتب الجملة دي بالظبط:", 16, false, mute));
            col.addView(sentV = tv("", 22, true, Color.WHITE));
            inS = edit("اكتب الجملة هنا", false);
            col.addView(inS);
            col.addView(tv("احسب الجمع:", 16, false, mute));
            col.addView(sumV = tv("", 30, true, Color.WHITE));
            inN = edit("الناتج", true);
            col.addView(inN);
            col.addView(err = tv("", 15, true, Color.parseColor("#ff7a7a")));
            col.addView(stopBtn = btn("اكتب الجملة وحل المسألة عشان المنبه يقفل",
                Color.parseColor("#7a2d93"), v -> attempt()));

            // roll() fills sentV, sumV, inS and inN, so it has to come after they are created.
            roll();
            // The text watcher is not attached yet when roll() clears the inputs, so the button is
            // disabled by hand here. Later rolls fire the watcher, which resets it.
            stopBtn.setEnabled(false);
            stopBtn.setAlpha(0.45f);
            TextWatcher tw = new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
                public void onTextChanged(CharSequence s, int i, int b, int c) {}
                public void afterTextChanged(Editable s) {
                    // Re-checked on every edit of either field, so the stop button is enabled
                    // exactly while both answers are correct.
                    boolean ok = correct();
                    stopBtn.setEnabled(ok);
                    stopBtn.setAlpha(ok ? 1f : 0.45f);
                    stopBtn.setText(correct() ? "🔕 إيقاف الرنين" : "اكتب الجملة وحل المسألة عشان المنبه يقفل");
                }
            };
            inS.addTextChangedListener(tw); inN.addTextChangedListener(tw);
        } else if ("timer".equals(kind)) {
            col.addView(tv("\u23f1\ufe0f", 56, false, Color.WHITE));
            col.addView(tv("انتهى المؤقّت!", 30, true, Color.WHITE));
            col.addView(live = tv("", 26, true, mute));
            col.addView(btn("⏳ ذكّرني بعد 5 دقايق", Color.parseColor("#4b2a63"), v -> act(AlarmService.ACT_SNOOZE, 5)));
            col.addView(btn("🔕 إيقاف", Color.parseColor("#7a2d93"), v -> act(AlarmService.ACT_STOP, 0)));
        } else { // reminder
            col.addView(tv("⏰", 56, false, Color.WHITE));
            col.addView(tv(title, 26, true, Color.WHITE));
            col.addView(tv("ميعاد المهمة: " + hm, 20, true, mute));
            if (body.length() > 0) col.addView(tv(body, 16, false, mute));
            col.addView(live = tv("", 26, true, Color.WHITE));
            col.addView(btn("✅ خلّصتها", Color.parseColor("#2e8b57"), v -> act(AlarmService.ACT_DONE, 0)));
            col.addView(btn("⏳ ذكّرني بعد 5 دقايق", Color.parseColor("#4b2a63"), v -> act(AlarmService.ACT_SNOOZE, 5)));
            col.addView(btn("⏳ ذكّرني بعد 10 دقايق", Color.parseColor("#4b2a63"), v -> act(AlarmService.ACT_SNOOZE, 10)));
            col.addView(btn("🕐 ذكّرني بعد ساعة", Color.parseColor("#4b2a63"), v -> act(AlarmService.ACT_SNOOZE, 60)));
            col.addView(btn("🔕 إيقاف الرنين", Color.parseColor("#7a2d93"), v -> act(AlarmService.ACT_STOP, 0)));
        }

        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        sv.setBackgroundColor(Color.parseColor("#12001f"));
        sv.addView(col);
        setContentView(sv);
    }

    EditText edit(String hint, boolean numeric) {
        EditText e = new EditText(this);
        e.setHint(hint); e.setTextColor(Color.WHITE); e.setHintTextColor(Color.parseColor("#9a7ab0"));
        e.setTextSize(19); e.setGravity(Gravity.CENTER); e.setSingleLine(true);
        e.setBackgroundColor(Color.parseColor("#2a0f40"));
        e.setPadding(dp(10), dp(12), dp(10), dp(12));
        e.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER
            : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        e.setLayoutParams(lp);
        return e;
    }

    void roll() {
        String prev = sentence;
        // Draws again until the sentence differs from the previous one. On the first call prev is
        // null, so any pick is accepted.
        do { sentence = SENT[rnd.nextInt(SENT.length)]; } while (sentence.equals(prev));
        // Each addend is in 1..10, so the sum lies in 3..30. For example, 4 + 7 + 2 = 13.
        firstAddend = 1 + rnd.nextInt(10);
        secondAddend = 1 + rnd.nextInt(10);
        thirdAddend = 1 + rnd.nextInt(10);
        sentV.setText(sentence);
        sumV.setText(firstAddend + " + " + secondAddend + " + " + thirdAddend + " = ؟");
        inS.setText(""); inN.setText("");
    }

    static String norm(String s) {
        // Strips Arabic diacritics (U+064B to U+0652) and the tatweel, so the typed text can omit
        // or add them.
        s = s.replaceAll("[\\u064B-\\u0652\\u0640]", "");
        // Folds the alef variants to bare alef, alef maqsura to ya and ta marbuta to ha, so common
        // spelling variants still match.
        s = s.replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا')
             .replace('ى', 'ي').replace('ة', 'ه');
        // Collapses whitespace runs and trims, so extra spaces do not fail the comparison.
        return s.replaceAll("\\s+", " ").trim();
    }
    boolean correct() {
        try {
            // An empty or non-numeric sum makes parseInt throw. The catch turns that into false
            // rather than a crash.
            return norm(inS.getText().toString()).equals(norm(sentence))
                && Integer.parseInt(inN.getText().toString().trim()) == firstAddend + secondAddend + thirdAddend;
        } catch (Exception e) { return false; }
    }
    void attempt() {
        // A wrong answer replaces both the sentence and the sum, so repeated guesses against the
        // same puzzle do not work.
        if (!correct()) { err.setText("مش مظبوط، جرّب الجملة والمسألة الجداد"); roll(); return; }
        solved = true; act(AlarmService.ACT_STOP, 0);
    }
    void act(String action, int min) {
        // Set before finish() so that onStop's relaunchIfNeeded does not bring the screen back.
        solved = true;
        Intent s = new Intent(this, AlarmService.class).setAction(action)
            .putExtra("id", id).putExtra("min", min);
        try {
            // On API 26 and up the service is started as a foreground service. If that throws, a
            // plain start is tried instead.
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(s); else startService(s);
        } catch (Exception e) { startService(s); }
        finish();
    }

    @Override public void onBackPressed() {
        // The back key is ignored while an unsolved alarm is still ringing.
        if ("alarm".equals(kind) && !solved && AlarmService.ringing(id)) return;
        super.onBackPressed();
    }
    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); setIntent(i); }

    // لو المستخدم خرج من الشاشة والمنبّه لسه بيرن → نرجّعها بعد نص ثانية.
    @Override protected void onUserLeaveHint() { relaunchIfNeeded(); }
    @Override protected void onStop() { super.onStop(); relaunchIfNeeded(); }
    void relaunchIfNeeded() {
        // Only an unsolved alarm that AlarmService.ringing still reports as ringing is reopened.
        // Timers and reminders may be left freely.
        if (!"alarm".equals(kind) || solved || !AlarmService.ringing(id)) return;
        final Intent i = new Intent(this, AlarmActivity.class)
            .putExtra("id", id)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Waits half a second, then checks again, so a stop or ring-end that lands in the meantime
        // cancels the relaunch.
        handler.postDelayed(() -> {
            try { if (!solved && AlarmService.ringing(id)) startActivity(i); } catch (Exception e) {}
        }, 500);
    }

    @Override protected void onDestroy() {
        // Drops both the tick loop and any pending relaunch so neither runs after the activity is
        // gone.
        handler.removeCallbacksAndMessages(null);
        // ended is still null when onCreate returned early for a missing id, so the unregister
        // call is wrapped in a try.
        try { unregisterReceiver(ended); } catch (Exception e) {}
        super.onDestroy();
    }
}
