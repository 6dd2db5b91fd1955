// Stand-in for the NotificationCompat2 back-port the app copied (com.jakewharton.notificationcompat2): its Builder
// is the support library's NotificationCompat.Builder, posting to a "reminders" channel (created on Android 8+,
// named after the app) so that the notification is not dropped there.
package com.jakewharton.notificationcompat2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public final class NotificationCompat2 {

	static final String CHANNEL_ID = "reminders";

	private NotificationCompat2() {
	}

	public static class Builder extends NotificationCompat.Builder {

		public Builder(Context context) {
			super(context, createChannel(context));
		}

		private static String createChannel(Context context) {
			// On API 26+ every new Builder creates this channel; the NotificationCompat2 Builder
			// itself creates no channel.
			if (Build.VERSION.SDK_INT >= 26) {
				NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
				manager.createNotificationChannel(
						new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT));
			}
			return CHANNEL_ID;
		}
	}
}
