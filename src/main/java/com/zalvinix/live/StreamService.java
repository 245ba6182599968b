package com.zalvinix.live;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/** Keeps a live stream in the foreground, with a notification that says where it goes. */
public class StreamService extends Service {

    private static final String CHANNEL = "live";
    private static final int ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String label = intent == null ? null : intent.getStringExtra("label");
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "Live stream", NotificationManager.IMPORTANCE_LOW));
        }
        int im = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, LiveActivity.class), im);
        PendingIntent end = PendingIntent.getActivity(this, 1,
                new Intent(this, LiveActivity.class).putExtra(LiveActivity.EXTRA_STOP, true), im);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        Notification n = b.setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle("You are live")
                .setContentText("Streaming to " + (label == null ? "Memoryq" : label))
                .setOngoing(true)
                .setContentIntent(open)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "End stream", end)
                .build();
        if (Build.VERSION.SDK_INT >= 30) {
            startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                    | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(ID, n);
        }
        return START_NOT_STICKY;
    }

    /** The app was swiped away: end the stream and close the app. */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Runnable stop = LiveActivity.stopNow;
        if (stop != null) stop.run();
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
