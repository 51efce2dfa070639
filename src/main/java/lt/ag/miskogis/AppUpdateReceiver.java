/*
 * Receives PackageInstaller status broadcasts through the PendingIntent built by pendingIntent.
 * When the installer reports that the user must confirm, it starts the confirmation screen the
 * installer supplies. Every other status is ignored.
 */
package lt.ag.miskogis;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

public class AppUpdateReceiver extends BroadcastReceiver {

	public static final String ACTION_INSTALL_STATUS = "lt.ag.miskogis.APP_UPDATE_INSTALL_STATUS";

	public static PendingIntent pendingIntent(Context context) {
		Intent intent = new Intent(context, AppUpdateReceiver.class).setAction(ACTION_INSTALL_STATUS);
		// From Android 12 a PendingIntent must declare its mutability. It is mutable so the
		// installer can add its status extras to the intent.
		int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
			? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
			: PendingIntent.FLAG_UPDATE_CURRENT;
		return PendingIntent.getBroadcast(context, 7049, intent, flags);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!ACTION_INSTALL_STATUS.equals(intent.getAction())) {
			return;
		}
		// A missing status counts as failure, so it is ignored.
		int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
		if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
			return;
		}
		Intent launch = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
			? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
			: (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
		if (launch == null) {
			return;
		}
		// This flag is needed because a receiver context is not an activity.
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(launch);
		} catch (RuntimeException ignored) {
			// The installer confirmation screen could not be started.
		}
	}
}
