/*
 * Widget provider that redraws all of its instances as the nearest-alarm view by passing the
 * "alarm" kind to Wgt.upd.
 */
package pages.dev.em_tasks.twa;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class WgtAlarm extends AppWidgetProvider {
    @Override public void onUpdate(Context c, AppWidgetManager mgr, int[] ids) { Wgt.upd(c, mgr, ids, "alarm"); }
}
