/*
 * Process-wide setup run at application start. It initialises Realm before any activity or widget
 * code runs, and on Android 8.0 and later registers a channel with id notification_launcher whose
 * sound is turned off.
 */
package com.mibeza.search;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import io.realm.Realm;

public class SearchBarEx extends Application {

    private void createLauncherNotificationChannel () {
        // on Android SDK 26+ a new NotificationChannel is needed

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel =
                new NotificationChannel("notification_launcher", getString(R.string.pref_notification),
                        NotificationManager.IMPORTANCE_DEFAULT);
        // silence the notification by default
        notificationChannel.setSound(null, null);

        // Creating a channel whose id already exists does not reset settings the user has changed
        // on it.
        notificationManager.createNotificationChannel(notificationChannel);
    }

    @Override
    public void onCreate () {
        super.onCreate();

        Realm.init(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createLauncherNotificationChannel();
    }

}
