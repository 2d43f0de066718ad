package offline.study.bible.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import bible.storage.AppHelper;

import offline.study.bible.R;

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
        manager.notify(NOTIFICATION_ID, AppHelper.INSTANCE.buildNotification(this, NOTIFICATION_ID, CHANNEL_ID,
                        R.string.cls_toolbar_channel, NotificationManager.IMPORTANCE_LOW)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.cls_toolbar_text))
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
