package pages.dev.em_tasks.twa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        // Scheduled alarms do not survive a reboot. null with clear=true reschedules from the
        // stored list without replacing it.
        try { Alarms.schedule(c, null, true); } catch (Exception ignored) {} // بعد إعادة التشغيل: أعد الجدولة من آخر قائمة
    }
}
