/*
 * Dialog button handler that opens the system screen for granting this app permission to draw over
 * other apps, passing the settings intent to the activity's tryStart.
 */
package pages.dev.em_tasks.twa;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class OverlayPermissionListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

    OverlayPermissionListener(MainActivity activity) {
	    this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
		try {
			// The package: URI scopes the overlay settings screen to this app rather than showing
			// every app.
			var uri = Uri.parse("package:" + activity.getPackageName());
			var intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", uri);
			activity.tryStart(intent);
		}
		catch (Exception e) {
			// Do nothing
		}
    }
}
