/*
 * Keeps a single ongoing status-bar notification for a connected sensor. show builds and posts it
 * under a fixed id and keeps the builder; progressUpdate later swaps its small icon for a
 * battery-level drawable, adds a percentage text and reposts under the same id; hide cancels it.
 * progressUpdate shows nothing until show has stored a builder.
 */
package net.obmetra.balance;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jakewharton.notificationcompat2.NotificationCompat2;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.res.IntegerRes;
import org.androidannotations.annotations.res.StringRes;

@EBean(scope = EBean.Scope.Singleton)
public class NotificationHelper {
    // == constants ==
    private static final int NOTIFICATION_ID = 1;

    // == injected fields ==
    @RootContext protected Context context;
    @SystemService protected NotificationManager notificationManager;
    /**
     * Number of battery icons; drawable names are statBatteryIconsName followed by a number from 1
     * up to this count.
     */
    @IntegerRes int statBatteryIconsCount;
    @StringRes protected String battery;
    @StringRes protected String statBatteryIconsName;

    // == private properties ==
    private NotificationCompat2.Builder builder;

    public void show(SensorDescriptor desc, String sensorID) {
        // Kept so that progressUpdate can repost the same notification with a new icon and text.
        builder = createNotification(desc, sensorID);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    private NotificationCompat2.Builder createNotification(SensorDescriptor desc, String sensorID) {
        int icon = context.getResources().getIdentifier("stat_battery1", "drawable", context
                .getApplicationContext().getPackageName());
        return new NotificationCompat2.Builder(context)
                .setSmallIcon(icon)
                .setTicker(context.getText(R.string.sensor_connected))
                .setContentTitle(sensorID)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), 0));
    }

    public void progressUpdate(float percentage) {
        // Also rejects NaN, because every comparison with NaN is false.
        if (!(0 <= percentage && percentage <= 1)) {
            throw new IllegalArgumentException("Wrong percentage was given of the battery: " + percentage);
        }
        // Maps a full battery to icon 1 and an empty one to the last icon, truncating toward the
        // lower number; with 5 icons, 1.0 gives 1, 0.5 gives 3, and 0.3 gives 1 + 4 × 0.7 = 3.8,
        // so 3.
        int idNumber = (int) (1 + (statBatteryIconsCount - 1) * (1 - percentage));
        String id = statBatteryIconsName + idNumber;
        int icon = context.getResources().getIdentifier(id, "drawable", context.getApplicationContext().getPackageName());
        // getIdentifier returns 0 when no drawable has that name; the notification is then left as
        // it was.
        if (icon == 0) {
            Log.e(getClass().getSimpleName(), "Can't find drawable identifier " + id);
        } else {
            // The percentage is truncated, so 0.375 shows as 37%.
            CharSequence contentText = battery + ": " + ((int) (percentage * 100)) + '%';
            if (builder != null) {
                builder.setSmallIcon(icon).setContentText(contentText);
                notificationManager.notify(NOTIFICATION_ID, builder.build());
            }
        }
    }

    public void hide() {
        notificationManager.cancel(NOTIFICATION_ID);
    }
}
