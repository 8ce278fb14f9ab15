package com.telvenia.radioxdevel;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired by the alarm that PlanningDetailsFragment schedules for a programme reminder: posts the
 * notification it was handed under the id it was handed.
 */
public class PlanningNotificationPublisher extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = intent.getParcelableExtra("notification");
        // Posting under an id already in use replaces that notification. A missing extra gives id
        // 0.
        int id = intent.getIntExtra("notification-id", 0);
        // An intent without a notification posts nothing.
        if (notification != null) notificationManager.notify(id, notification);
    }
}
