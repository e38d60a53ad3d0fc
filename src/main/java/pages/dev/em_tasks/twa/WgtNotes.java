/*
 * Widget provider that passes every update, with its widget ids, to Wgt.notes instead of Wgt.upd.
 */
package pages.dev.em_tasks.twa;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class WgtNotes extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        Wgt.notes(context, manager, ids);
    }
}
