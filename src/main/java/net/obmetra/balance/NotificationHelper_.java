/*
 * Holds the one application-wide NotificationHelper. The first getInstance_ call builds it on the
 * application context and fills its string, integer and notification-manager fields from
 * resources; every later call returns that same object, whatever context it is given.
 */
package net.obmetra.balance;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NotificationHelper_
    extends NotificationHelper
{
    private static NotificationHelper_ instance_;
    private Context context_;

    private NotificationHelper_(Context context) {
        context_ = context;
    }

    public static NotificationHelper_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is set aside during setup and put back afterwards,
            // leaving it as the caller had it.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new NotificationHelper_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        Resources resources_ = context_.getResources();
        statBatteryIconsName = resources_.getString(R.string.stat_battery_icons_name);
        battery = resources_.getString(R.string.battery);
        statBatteryIconsCount = resources_.getInteger(R.integer.stat_battery_icons_count);
        notificationManager = ((NotificationManager) context_.getSystemService(Context.NOTIFICATION_SERVICE));
        context = context_;
    }

}
