// Stands in for Jake Wharton's NotificationCompat2 (a notification builder back-port): only the
// members NotificationHelper calls, delegating to android.app.Notification.Builder.
package com.jakewharton.notificationcompat2;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat2 {
	public static class Builder {
		private final Notification.Builder builder;

		@SuppressWarnings("deprecation")
		public Builder(Context context) {
			builder = new Notification.Builder(context);
		}

		public Builder setSmallIcon(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		public Builder setTicker(CharSequence ticker) {
			builder.setTicker(ticker);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		public Builder setOngoing(boolean ongoing) {
			builder.setOngoing(ongoing);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		public Notification build() {
			return builder.build();
		}
	}
}
