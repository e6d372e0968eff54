/*
 * Shows and removes the app's ongoing status-bar notification. stateBarNotify builds a
 * notification that opens the main activity when tapped and posts it under the given tag, with the
 * app-name resource id as its numeric id. cancelStatesBar removes the notification posted under
 * TAG with that same id.
 */
package com.lanvaro.vpn.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lanvaro.vpn.R;
import com.lanvaro.vpn.ui.MainActivity_;

@SuppressWarnings("deprecation")
public class StatesBarUtil {
	public static final String TAG = "VPN_STATEBAR_ID";

	/**
	 * Resolved once, when the class is first used, through App.getContext, so this class must not
	 * be touched before the Application's onCreate has run.
	 */
	private static NotificationManager nm = (NotificationManager) App
			.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

	public static void stateBarNotify(String title, String content,
			String tickerText, String tag) {

		Intent intent = new Intent()
				.setAction(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.setClass(App.getContext(), MainActivity_.class);

		// The app-name resource id doubles as the request code, matching the id used when posting.
		PendingIntent pendingIntent = PendingIntent.getActivity(App.getContext(),
				R.string.app_name, intent, 0);

		Notification notification = new Notification();
		notification.icon = R.drawable.trademark;
		notification.tickerText = tickerText;
		// Marks it as ongoing, so a clear-all does not remove it and it stays until
		// cancelStatesBar or another cancel removes it.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		notification.setLatestEventInfo(App.getContext(), title, content, pendingIntent);
		nm.notify(tag, R.string.app_name, notification);
	}

	public static void cancelStatesBar() {
		// Removes only a notification posted with the TAG constant as its tag; one posted by
		// stateBarNotify under a different tag stays.
		nm.cancel(TAG, R.string.app_name);
	}
}
