package offline.study.bible.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import offline.study.bible.R;
import offline.study.bible.activities.LaunchActivity;

/**
 * The notification toolbar: while the service runs, an ongoing notification stays in the status
 * bar and opens the app. Settings starts it (AppHelper.startToolbar) and stops it when the switch
 * is turned off; stopping removes the notification.
 */
public class ToolbarService extends Service {
    private static final int NOTIFICATION_ID = 3020;
    private static final String CHANNEL_ID = "toolbar";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.cls_toolbar_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(this, LaunchActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, open,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_agenda)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.cls_toolbar_text))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build());
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    // Started, never bound.
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
