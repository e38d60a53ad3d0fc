package pages.dev.em_tasks.twa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** بيستقبل الإنذار ويشغّل AlarmService؛ لو التشغيل فشل بيعرض إشعار عادي بداله. */
public class AlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent in) {
        String id = in.getStringExtra("id");
        // Without an id there is nothing to ring.
        if (id == null) return;
        Intent svc = new Intent(ctx, AlarmService.class)
            .setAction(AlarmService.ACT_FIRE).putExtra("id", id);
        try {
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(svc); else ctx.startService(svc);
        } catch (Exception e) {
            // تشغيل الخدمة فشل: نسجّل السبب ونعرض إشعار عادي.
            try { AlarmService.ringLog(ctx, "service-failed:" + e.getClass().getSimpleName()); } catch (Exception d) {}
            // Each fallback has its own try, so a logging failure doesn't block the plain
            // notification.
            try { AlarmService.postPlain(ctx, id); } catch (Exception e2) {}
        }
    }
}
