/*
 * Widget provider that passes every update, with its widget ids, to Wgt.upd under the key "timer".
 */
package pages.dev.em_tasks.twa;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class WgtTimer extends AppWidgetProvider {
    @Override
    public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        Wgt.upd(c, m, ids, "timer");
    }
}
