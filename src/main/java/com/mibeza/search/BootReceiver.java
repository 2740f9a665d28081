/*
 * Posts bookmarked DrawerItems, ordered by position, as a grid of ongoing notifications, one
 * notification per row of icon buttons, with the row and column counts read from preferences.
 * Tapping an icon starts MainActivity with mode 5 and that bookmark's index. showNotifications
 * cancels all of this app's notifications first, so reposting replaces old rows instead of adding
 * to them. At boot, onReceive reposts only when notifications are enabled.
 */
package com.mibeza.search;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.storage.AppUtils;
import app.storage.DrawerItem;

import io.realm.Realm;
import io.realm.RealmResults;

public class BootReceiver extends BroadcastReceiver {

  public static void showNotifications(Context context) {
    Realm realm = AppUtils.getRealm(context);
    // Items with a position of -1 or below are left out, and sorting by position makes the list
    // index equal the grid index used for each icon.
    RealmResults<DrawerItem> bookmarks = realm.where(DrawerItem.class).greaterThan("position", -1)
      .sort("position").findAll();

    // Use no more rows than the bookmarks fill
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    int rows = sharedPrefs.getInt("pref_notification_rows", 1);
    int columns = sharedPrefs.getInt("pref_notification_max", 5);
    int totalNotifications = columns * rows;
    if (totalNotifications > bookmarks.size()) {
      // Ceiling division gives the rows the bookmarks actually fill: with 5 columns, 3 rows and 7
      // bookmarks, 15 > 7, so rows = 1 + 1 = 2. With no bookmarks rows becomes 0 and no
      // notification is posted.
      rows = (bookmarks.size() / columns) + (bookmarks.size() % columns == 0 ? 0 : 1);
    }

    // Determine last row columns
    int offset = 0;
    int notificationLimit = columns * rows;
    if (notificationLimit > bookmarks.size()) {
      // Continuing the example, the limit is 10, so the offset is 3 and the last row shows 2
      // icons.
      offset = notificationLimit - bookmarks.size();
    }
    int layoutColumns = columns - offset;

    // Post new notification
    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
    notificationManager.cancelAll();

    // Rows are built from last to first, so the partly filled last row uses layoutColumns before
    // it is widened to full width below.
    for (int ii = rows - 1; ii >= 0; ii--) {
      RemoteViews notification = new RemoteViews(context.getPackageName(), R.layout.notification);

      for (int jj = 0; jj < layoutColumns; jj++) {
        Intent clickIntent = new Intent(context, MainActivity.class);
        clickIntent.putExtra("mode", 5);
        int index = (ii * columns) + jj;
        clickIntent.putExtra("position", index);
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        RemoteViews view = new RemoteViews(context.getPackageName(),
          R.layout.notification_element);
        byte[] icon = bookmarks.get(index).getIcon();
        view.setImageViewBitmap(R.id.image_notification,
          BitmapFactory.decodeByteArray(icon, 0, icon.length));

        // FLAG_IMMUTABLE exists only from API 23, so older versions get FLAG_UPDATE_CURRENT alone.
        int intentFlag = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
          ? PendingIntent.FLAG_UPDATE_CURRENT
          : PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        view.setOnClickPendingIntent(R.id.image_notification, PendingIntent.getActivity(
          context, index + 10, clickIntent, intentFlag));
        notification.addView(R.id.layout_notification, view);
      }

      // Setup notification builder
      NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
        "notification_launcher")
        .setSmallIcon(R.drawable.widget_bg_transparent)
        .setContent(notification)
        .setOngoing(true)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

      // Set priority
      int priority = NotificationCompat.PRIORITY_MIN;
      // The pin preference raises every row to maximum priority; otherwise rows get minimum
      // priority.
      boolean highPriority = sharedPrefs.getBoolean("pref_notification_pin", false);
      if (highPriority) {
        priority = NotificationCompat.PRIORITY_MAX;
      }

      builder.setPriority(priority);

      // Row ii gets id rows - ii, so the last row is id 1 and the first row is id rows.
      notificationManager.notify(rows - ii, builder.build());

      // Only the last row may be partly filled
      layoutColumns = columns;
    }

    realm.close();
  }

  public static void cancelNotifications(Context context) {
    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
    notificationManager.cancelAll();
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    boolean enableNotifications = sharedPrefs.getBoolean("pref_enable_notification", false);
    if (enableNotifications) {
      showNotifications(context);
    }
  }
}
